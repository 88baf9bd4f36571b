/*
 * Exercises the photo upload queue under Robolectric. Rows are inserted into UploadsProvider as
 * the camera would insert them. The upload job is scheduled through UploadScheduler and run by
 * calling ScheduledUploadService.onStartJob directly. The results are read back from the provider
 * and from the test server's recorded calls and storage. The purge and clean-up tests drive
 * PurgeUploadsTask and the upload list's dialogs, then check which rows, files and MediaStore
 * entries remain. setUp mounts external storage, clears the UploadScheduler singleton, resets
 * UserInfo and installs DeviceMediaStore, and every test relies on that starting state.
 */
package com.lanralor.mobile.service;

import static com.lanralor.mobile.SignInSteps.count;
import static com.lanralor.mobile.SignInSteps.idle;
import static com.lanralor.mobile.SignInSteps.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.SignInSteps;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.fragment.UploadListFragment;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.view.UploadListActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

/**
 * Job 12: the upload queue. A photo row queued as the camera queues it is scheduled through
 * UploadScheduler, run by ScheduledUploadService / UploadTask against the stand-in server, and
 * marked complete; a server error leaves it failed after its retries, and Retry All Failed
 * requeues it; the automatic purge removes old completed rows and their files.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {
    /**
     * Per-test server rule; tests set its uploadError and read its calls() and storage().
     */
    @Rule
    public final SignInSteps.Server server = new SignInSteps.Server();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // As on a device with its storage present (checkPreconditions, PurgeUploadsTask).
        SignInSteps.mountExternalStorage();
        // Robolectric builds a new Application for each test; the app-wide singleton must not
        // keep the previous one.
        ReflectionHelpers.setStaticField(UploadScheduler.class, "instance", null);
        UserInfo.resetInstance(context);
        // Registers DeviceMediaStore under the MediaStore authority, so queuePhoto's inserts and
        // the purge's selection deletes both go through it.
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    @Test
    public void pendingPhotoIsUploadedAndMarkedComplete() throws Exception {
        // PENDING_UPLOAD makes the row one the scheduled job should pick up.
        long id = queuePhoto(System.currentTimeMillis(), "PENDING_UPLOAD");

        // True only once the service has reported the job finished.
        assertTrue(runScheduledUploadJob());

        ContentValues row = row(id);
        assertEquals("UPLOAD_COMPLETE", row.getAsString("uploadStatus"));
        // One call to upload.html: a successful upload is not repeated.
        assertEquals(1, server.get().calls("upload.html").size());
        // The server kept the decrypted payload and the photo part.
        Path stored = server.get().storage().resolve("uploads/1");
        // The first stored upload's payload must contain this row's uuid; the payload is the
        // assertion message so a failure prints it.
        String payload = Files.readString(stored.resolve("payload.json"));
        assertTrue(payload, payload.contains(row.getAsString("uuid")));
        // Files.list holds a directory handle, hence try-with-resources; at least one stored file
        // must be the .jpg photo part.
        try (Stream<Path> files = Files.list(stored)) {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().endsWith(".jpg")));
        }
    }

    @Test
    public void serverErrorLeavesUploadFailedUntilRetried() throws Exception {
        // Every upload call now fails with this message.
        server.get().uploadError = "Storage quota exceeded";
        long id = queuePhoto(System.currentTimeMillis(), "PENDING_UPLOAD");

        assertTrue(runScheduledUploadJob());

        ContentValues row = row(id);
        assertEquals("UPLOAD_ERROR", row.getAsString("uploadStatus"));
        // Three attempts: failureCount and the server's call count both end at 3, and errorMsg
        // keeps the server's text.
        assertEquals(3, (int) row.getAsInteger("failureCount"));
        assertEquals("Storage quota exceeded", row.getAsString("errorMsg"));
        assertEquals(3, server.get().calls("upload.html").size());

        // "Retry All Failed" on the upload list requeues it and schedules the job again.
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // Pending jobs are cancelled first, so the getPendingJob check below can only pass if
        // retryFailedUploads scheduled the job again.
        jobs.cancelAll();
        UploadListFragment.retryFailedUploads(context);
        row = row(id);
        // Requeueing restores PENDING_UPLOAD and resets failureCount to 0.
        assertEquals("PENDING_UPLOAD", row.getAsString("uploadStatus"));
        assertEquals(0, (int) row.getAsInteger("failureCount"));
        assertNotNull(jobs.getPendingJob(UploadScheduler.UPLOAD_JOB_ID));
    }

    @Test
    public void uploadWithoutCreatorFailsAndTheNextOneStillUploads() throws Exception {
        long noCreator = queuePhoto(System.currentTimeMillis(), "PENDING_UPLOAD");
        // Clearing createdBy on the first row makes its upload fail; the second row checks that
        // the job still goes on to the rest.
        ContentValues blank = new ContentValues();
        blank.putNull("createdBy");
        context.getContentResolver().update(ContentUris.withAppendedId(UploadsProvider.contentUri, noCreator), blank, null, null);
        long next = queuePhoto(System.currentTimeMillis(), "PENDING_UPLOAD");

        assertTrue(runScheduledUploadJob());

        assertEquals("UPLOAD_ERROR", row(noCreator).getAsString("uploadStatus"));
        assertEquals("UPLOAD_COMPLETE", row(next).getAsString("uploadStatus"));
    }

    @Test
    public void purgeRemovesOldCompletedUploadsAndTheirFiles() throws Exception {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 86400000L;
        // 20 days old and completed, so the purge must remove it; the one-day-old completed row
        // and the 20-day-old pending row must both stay.
        long old = queuePhoto(System.currentTimeMillis() - 20 * day, "UPLOAD_COMPLETE");
        long recent = queuePhoto(System.currentTimeMillis() - day, "UPLOAD_COMPLETE");
        long pending = queuePhoto(System.currentTimeMillis() - 20 * day, "PENDING_UPLOAD");
        // Read before the purge, because the row will no longer exist afterwards.
        File oldFile = new File(row(old).getAsString("managed_path"));
        Uri oldMedia = Uri.parse(row(old).getAsString("filePath"));

        // As WorkOrderActivity starts it: automatic, with the current row count.
        AsyncTask<String, Void, Void> purge = new PurgeUploadsTask(context, true, 3).execute();
        // The task finishes off the main thread, so the test waits on its status rather than
        // idling a fixed amount.
        idleUntil(() -> purge.getStatus() == AsyncTask.Status.FINISHED);

        assertFalse(rowExists(old));
        assertFalse(oldFile.exists());
        // Querying the deleted item's URI must return no rows once DeviceMediaStore.delete has
        // removed it.
        try (Cursor c = context.getContentResolver().query(oldMedia, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertTrue(rowExists(recent));
        assertTrue(new File(row(recent).getAsString("managed_path")).exists());
        assertTrue(rowExists(pending));
    }

    @Test
    public void purgeByUuidRemovesTheUploadsPhoto() throws Exception {
        long photo = queuePhoto(System.currentTimeMillis(), "PENDING_UPLOAD");
        Uri media = Uri.parse(row(photo).getAsString("filePath"));

        // As CheckinFragment drops a replaced photo: keyed by uuid.
        AsyncTask<String, Void, Void> purge = new PurgeUploadsTask(context, false, "uuid").execute(row(photo).getAsString("uuid"));
        idleUntil(() -> purge.getStatus() == AsyncTask.Status.FINISHED);

        assertFalse(rowExists(photo));
        try (Cursor c = context.getContentResolver().query(media, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void cleanUpInUploadListRemovesCompletedUploads() throws Exception {
        long done = queuePhoto(System.currentTimeMillis(), "UPLOAD_COMPLETE");
        long pending = queuePhoto(System.currentTimeMillis(), "PENDING_UPLOAD");
        File doneFile = new File(row(done).getAsString("managed_path"));

        AlertDialog cleanUp = openCleanUp();
        assertNotEquals("Clean up message", SignInSteps.latestDialogMessage());
        cleanUp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The task deletes the rows first, then their files.
        idleUntil(() -> !doneFile.exists());

        // Once the file is gone the row must already be gone, and the pending row is untouched.
        assertFalse(rowExists(done));
        assertTrue(rowExists(pending));
    }

    @Test
    public void cleanUpRejectedByThePoolRunsOnTheSerialExecutor() throws Exception {
        // A completed work-order completion row: the list loads no thumbnail for it.
        long done = queuePhoto(System.currentTimeMillis(), "UPLOAD_COMPLETE");
        ContentValues completion = new ContentValues();
        completion.put("fileType", "completion");
        context.getContentResolver().update(ContentUris.withAppendedId(UploadsProvider.contentUri, done), completion, null, null);

        AlertDialog cleanUp = openCleanUp();
        // The pool turns the purge away once, as a full one does.
        AtomicBoolean rejected = new AtomicBoolean();
        // getAndSet makes only the first submission throw RejectedExecutionException; later ones
        // pass through to the thread pool.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            if (!rejected.getAndSet(true)) throw new RejectedExecutionException();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        cleanUp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !rowExists(done));
        // Confirms that the rejection really happened, so the row's removal came after a refused
        // submission.
        assertTrue(rejected.get());
    }

    @Test
    public void deleteFromATappedRowRemovesThatUpload() throws Exception {
        SignInSteps.validate(context);
        // Both rows are UPLOAD_ERROR, so a tap opens the Retry / Delete dialog; 60 s apart fixes
        // their order.
        long older = queuePhoto(System.currentTimeMillis() - 60000, "UPLOAD_ERROR");
        long newer = queuePhoto(System.currentTimeMillis(), "UPLOAD_ERROR");
        UploadListActivity list = Robolectric.buildActivity(UploadListActivity.class).setup().get();
        ListView rows = list.findViewById(android.R.id.list);
        // The list loads asynchronously, so the test waits until both rows are shown.
        idleUntil(() -> rows.getCount() == 2);
        // Newest first, so the older upload is the second row. A tap on a failed photo opens its
        // Retry / Delete dialog.
        assertEquals(older, rows.getItemIdAtPosition(1));
        shadowOf(rows).performItemClick(1);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waits for either row to disappear, so deleting the wrong one fails the assertions below
        // instead of timing out.
        idleUntil(() -> !rowExists(older) || !rowExists(newer));

        assertFalse(rowExists(older));
        assertTrue(rowExists(newer));
    }

    /** Signed in, the upload list's Clean Up: the confirmation it shows. */
    private AlertDialog openCleanUp() throws Exception {
        SignInSteps.validate(context);
        UploadListActivity list = Robolectric.buildActivity(UploadListActivity.class).setup().get();
        idle();
        assertTrue(shadowOf(list).clickMenuItem(1)); // Clean Up
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * A photo row as the camera (TimestampPhotoTask, API 29+) queues it: the picture in MediaStore
     * (recNo, filePath = its content URI) and the app's own copy as the managed path, with the
     * upload settings of the loaded config.
     */
    private long queuePhoto(long takenAt, String status) throws Exception {
        // Upload settings of the loaded config; each is null when the preference is missing.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ContentValues media = new ContentValues();
        media.put(MediaStore.Images.Media.DISPLAY_NAME, "photo_" + takenAt + ".jpg");
        media.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The MediaStore entry is inserted first; its id becomes recNo and its URI becomes
        // filePath.
        Uri mediaUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
        // The app's own copy, named from takenAt, lives in the external files directory that setUp
        // made available.
        File photo = new File(context.getExternalFilesDir(null), "photo_" + takenAt + ".jpg");
        // A 32×24 bitmap compressed to JPEG at quality 90 gives a real image file for the upload's
        // photo part.
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        UploadVO upload = new UploadVO();
        upload.fileType = "picture";
        upload.recNo = ContentUris.parseId(mediaUri);
        upload.filePath = mediaUri.toString();
        upload.setManagedPath(photo.getAbsolutePath());
        upload.oemCode = prefs.getString("oem_code", null);
        upload.lanralorApiKey = prefs.getString("lanralor_api_key", null);
        upload.uploadUrl = prefs.getString("lanralor_upload_url", null);
        upload.key1 = "1001";
        upload.key2 = "WO-1001";
        upload.evidenceType = "Front";
        upload.gpsTimestamp = String.valueOf(takenAt);
        upload.createdBy = "tech@example.com";
        upload.createdBySubUser = "tech@example.com";
        upload.uploadStatus = status;
        // The new row's id is parsed from the URI that the insert returns.
        return ContentUris.parseId(context.getContentResolver()
                .insert(UploadsProvider.contentUri, UploadVO.uploadToContentValues(upload)));
    }

    /**
     * Schedules the upload job as the app does, checks that JobScheduler holds it for
     * ScheduledUploadService, then runs that service as JobScheduler would until it finishes.
     */
    private boolean runScheduledUploadJob() throws Exception {
        UploadScheduler.getInstance(context).schedule();
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(UploadScheduler.UPLOAD_JOB_ID);
        assertNotNull(job);
        // The pending job must target ScheduledUploadService, as that is the service run below.
        assertEquals(ScheduledUploadService.class.getName(), job.getService().getClassName());

        ScheduledUploadService service = Robolectric.buildService(ScheduledUploadService.class).create().get();
        // Started directly with null parameters, since there is no JobParameters to pass here.
        service.onStartJob(null);
        idleUntil(() -> shadowOf(service).getIsJobFinished());
        return shadowOf(service).getIsJobFinished();
    }

    private ContentValues row(long id) {
        try (Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(UploadsProvider.contentUri, id), null, null, null, null)) {
            // Fails the test if the row is missing; cursorRowToContentValues then copies every
            // column.
            assertTrue(c.moveToFirst());
            ContentValues values = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }

    private boolean rowExists(long id) {
        // Item URI with no selection: true when that row still exists.
        return count(ContentUris.withAppendedId(UploadsProvider.contentUri, id), null) > 0;
    }

    /**
     * Robolectric's FakeMediaProvider deletes by item URI only; a device's MediaStore also deletes
     * from a collection URI by selection, as PurgeUploadsTask does. Such deletes go item by item.
     */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * Held and delegated to rather than subclassed; created by hand, so onCreate attaches it
         * to this provider's context.
         */
        private final FakeMediaProvider media = new FakeMediaProvider();

        @Override
        public boolean onCreate() {
            media.attachInfo(getContext(), null);
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return media.query(uri, projection, selection, args, order);
        }

        @Override
        public String getType(Uri uri) {
            return media.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return media.insert(uri, values);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return media.update(uri, values, selection, args);
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return media.openFile(uri, mode);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Runs the selection as an _id query on the given URI, deletes each match by its item
            // URI and returns the summed count, 0 when nothing matches.
            int deleted = 0;
            try (Cursor c = media.query(uri, new String[] {"_id"}, selection, args, null)) {
                while (c.moveToNext()) deleted += media.delete(ContentUris.withAppendedId(uri, c.getLong(0)), null, null);
            }
            return deleted;
        }
    }
}
