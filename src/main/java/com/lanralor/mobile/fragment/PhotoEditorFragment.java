/*
 * Lets the user draw over a stored picture and edit its notes, then hands the result to a
 * background task to be stored. loadImage decodes the bitmap from a file path or, on API 28 and
 * up, from a content URI, then finds the matching upload row and fixes the screen orientation to
 * the image's shape. Save runs saveImage, which reads the source EXIF, renders the drawn paths
 * onto a copy of the bitmap, copies the EXIF into the new JPEG bytes and passes them with the
 * upload's metadata to TimestampPhotoTask. onSuccess then finishes the activity and onError2 shows
 * a toast. onActivityCreated must run before loadImage, because it looks up the views that
 * loadImage uses.
 */
package com.lanralor.mobile.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lanralor.mobile.MediaSaveCallback;
import com.lanralor.mobile.TimestampPhotoTask;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.res.DrawableIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.StringIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.DialogHelper;
import com.lanralor.mobile.view.PhotoEditView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class PhotoEditorFragment extends Fragment implements MediaSaveCallback, EasyPermissions.PermissionCallbacks {

    /**
     * Shows the bitmap and collects the drawn paths in screen coordinates; its image matrix maps
     * bitmap pixels to the screen, which renderDrawing inverts.
     */
    private PhotoEditView photoView;
    private TextView notesView;

    private DialogResponseListener dialogCallback;
    private DialogHelper dialogManager;

    /**
     * The decoded source image; saving draws on a mutable copy, so this stays unchanged until
     * onDestroyView recycles it.
     */
    private Bitmap originalBitmap;
    /**
     * The upload row matched in loadImage; null until a row is found, and saveImage refuses to run
     * while it is null.
     */
    private UploadVO upload;
    private String imagePath;
    /**
     * True only once an upload row has been found, so loadImage does nothing after a success but
     * can be retried after a failure.
     */
    private boolean loaded = false;
    /**
     * True when the bitmap came from ImageDecoder on a content URI; imagePath then holds the URI
     * string, and saveImage reads EXIF through the content resolver instead of as a file.
     */
    private boolean fromContentUri;

    /**
     * The notes dialog is preloaded with the upload's saved notes, not with the text currently in
     * notesView.
     */
    private void showDialog(int dialogID) {
        // Dialog 0 is the notes dialog
        if(dialogID == 0) {
            TextInputDialogFragment dlg = (TextInputDialogFragment) dialogManager.getDialog(0);
            dlg.setInputText(upload != null ? upload.notes : null);
        }
        dialogManager.showDialog(dialogID);
    }

    /**
     * Registers dialog ids 0 to 2, which showDialog uses: 0 is the notes input with a second
     * button for scanning, 1 says there is nothing to save, 2 says saving failed.
     */
    private void addDialogs() {
        dialogManager.registerDialog(TextInputDialogFragment.newInstance(0, "Picture Notes", "Save", "QR Code", dialogCallback));
        dialogManager.registerDialog(AlertDialogFragment.newMessageDialog(1, "Draw something or edit notes first.", null, dialogCallback));
        dialogManager.registerDialog(AlertDialogFragment.newMessageDialog(2, "Saving the file failed. Please try again.", null, dialogCallback));
    }

    /**
     * Converts the upload's stored GPS values into a Location. If any value fails to convert,
     * throwing NumberFormatException or NullPointerException, the whole result is null, so a
     * partly filled Location is never returned.
     */
    private Location getLocation() {
        Location picLocation = new Location("");
        try {
            picLocation.setAccuracy(Float.valueOf(upload.gpsAccuracy));
            picLocation.setLatitude(Double.valueOf(upload.gpsLatitude));
            picLocation.setLongitude(Double.valueOf(upload.gpsLongitude));
            picLocation.setTime(Long.valueOf(upload.gpsTimestamp));
        } catch (NumberFormatException| NullPointerException npe) {
            picLocation = null;
        }
        return picLocation;
    }

    /**
     * Null and empty notes count as equal, so saved null against "" in the view gives false. A
     * difference is typed notes where none were saved, cleared notes, or two non-empty values that
     * equals reports as different.
     */
    private boolean hasUnsavedChanges() {
        CharSequence currentNotes = notesView.getText();
        return (!TextUtils.isEmpty(currentNotes) && TextUtils.isEmpty(upload.notes))
                || (TextUtils.isEmpty(currentNotes) && !TextUtils.isEmpty(upload.notes))
                || (!TextUtils.isEmpty(currentNotes) && !TextUtils.isEmpty(upload.notes) && !currentNotes.equals(upload.notes));
    }

    /**
     * Routes dialog results. Confirmed text only updates the notes view, and upload.notes takes it
     * when saveImage runs.
     */
    private class DialogListener extends EmptyDialogResponseListener {

        @Override
        public void onTextConfirmed(int dialogId, String text) {
            if(dialogId == 0) {
                setNotesText(text);
            }
        }

        // The notes dialog's "QR Code" button starts a scan
        @Override
        public void onNegativeClicked(int dialogId) {
            // The dialog id is not checked, so a negative click on any registered dialog starts a
            // scan; onActivityResult below turns a successful scan into the notes text.
            IntentIntegrator integrator = new IntentIntegrator(getActivity());
            integrator.initiateScan();
        }
    }

    /**
     * Burns the drawn paths into a mutable copy of the original bitmap. The inverse matrix is
     * built by hand and assumes the image matrix holds only scale and translation. For example,
     * scale 0.5 and translation 100 give inverse scale 2 and translation -200, so screen x 150
     * maps to bitmap x 100. The caller must recycle the returned bitmap.
     */
    private Bitmap renderDrawing() {
        Bitmap previewBitmap = null;

        Matrix m = photoView.getImageMatrix();
        float[] values = new float[9];
        m.getValues(values);
        values[Matrix.MSCALE_X] = 1f/values[Matrix.MSCALE_X];
        // Uses the already inverted scale, so this is -t/s, the bitmap offset of screen origin.
        values[Matrix.MTRANS_X] = -values[Matrix.MTRANS_X] * values[Matrix.MSCALE_X];
        values[Matrix.MSCALE_Y] = 1f/values[Matrix.MSCALE_Y];
        values[Matrix.MTRANS_Y] = -values[Matrix.MTRANS_Y] * values[Matrix.MSCALE_Y];
        Matrix inverse = new Matrix();
        inverse.setValues(values);

        Bitmap.Config bitmapConfig =originalBitmap.getConfig();
        // Canvas needs a mutable bitmap; copying leaves originalBitmap untouched, so a failed save
        // can be retried from the clean image.
        previewBitmap = originalBitmap.copy(bitmapConfig, true);

        Canvas c = new Canvas(previewBitmap);
        // A copy, so the widened stroke does not change the view's own paint. A 10 px stroke at
        // scale 0.5 becomes 20 bitmap pixels and keeps its on-screen thickness. Only the X scale
        // is used.
        Paint p = new Paint(photoView.getPaint());
        p.setStrokeWidth(p.getStrokeWidth()*values[Matrix.MSCALE_X]);

        for(Path d : photoView.getDrawPaths()) {
            Path scaledPath = new Path(d);
            // Transforms a copy so the view's stored paths stay in screen coordinates for undo and
            // further drawing.
            scaledPath.transform(inverse);
            c.drawPath(scaledPath, p);
        }
        return previewBitmap;
    }

    private void saveImage() {
        if(upload == null) {
            Toast.makeText(getActivity(), "Unable to load image. Please try again.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Something to save means the notes differ from the saved ones or at least one path has
        // been drawn; otherwise dialog 1 is shown.
        if(hasUnsavedChanges() || photoView.getDrawPaths().size() > 0) {
            Bitmap previewBitmap = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            JpegImageMetadata jpegMetadata = null;
            try {
                // A failure to read the source EXIF aborts the save with only a log entry and no
                // message to the user.
                if(fromContentUri) {
                    Uri uri= Uri.parse(imagePath);
                    jpegMetadata = (JpegImageMetadata) Sanselan.getMetadata(
                            photoView.getContext().getContentResolver().openInputStream(uri), "meta");
                } else {
                    jpegMetadata = (JpegImageMetadata) Sanselan.getMetadata(new File(imagePath));
                }
            } catch (ImageReadException e) {
                DbLogger.logError("PhotoEditorFragment", "PhotoEditorFragment: ImageReadException: "+e.getMessage());
                return;
            } catch (IOException e) {
                DbLogger.logError("PhotoEditorFragment", "PhotoEditorFragment: IOException: "+e.getMessage());
                return;
            }

            // The copy and the compression both hold full-size image data, so running out of
            // memory is caught here. The finally block recycles the copy on every path, because
            // the JPEG bytes are already in baos.
            try {
                previewBitmap = renderDrawing();
                previewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            } catch(OutOfMemoryError oome) {
                DbLogger.logWarning("PhotoEditorFragment", "PhotoEditorFragment: Out of memory during drawing");
                Toast.makeText(getActivity(), "Not enough memory. Please try again.", Toast.LENGTH_LONG).show();
                return;
            } finally {
                if(previewBitmap != null && !previewBitmap.isRecycled()) {
                    previewBitmap.recycle();
                }
            }

            // Bitmap.compress writes none of the source metadata, so the original EXIF set is
            // copied into the new bytes here. Failures are only logged as warnings, and the save
            // goes on with the JPEG as drawn.
            try {
                if(jpegMetadata != null && jpegMetadata.getExif() != null) {
                    // The rewrite goes to its own stream, so baos keeps the drawn bytes when it
                    // fails and takes the rewritten ones only when it succeeds.
                    byte[] drawData = baos.toByteArray();
                    ByteArrayOutputStream rewritten = new ByteArrayOutputStream();
                    TiffOutputSet ot = jpegMetadata.getExif().getOutputSet();
                    ExifRewriter exifRewriter = new ExifRewriter();
                    exifRewriter.updateExifMetadataLossless(drawData, rewritten,ot);
                    baos.reset();
                    rewritten.writeTo(baos);
                }
            } catch (ImageReadException e) {
                DbLogger.logWarning("PhotoEditorFragment", "PhotoEditorFragment: ImageReadException: "+e.getMessage());
            } catch (ImageWriteException e) {
                DbLogger.logWarning("PhotoEditorFragment", "PhotoEditorFragment: ImageWriteException: "+e.getMessage());
            } catch (IOException e) {
                DbLogger.logWarning("PhotoEditorFragment", "PhotoEditorFragment: IOException: "+e.getMessage());
            }
            // upload.notes takes the view's text here, so hasUnsavedChanges compares against it
            // from now on. getLocation gives null when the stored GPS values are incomplete.
            PicMetaData md = new PicMetaData(upload);
            upload.notes = notesView.getText().toString();
            md.notes = upload.notes;
            md.picLocation = getLocation();
            // locationDifference is set on the UploadVO that md holds, taken from the loaded
            // upload.
            md.getUploadVO().locationDifference = upload.locationDifference;
            TimestampPhotoTask task = new TimestampPhotoTask(this, getActivity().getApplicationContext(), false);
            task.setTimestampFormat("off");
            // The final bytes, carrying the source EXIF when the copy succeeded, are passed as the
            // image data.
            task.setImageData(baos.toByteArray());
            task.setImageSpecs(new TimestampPhotoTask.ImageSpecs(null, 0, TimestampPhotoTask.JpegQuality.HIGH));
            // Runs on the thread pool instead of the default serial executor. Results arrive in
            // onSuccess or onError2.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, md);
        } else {
            showDialog(1);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the layout space of the notes view; null or empty text
     * hides it.
     */
    private void setNotesText(String text) {
        notesView.setText(text);
        if(!TextUtils.isEmpty(text)) {
            notesView.setVisibility(View.VISIBLE);
        } else {
            notesView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Tries BitmapFactory on a plain path first. If that yields nothing and the string is a
     * content URI on API 28 or later, it uses ImageDecoder; an IOException there leaves the bitmap
     * null. A null filePath skips decoding altogether. The upload row is then looked up by
     * matching the column named in selection against filePath.
     */
    public void loadImage(String filePath, String selection) {
        if(!loaded) {
            if (filePath != null) {
                imagePath = filePath;
                originalBitmap = BitmapFactory.decodeFile(filePath);
                fromContentUri = false;
                if(originalBitmap == null) {
                    Uri uri = Uri.parse(filePath);
                    if(uri != null) {
                        String scheme = uri.getScheme();
                        if(scheme != null && scheme.equals(ContentResolver.SCHEME_CONTENT) && android.os.Build.VERSION.SDK_INT >= 28) {
                            ImageDecoder.Source source = ImageDecoder.createSource(photoView.getContext().getContentResolver(), uri);
                            ImageDecoder.OnHeaderDecodedListener headerListener = new ImageDecoder.OnHeaderDecodedListener() {
                                @Override
                                public void onHeaderDecoded(@NonNull ImageDecoder decoder, @NonNull ImageDecoder.ImageInfo info, @NonNull ImageDecoder.Source source) {
                                    // A mutable result rules out a HARDWARE-config bitmap, whose
                                    // config renderDrawing would otherwise pass to copy(config,
                                    // true).
                                    decoder.setMutableRequired(true);
                                }
                            };
                            try {
                                originalBitmap = ImageDecoder.decodeBitmap(source, headerListener);
                                fromContentUri = true;
                            } catch (IOException ignored) {}
                        }
                    }
                }
                // Called even when decoding failed, so the view may be given null.
                photoView.setImageBitmap(originalBitmap);
            }
            if(originalBitmap != null) {
                ContentResolver cr = getActivity().getContentResolver();
                Cursor c = cr.query(UploadsProvider.contentUri, null, selection + "=?", new String[]{filePath}, null);
                if (c != null) {
                    if (c.getCount() == 0) {
                        c.close();
                        c = null;
                        // With no row for the URI string, a content URI falls back to its trailing
                        // id: a URI ending in /42 queries recNo = 42.
                        if(fromContentUri) {
                            Uri uri = Uri.parse(filePath);
                            long recordNumber = ContentUris.parseId(uri);
                            c = cr.query(UploadsProvider.contentUri, null, "recNo=?", new String[]{String.valueOf(recordNumber)}, null);
                        }
                    }
                    if (c != null && c.moveToFirst()) {
                        upload = UploadsProvider.fromCursor(c);
                        // An unset sourceUuid defaults to the row's own UUID.
                        if(upload.getSourceUuid() == null) {
                            upload.setSourceUuid(upload.getUUID());
                        }
                        // Status is changed only on the in-memory record that saveImage passes on.
                        upload.uploadStatus = "PENDING_UPLOAD";
                        setNotesText(upload.notes);
                    }
                    if (c != null) {
                        c.close();
                    }
                }

                // A square image counts as portrait.
                if(originalBitmap.getWidth() > originalBitmap.getHeight()) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                // A decoded bitmap without a matching row still counts as a failure and shows the
                // toast.
                loaded = upload != null;
                if(!loaded)
                    Toast.makeText(getActivity(), "Unable to load image. Please try again.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "Unable to load image. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSuccess(long rowId, Bitmap bitmap, byte[] imageData, String imageName, File file) {
        // The task finishes asynchronously, so the fragment may already be detached; the arguments
        // are not used.
        if(getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    public void onError2(String errMsg) {
        if(getActivity() != null) {
            Toast.makeText(getActivity(), "Unable to save picture.", Toast.LENGTH_SHORT).show();
        }
    }

    /* Android Methods */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The views are looked up in the activity's hierarchy, not in the view returned by
        // onCreateView.
        photoView = getActivity().findViewById(ViewIds.photoEditView);
        notesView = getActivity().findViewById(ViewIds.pictureNotes);

        dialogCallback = new DialogListener();
        dialogManager = new DialogHelper(getFragmentManager(), bundle, dialogCallback);
        // Must follow the DialogHelper setup so that dialog ids 0 to 2 exist before showDialog is
        // called.
        addDialogs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == IntentIntegrator.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            // A scan that returns no contents passes null here, which clears and hides the notes
            // view.
            setNotesText(scanResult.getContents());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item ids 0 to 3 are the cases handled in onOptionsItemSelected.
        MenuItemCompat.setShowAsAction(menu.add(0, 0, 0, "Save").setIcon(DrawableIds.saveIcon), MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(menu.add(1, 1, 1, "Undo").setIcon(DrawableIds.undoIcon), MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(menu.add(2, 2, 2, "Discard Changes").setIcon(DrawableIds.discardIcon), MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(menu.add(3, 3, 3, "Edit Notes").setIcon(DrawableIds.editNotesIcon), MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.photoEditor, container, false);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bitmap is detached from the view before it is recycled, so the view never draws a
        // recycled bitmap.
        if(originalBitmap != null && !originalBitmap.isRecycled()) {
            photoView.setImageBitmap(null);
            originalBitmap.recycle();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case 0: //Save
                // Below Android Q, writing needs WRITE_EXTERNAL_STORAGE. Request code 1 is matched
                // in onPermissionsDenied, and onPermissionsGranted is empty, so Save has to be
                // tapped again after the permission is granted.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(getActivity(), permissions)) {
                        saveImage();

                    } else {
                        EasyPermissions.requestPermissions(this,
                                getString(StringIds.storagePermissionRationale),
                                1, permissions);
                    }
                } else {
                    saveImage();
                }
                break;
            case 1: //Undo
                photoView.undo();
                break;
            case 2: //discard changes
                // Finishes without saving and without setting a result.
                getActivity().finish();
                break;
            case 3: //edit notes
                showDialog(0);
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if(requestCode == 1) {
            // Only a permanent denial opens the app settings dialog; an ordinary denial does
            // nothing.
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                new AppSettingsDialog.Builder(this)
                        .build().show();
            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into a call to onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
