/*
 * Retained fragment that imports photos picked as a ClipData and saves each one through the host
 * camera activity. onCreate reads the clip from the fragment arguments and starts an ImportTask.
 * The task tells the host that the import has started, then decodes each item on a background
 * thread and passes each JPEG to a TimestampPhotoTask, and finally reports a summary message. The
 * host must implement ImportCallback, and must be a CameraActivity or LegacyCameraActivity
 * depending on the "legacyCamera" preference.
 */
package com.lanralor.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.util.DbLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ImportFragment extends Fragment {

    // interface for callbacks to calling activity
    public interface ImportCallback {
        void onImportStarted(int numImages);
        void onImportComplete(String msg);
    }

    /**
     * Set in onAttach and cleared in onDetach; the task checks it for null before each callback.
     */
    private ImportCallback callback;

    /**
     * Taken from the clip in onCreate and used both as the loop bound and in the reported count.
     */
    private int imageCount = 0;

    /**
     * Passes the picked images to onCreate through the argument bundle so that they survive
     * fragment recreation.
     */
    public static ImportFragment newInstance(ClipData images) {

        Bundle args = new Bundle();
        args.putParcelable("images",images);
        ImportFragment fragment = new ImportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement the callback interface,
        // a cast exception will throw here.
        callback = (ImportCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keep this fragment across configuration changes while the import runs
        setRetainInstance(true);

        ClipData images = null;
        Bundle args = getArguments();
        if(args != null) {
            // check to make sure there are images
            images = args.getParcelable("images");
            if (images != null) {
                imageCount = images.getItemCount();
            }
        }

        // start task
        if (images != null) {
            // onAttach runs before onCreate, so the callback is already set when onPreExecute
            // reports the start.
            new ImportTask(this).execute(images);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    private static class ImportTask extends AsyncTask<ClipData, String, String> {

        /**
         * Held weakly so the running task does not keep a destroyed fragment in memory; each step
         * fetches it again and checks it.
         */
        private WeakReference<ImportFragment> fragmentRef;

        ImportTask(ImportFragment context) {
            super();
            fragmentRef = new WeakReference<>(context);
        }

        /**
         * Reads the EXIF orientation and bitmap for one URI, re-encodes the bitmap as JPEG and
         * starts a save with the host activity's callback and metadata; a URI that is not JPEG
         * only shows a toast.
         */
        private void importPhoto(Uri uri, ContentResolver cr) {
            // call the appropriate camera activity method to save the photo
            final FragmentActivity activity = fragmentRef.get().getActivity();
            if (activity == null) { return; }

            PicMetaData metaData = null;
            MediaSaveCallback mediaSaveCallback = null;
            Context appContext = null;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // The preference decides which activity class the host is cast to.
            boolean legacyMode = prefs.getBoolean("legacyCamera", false);

            try {
                if(legacyMode) {
                    LegacyCameraActivity act = (LegacyCameraActivity)activity;
                    mediaSaveCallback = act.getMediaSaveCallback();
                    metaData = act.getPicMetaData();
                    appContext = act.getApplicationContext();
                } else {
                    CameraActivity act = (CameraActivity)activity;
                    mediaSaveCallback = act.getMediaSaveCallback();
                    metaData = act.getPicMetaData();
                    appContext = act.getApplicationContext();
                }

                Bitmap image = null;

                // Stays 0 unless EXIF is read from a JPEG; it is passed to the save task as its
                // EXIF orientation.
                int reqOrientation = 0;

                String type = cr.getType(uri);
                if(uri != null) {
                    if ("image/jpeg".equals(type)) {
                        try {
                            InputStream in = cr.openInputStream(uri);
                            ExifInterface ex;
                            // From Android N onward EXIF is read from the opened stream; before
                            // that it is read from the URI's path.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                ex = new ExifInterface(in);
                            } else {
                                ex = new ExifInterface(uri.getPath());
                            }
                            reqOrientation = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                            image = MediaStore.Images.Media.getBitmap(cr, uri);
                        } catch(Exception e) {
                            DbLogger.logWarning("ImportPhotosFragment", "selectImages: " + e.toString());
                            image = null;
                        }
                    } else {
                        activity.runOnUiThread(() -> Toast.makeText(activity,"Import Failed: Photo must be JPEG.",Toast.LENGTH_LONG).show());
                    }
                } else {
                    activity.runOnUiThread(() -> Toast.makeText(activity,"Import Failed: Photo URI invalid.",Toast.LENGTH_LONG).show());
                }

                if(image != null) {
                    ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
                    // The decoded bitmap is re-compressed at quality 100 to produce the bytes
                    // handed to the save task.
                    image.compress(Bitmap.CompressFormat.JPEG, 100, byteArray);

                    TimestampPhotoTask saveTask = new TimestampPhotoTask(mediaSaveCallback, appContext, false);
                    saveTask.setImageData(byteArray.toByteArray());
                    saveTask.setImageSpecs(new TimestampPhotoTask.ImageSpecs(null, 0, TimestampPhotoTask.JpegQuality.NORMAL));
                    saveTask.setTimestampFormat(null);
                    saveTask.setMobileSource(true);
                    saveTask.setExifOrientation(reqOrientation);
                    // Running on the thread pool executor lets each photo's save run alongside
                    // this import loop rather than waiting behind it.
                    saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, metaData);
                }
            } catch(NullPointerException e) {
                Log.e("Error: ", String.valueOf(e.getMessage()), e);
            }
        }

        @Override
        protected String doInBackground(ClipData... params) {
            // make sure fragment is still valid
            ImportFragment fragment = fragmentRef.get();
            // An empty message is returned when the fragment is gone or being removed, and no
            // photos are imported.
            if (fragment == null || fragment.isRemoving()) { return ""; }

            String msg = "Unable to import one or more photos";
            try {
                // get the imported files
                ClipData data = params[0];

                // get the calling activity's content resolver, falling back
                // to the fragment's context when there is no activity
                Activity act = fragment.getActivity();
                ContentResolver cr = (act != null) ? act.getContentResolver() : fragment.getContext().getContentResolver();

                // iterate through the files
                Uri fileUri;
                // Each save is only started here, so the message below can be reported before the
                // saves finish.
                for (int i = 0; i < fragment.imageCount; i++) {
                    fileUri = data.getItemAt(i).getUri();
                    importPhoto(fileUri, cr);
                }

                // Reached only when the loop completes; an exception leaves the failure message in
                // place.
                msg = "Importing " + fragment.imageCount + " images.";
            } catch (Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()), e);
            }

            return msg;
        }

        @Override
        protected void onPreExecute() {
            ImportFragment fragment = fragmentRef.get();
            // Runs on the UI thread before doInBackground and skips the callback when the fragment
            // is being removed or detached.
            if (fragment != null && !fragment.isRemoving() && fragment.callback != null) {
                fragment.callback.onImportStarted(fragment.imageCount);
            }
        }

        @Override
        protected void onPostExecute(String msg) {
            ImportFragment fragment = fragmentRef.get();
            if (fragment != null && !fragment.isRemoving() && fragment.callback != null) {
                fragment.callback.onImportComplete(msg);
            }
        }
    }
}
