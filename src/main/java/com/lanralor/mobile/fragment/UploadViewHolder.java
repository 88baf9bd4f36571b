/*
 * Shows a thumbnail for one uploaded picture or video. A tap opens PhotoViewPagerActivity with the
 * upload's id, or shows a toast if its file can't be read. bind stores the upload and picks the
 * loader from fileType; any other type leaves the thumbnail as it was. Pictures decode from a file
 * path and fall back to a content URI through ImageDecoder on Android 9 and later. Videos take a
 * frame through MediaMetadataRetriever, from a readable file or else a content URI, and the
 * retriever is released on every path.
 */
package com.lanralor.mobile.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.ImageUtils;
import com.lanralor.mobile.view.PhotoViewPagerActivity;

import java.io.File;
import java.io.IOException;

public class UploadViewHolder extends RecyclerView.ViewHolder {

    private ImageView thumbnailView;
    private UploadVO upload;

    public UploadViewHolder(View itemView) {
        super(itemView);
        thumbnailView = itemView.findViewById(ViewIds.uploadThumbnail);
    }

    private void setUpload(UploadVO upload) {
        this.upload = upload;
        // The listener reads the upload field when clicked, so a recycled holder opens whichever
        // upload was bound last.
        thumbnailView.setOnClickListener(clickListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            Intent intent = new Intent(context, PhotoViewPagerActivity.class);
            if (upload != null) {
                // Readability is checked on the upload's own filePath, not on the path passed to
                // bind.
                if (ImageUtils.canReadPath(upload.filePath, context)) {
                    intent.putExtra("UPLOAD_ID", upload._id );
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, "This file does not exist on device", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private void loadImageThumbnail(String filePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        // decodeFile returns null when the string is not a readable image file, such as a content
        // URI string, and that null triggers the fallback below.
        if (bitmap != null) {
            thumbnailView.setImageBitmap(bitmap);
        } else {
            Uri contentUri = Uri.parse(filePath);
            if (contentUri != null && ImageUtils.isContentUri(contentUri)) {
                // Loading using content Uri requires Android 9+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Context context = thumbnailView.getContext();
                    ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(), contentUri);
                    try {
                        Bitmap newBitmap = ImageDecoder.decodeBitmap(source);
                        thumbnailView.setImageBitmap(newBitmap);
                    } catch (IOException | SecurityException exception) {
                        // Thumbnail stays empty if the image can't be decoded
                    }
                }
            }
        }
    }

    private void loadVideoThumbnail(String filePath) {
        // A null path leaves the thumbnail unchanged.
        if (filePath == null) { return; }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        //exception to prevent any crash during video view
        if (new File(filePath).canRead()) {
            try {
                retriever.setDataSource(filePath);
            } catch (Exception e) {
                DbLogger.logError("RecentPhotosViewHolder", "Failed to setDataSource for video: " + e.toString());
                releaseRetriever(retriever);
                return;
            }
        } else {
            // Otherwise create MediaMetadataRetriever from a content uri
            Uri contentUri = Uri.parse(filePath);
            if (contentUri != null) {
                try {
                    retriever.setDataSource(thumbnailView.getContext(), contentUri);
                } catch (Exception e) {
                    DbLogger.logError("RecentPhotosViewHolder", "Failed to setDataSource for video: " + e.toString());
                    releaseRetriever(retriever);
                    return;
                }
            }
        }
        Bitmap bitmap;
        try {
            bitmap = retriever.getFrameAtTime();
            if (bitmap == null) {
                // getFrameAtTime takes microseconds, so 2000000 is two seconds.
                // OPTION_CLOSEST_SYNC takes the key frame nearest that time.
                long ms = 2000000L; // seek to 2 sec pos
                bitmap = retriever.getFrameAtTime(ms, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }
        } finally {
            // Runs even if frame extraction throws, though that exception still propagates to
            // bind.
            releaseRetriever(retriever);
        }
        if (bitmap != null) { thumbnailView.setImageBitmap(bitmap); }
    }

    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            // release can throw; swallowing it keeps cleanup from replacing the original exception
            // or return.
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free
        }
    }

    public void bind(UploadVO upload, String filePath) {
        setUpload(upload);
        // The literal comes first, so a null fileType matches neither branch instead of throwing.
        if ("picture".equals(upload.fileType)) { loadImageThumbnail(filePath); }
        else if ("video".equals(upload.fileType)) {
            loadVideoThumbnail(filePath);
        }
    }
}
