package com.lanralor.mobile.view;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Size;
import android.widget.ImageView;

import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * A task that loads thumbnails and scales them.
 * Thumbnails may come from images or videos.
 */
public class ThumbnailLoadTask extends AsyncTask<Long, Void, Bitmap>
{
    /**
     * Supported media types to get thumbnails from.
     */
    public enum MediaType
    {
        PICTURE,
        VIDEO
    }
    /**
     * The image view to hold the bitmap.
     */
    private ImageView imageView = null;

    /**
     * The resolver context to obtain the resources.
     */
    private ContentResolver resolver;

    /**
     * A callback to notify the result.
     */
    private ThumbnailCallback callback;

    /**
     * The type of the media to process.
     */
    private MediaType mediaType;

    /**
     * The resource identifier to load.
     */
    private long mediaId;

    /**
     * The file path to load.
     */
    private String path;

    /**
     * Constructor which saves the resource and the resolver.
     * @param resolver The content resolver used to load the data.
     * @param view The row view containing the thumbnail image.
     * @param callback A thumbnail callback to use.
     * @param mediaType The type of the media resource.
     * @param path The path of the media to resolve the thumbnail.
     */
    public ThumbnailLoadTask(ContentResolver resolver, ImageView view, ThumbnailCallback callback, MediaType mediaType, String path)
    {
        this.resolver = resolver;
        this.callback = callback;
        this.imageView = view;
        this.mediaType = mediaType;
        this.path = path;
    }

    /**
     * Loads the thumbnail for a picture.
     * @return A thumbnail image.
     * @throws IOException If the file cannot be read.
     */
    private Bitmap loadPictureThumbnail() throws IOException
    {
        // From Android 10 (Q) the thumbnail is loaded through MediaStore by id; earlier versions
        // decode the file at path. Both paths target 96×96.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
        {
            Uri mediaUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, this.mediaId);
            // Uses mediaId, which is set only in doInBackground, so the loaders must be called
            // from there.
            return this.resolver.loadThumbnail(mediaUri, new Size(96, 96), null);
        }
        else
        {
            // decodeFile reads the full image before extractThumbnail centre-crops it to 96×96; an
            // OutOfMemoryError here is caught in doInBackground.
            return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(this.path),
                    96, 96);
        }
    }

    /**
     * Loads the thumbnail for a video.
     * @return A thumbnail image.
     * @throws IOException If the file cannot be read.
     */
    private Bitmap loadVideoThumbnail() throws IOException
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
        {
            Uri mediaUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, this.mediaId);
            return this.resolver.loadThumbnail(mediaUri, new Size(96, 96), null);
        }
        else
        {
            // MICRO_KIND requests the smallest video thumbnail kind.
            return ThumbnailUtils.createVideoThumbnail(this.path, MediaStore.Video.Thumbnails.MICRO_KIND);
        }
    }

    /**
     * Attempts to load the thumbnail.
     */
    @Override
    protected Bitmap doInBackground(Long... params)
    {
        Bitmap result = null;

        // Exactly one argument, the MediaStore id, is required. The id is used only on Q and
        // later; older versions rely on path.
        if (params.length != 1)
        {
            throw new InvalidParameterException("ImageLoaderTask: Incorrect number of arguments. 1 required.");
        }

        this.mediaId = params[0];

        try
        {
            switch(this.mediaType)
            {
                case VIDEO:
                    result = loadVideoThumbnail();
                    break;
                case PICTURE:
                    result = loadPictureThumbnail();
                    break;
            }
        }
        catch(OutOfMemoryError | IOException ex)
        {
            ex.printStackTrace();
        }

        return result;
    }


    /**
     * Notifies the ui thread the load has completed.
     * Passes the resulting bitmap to the callback function.
     */
    @Override
    protected void onPostExecute(Bitmap result)
    {
        // Runs on the UI thread with the view given to the constructor; result may be null.
        this.callback.onThumbnailLoaded(result, this.imageView);
    }
}
