/*
 * Robolectric tests of the camera screens. They run with native graphics so a real JPEG can be
 * encoded, and with JpegCamera in place of ShadowCamera so takePicture returns that JPEG.
 * signInAndSync grants permissions, sets up a back camera, battery and time settings, registers
 * MediaStoreStandIn under the "media" authority and syncs work orders. Each test then opens
 * CameraActivity or LegacyCameraActivity for WO-5001's "Exterior photos" service, drives the
 * preview surface and focus callbacks by hand, and takes or imports media. It waits until an
 * upload row for WO-5001 appears, then checks the row's columns, the saved file and
 * MediaStoreStandIn's rows.
 */
package com.lanralor.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.lanralor.customer.model.Service;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.view.WorkOrderDetailsActivity;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.lanralor.mobile.SignInSteps.count;
import static com.lanralor.mobile.SignInSteps.idle;
import static com.lanralor.mobile.SignInSteps.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: a photo taken in CameraActivity, opened for a synced work order's service with the intent
 * the details screen builds, is saved by the app's camera code as a JPEG with its EXIF stamp, a
 * MediaStore row and a PENDING_UPLOAD upload row carrying the business data, and the upload is
 * scheduled; with a limit of one photo the next shot is refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraCaptureTest.JpegCamera.class)
public class CameraCaptureTest {
    @Rule
    public final SignInSteps.Server server = new SignInSteps.Server();
    private Application app;

    /** Robolectric's camera hands back an empty picture; this one hands back the JPEG made for the run. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow instances itself; signInAndSync fills it
         * before every test.
         */
        static byte[] jpeg;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpegCallback) {
            // The callbacks run synchronously on the caller's thread, in the platform's order:
            // shutter, raw, then JPEG.
            if (shutter != null) shutter.onShutter();
            if (raw != null) raw.onPictureTaken(null, null); // no raw buffer, as on a device
            if (jpegCallback != null) jpegCallback.onPictureTaken(jpeg, null);
        }
    }

    /** The device's MediaStore: keeps the inserted rows and writes their files into a folder. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static and shared by all provider instances, so signInAndSync clears it before each
         * test.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        static File dir;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            Uri item = ContentUris.withAppendedId(uri, rows.size());
            try {
                // After registration, opening an output stream on the returned URI writes into
                // that file.
                shadowOf(getContext().getContentResolver()).registerOutputStream(item,
                        new FileOutputStream(new File(dir, rows.size() + ".jpg")));
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return item;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * A URI whose path ends in .png reports image/png; any other URI reports image/jpeg.
         */
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".png") ? "image/png" : "image/jpeg"; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void signInAndSync() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // the device: a back camera, a charged battery, network time on
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // Level 80 of scale 100 reads as an 80 percent charge, sent sticky so later registrations
        // still receive it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        MediaStoreStandIn.rows.clear();
        MediaStoreStandIn.dir = app.getCacheDir();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // A plain blue 640x480 bitmap compressed at quality 90 gives the bytes every capture and
        // import returns.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        JpegCamera.jpeg = out.toByteArray();

        SignInSteps.validateAndSync(app);
    }

    private int uploadRows(String fileType) {
        // Counts upload rows of one file type whose key2 is WO-5001.
        return count(UploadsProvider.contentUri, "fileType=? AND key2=?", fileType, "WO-5001");
    }

    /** The camera intent of a service, as the details screen's startCamera builds it. */
    private Intent serviceCameraIntent() {
        WorkOrder workOrder = WorkOrderProvider.findWorkOrderByNumber("WO-5001", app);
        // The service is looked up by name within the work order, so WO-5001 must already be
        // synced.
        Service service = ServiceProvider.findService("Exterior photos", workOrder.workOrderId, app);
        return new Intent(app, CameraActivity.class)
                .putExtra("BUSINESS_DATA", EvidenceHandlerRegistry.getInstance().buildSurveyBundle(app, workOrder, service))
                .putExtra("CAMERA_FLAGS", new Bundle());
    }

    /** The preview surface appears and delivers a first frame. */
    private static JpegCamera startPreview(android.app.Activity activity, MediaSaveCallback delegate) {
        SurfaceView surface = activity.findViewById(ViewIds.surfaceView);
        // Each registered holder callback gets surfaceCreated, then surfaceChanged at 960x720, as
        // the platform would deliver them; this starts the preview.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
            cb.surfaceChanged(surface.getHolder(), PixelFormat.RGB_565, 960, 720);
        }
        // Works only when the save callback is a GenericCameraDelegate, whose camera carries the
        // JpegCamera shadow.
        JpegCamera shadowCamera = (JpegCamera) shadowOf(((GenericCameraDelegate) delegate).getCamera());
        assertTrue(shadowCamera.isPreviewing());
        // One empty preview frame stands for the first delivered frame before the shutter is used.
        shadowCamera.invokePreviewCallback(new byte[0]);
        return shadowCamera;
    }

    private void waitForUploadRow(String fileType) throws InterruptedException {
        idleUntil(() -> uploadRows(fileType) > 0);
    }

    @Test
    public void photoForServiceIsSavedAndQueuedAndLimitStopsTheNext() throws Exception {
        Intent cameraIntent = serviceCameraIntent();
        // The limit of one photo is set on the business data before the activity is built from the
        // intent.
        cameraIntent.getBundleExtra("BUSINESS_DATA").putInt("MAX_PHOTOS", 1);

        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        idle();
        JpegCamera shadowCamera = startPreview(activity, activity.getMediaSaveCallback());
        Camera camera = ((GenericCameraDelegate) activity.getMediaSaveCallback()).getCamera();

        // The shutter only asks for focus; the picture is taken once the focus callback reports
        // success.
        activity.findViewById(ViewIds.shutter).performClick();
        assertTrue(shadowCamera.hasRequestedAutoFocus());
        shadowCamera.invokeAutoFocusCallback(true, camera);
        waitForUploadRow("picture");
        // the save task counts the photo on the main thread after the row is written
        TextView count = activity.findViewById(ViewIds.photoCount);
        // The counter reads taken over limit, so one photo with a limit of one shows "1/1".
        idleUntil(() -> "1/1".contentEquals(count.getText()));

        Cursor c = app.getContentResolver().query(UploadsProvider.contentUri,
                new String[]{"key1", "key4", "evidenceType", "uploadStatus", "managed_path", "filePath"},
                "fileType=? AND key2=?", new String[]{"picture", "WO-5001"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("5001", c.getString(0));
        assertEquals("Exterior photos", c.getString(1));
        assertEquals("Before", c.getString(2));
        assertEquals("PENDING_UPLOAD", c.getString(3));
        File photo = new File(c.getString(4));
        String mediaUri = c.getString(5);
        c.close();
        assertTrue(photo.exists());
        // The saved file must carry an EXIF original date-time stamp added by the app's camera
        // code.
        JpegImageMetadata exif = (JpegImageMetadata) Sanselan.getMetadata(photo);
        assertNotNull(exif.findEXIFValue(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL));
        assertEquals(1, MediaStoreStandIn.rows.size());
        assertEquals("image/jpeg", MediaStoreStandIn.rows.get(0).getAsString("mime_type"));
        // filePath holds the MediaStore URI, which must fall under the "media" authority
        // registered above.
        assertTrue(mediaUri.startsWith("content://media/"));
        JobScheduler jobs = (JobScheduler) app.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
        assertFalse(jobs.getAllPendingJobs().isEmpty());

        // the limit of one photo stops the next shot
        shadowCamera.invokePreviewCallback(new byte[0]);
        activity.findViewById(ViewIds.shutter).performClick();
        idle();
        assertFalse(shadowCamera.hasRequestedAutoFocus());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialog-18"));
        assertEquals(1, uploadRows("picture"));
    }

    /** With the legacyCamera setting on, the details screen's service button opens LegacyCameraActivity. */
    private LegacyCameraActivity openLegacyCamera() {
        // commit() writes synchronously, so the setting is stored before the details screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("legacyCamera", true).commit();
        WorkOrderDetailsActivity details = SignInSteps.openWorkOrderDetails(app, "WO-5001");
        ViewGroup buttons = details.findViewById(ViewIds.scroll_wrap);
        // Clicks the child whose text is the service name; every child is cast to Button.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((Button) buttons.getChildAt(i)).getText().toString().equals("Exterior photos")) {
                buttons.getChildAt(i).performClick();
            }
        }
        // Robolectric records the started activity without launching it, so the test launches it
        // from the captured intent.
        Intent cameraIntent = shadowOf(details).getNextStartedActivity();
        assertEquals(LegacyCameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        LegacyCameraActivity legacy = Robolectric.buildActivity(LegacyCameraActivity.class, cameraIntent).setup().get();
        idle();
        return legacy;
    }

    @Test
    public void legacyCameraChosenBySettingTakesAPhoto() throws Exception {
        LegacyCameraActivity legacy = openLegacyCamera();
        JpegCamera shadowCamera = startPreview(legacy, legacy.getMediaSaveCallback());
        legacy.findViewById(ViewIds.shutter).performClick();
        shadowCamera.invokeAutoFocusCallback(true, ((GenericCameraDelegate) legacy.getMediaSaveCallback()).getCamera());
        waitForUploadRow("picture");
        assertEquals(1, uploadRows("picture"));
    }

    @Test
    public void videoRecordedInLegacyCameraIsQueuedAsMp4() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LegacyCameraActivity legacy = openLegacyCamera();
        startPreview(legacy, legacy.getMediaSaveCallback());
        // The toggle switches to video, so the shutter click that follows starts recording instead
        // of taking a photo.
        legacy.findViewById(ViewIds.captureModeToggle).performClick();
        legacy.findViewById(ViewIds.shutter).performClick();
        idle();
        // Robolectric's recorder writes nothing: the clip is written where the recorder was told to
        File clip = new File(legacy.getPicMetaData().getUploadVO().getManagedPath());
        assertTrue(clip.getName().endsWith(".mp4"));
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // A few bytes are written so the clip exists and is not empty when the save runs.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        // Advancing the main looper by three seconds lets the progress bar step forward.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        // the bar shows the elapsed time
        ProgressBar bar = legacy.findViewById(ViewIds.recordProgress);
        // The progress must be above zero but under half the maximum; the message shows the actual
        // value when this fails.
        assertTrue(String.valueOf(bar.getProgress()), bar.getProgress() > 0 && bar.getProgress() < bar.getMax() / 2);
        // The second shutter click stops recording and saves the clip.
        legacy.findViewById(ViewIds.shutter).performClick();
        waitForUploadRow("video");

        Cursor c = app.getContentResolver().query(UploadsProvider.contentUri,
                new String[]{"key4", "uploadStatus", "managed_path"},
                "fileType=? AND key2=?", new String[]{"video", "WO-5001"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Exterior photos", c.getString(0));
        assertEquals("PENDING_UPLOAD", c.getString(1));
        assertEquals(clip.getPath(), c.getString(2));
        c.close();
        // rows.get(0) is this clip's row, because signInAndSync cleared the list before the test.
        assertEquals("video/mp4", MediaStoreStandIn.rows.get(0).getAsString("mime_type"));
    }

    /** The service's camera with photo import on, its import button pressed. */
    private CameraActivity openImport() {
        Intent cameraIntent = serviceCameraIntent();
        // Photo import is switched on in the business data before the activity is built, so the
        // import button is present.
        cameraIntent.getBundleExtra("BUSINESS_DATA").putBoolean("photo_import", true);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        idle();
        activity.findViewById(ViewIds.importPhotos).performClick();
        return activity;
    }

    @Test
    public void galleryPhotoImportedThroughImportFragmentIsQueued() throws Exception {
        CameraActivity activity = openImport();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // a gallery image made for the test
        Uri picked = Uri.parse("content://media/external/images/media/77");
        // Opening the picked URI returns the test JPEG's bytes.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(JpegCamera.jpeg));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        waitForUploadRow("picture");

        Cursor c = app.getContentResolver().query(UploadsProvider.contentUri,
                new String[]{"key4", "uploadStatus", "source"},
                "fileType=? AND key2=?", new String[]{"picture", "WO-5001"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Exterior photos", c.getString(0));
        assertEquals("PENDING_UPLOAD", c.getString(1));
        // An imported photo gets the source value "mobile", just like a captured one.
        assertEquals("mobile", c.getString(2));
        c.close();
    }

    @Test
    public void pngInGallerySelectionIsRefusedWithAToastAndTheJpegAfterItQueued() throws Exception {
        CameraActivity activity = openImport();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri jpeg = Uri.parse("content://media/external/images/media/78");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(jpeg,
                () -> new ByteArrayInputStream(JpegCamera.jpeg));
        // A multi-item result carried as ClipData: a PNG first, then a JPEG. The PNG must be
        // refused with a toast while the JPEG after it is still queued.
        ClipData picked = ClipData.newRawUri("", Uri.parse("content://media/external/images/media/77.png"));
        picked.addItem(new ClipData.Item(jpeg));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        idleUntil(() -> ShadowToast.showedToast("Import Failed: Photo must be JPEG."));
        waitForUploadRow("picture");
    }
}
