/*
 * Robolectric tests that open a work order's photos in the viewer, delete one, and save drawn or
 * annotated copies from the editor. The setup mounts external storage and registers a test
 * MediaStore provider. It then signs in and syncs, so that work order WO-5001 exists. queuePhoto
 * writes a JPEG file, a media row and an upload row, and returns the upload row's id.
 * openViewerFromDetails walks from the details screen through the upload list to the viewer,
 * tapping the list row whose item id is that upload id. Each test then checks the provider's rows,
 * the files and the pager's item count.
 */
package com.lanralor.mobile.view;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.SignInSteps;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.UploadQueueTest;
import com.lanralor.mobile.util.ExifWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;

import static com.lanralor.mobile.SignInSteps.count;
import static com.lanralor.mobile.SignInSteps.idle;
import static com.lanralor.mobile.SignInSteps.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: a work order's photos, reached from its details screen through its upload list, are
 * shown in PhotoViewPagerActivity; Delete removes the upload row and its files through
 * PurgeUploadsTask; Edit opens PhotoEditorActivity, where a stroke drawn on the photo is saved as
 * a new upload row holding the drawn copy.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerTest {
    /**
     * Per-test server that sign-in and sync talk to; the other view tests read its recorded calls
     * through server.get().
     */
    @Rule
    public final SignInSteps.Server server = new SignInSteps.Server();
    private Application app;

    @Before
    public void signInAndSync() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // Storage must be mounted before queuePhoto writes under getExternalFilesDir.
        SignInSteps.mountExternalStorage();
        // Registering this provider under the MediaStore authority lets insert on
        // EXTERNAL_CONTENT_URI and openOutputStream on the returned URI work in the test.
        Robolectric.setupContentProvider(UploadQueueTest.DeviceMediaStore.class, MediaStore.AUTHORITY);
        // Runs last so that the synced work orders and the stored preferences exist before any
        // test queues photos or opens details.
        SignInSteps.validateAndSync(app);
    }

    /** A photo as the camera leaves it: a JPEG with its EXIF stamp, its MediaStore row and its upload row. */
    private long queuePhoto(String key1, String key2, String status, String name) throws Exception {
        // A plain white 320x240 picture: a red stroke drawn over it later is told apart by its
        // green channel, since white has green 255.
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File photo = new File(app.getExternalFilesDir(null), name + ".jpg");
        // The file on disk carries an EXIF stamp; the no-EXIF test overwrites it afterwards to
        // remove that block.
        ExifWriter.writeExifImage(jpeg.toByteArray(), null, photo, null, new Date(), false);
        ContentValues media = new ContentValues();
        media.put(MediaStore.Images.Media.DISPLAY_NAME, photo.getName());
        media.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri mediaUri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
        // Copies the finished file's bytes into the media row, so the content URI stored as
        // filePath resolves to the same image.
        try (OutputStream out = app.getContentResolver().openOutputStream(mediaUri)) {
            out.write(Files.readAllBytes(photo.toPath()));
        }
        UploadVO upload = new UploadVO();
        upload.fileType = "picture";
        // The upload row points at the photo twice: recNo and filePath name the media row, managed
        // path names the file; the delete test checks that both go.
        upload.recNo = ContentUris.parseId(mediaUri);
        upload.filePath = mediaUri.toString();
        upload.setManagedPath(photo.getAbsolutePath());
        // Server credentials are read from the preferences that validateAndSync stored; each is
        // null if sign-in did not store it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        upload.oemCode = prefs.getString("oem_code", null);
        upload.lanralorApiKey = prefs.getString("lanralor_api_key", null);
        upload.uploadUrl = prefs.getString("lanralor_upload_url", null);
        upload.key1 = key1;
        upload.key2 = key2;
        upload.evidenceType = "Before";
        upload.gpsTimestamp = String.valueOf(System.currentTimeMillis());
        upload.createdBy = "tech@example.com";
        // The status decides behaviour under test; for example, a PENDING_UPLOAD photo asks before
        // Delete.
        upload.uploadStatus = status;
        // The returned upload _id doubles as the list item id that openViewerFromDetails searches
        // for.
        return ContentUris.parseId(app.getContentResolver()
                .insert(UploadsProvider.contentUri, UploadVO.uploadToContentValues(upload)));
    }

    private Cursor upload(String selection, String... args) {
        // Sorted by _id, so moveToFirst lands on the oldest matching row.
        return app.getContentResolver().query(UploadsProvider.contentUri, null, selection, args, "_id");
    }

    /** Details screen of WO-5001 -> Uploads -> tap the photo's row -> the photo viewer. */
    private PhotoViewPagerActivity openViewerFromDetails(long uploadId) {
        WorkOrderDetailsActivity details = SignInSteps.openWorkOrderDetails(app, "WO-5001");
        assertTrue(shadowOf(details).getOptionsMenu().findItem(ViewIds.menu_view_uploads).isVisible());
        shadowOf(details).clickMenuItem(ViewIds.menu_view_uploads);
        Intent listIntent = shadowOf(details).getNextStartedActivity();
        // The list is filtered by key1 "5001", which is why the photo queued with key1 "5002"
        // never reaches the viewer.
        assertEquals("5001", listIntent.getStringExtra("key1"));
        UploadListActivity list = Robolectric.buildActivity(UploadListActivity.class, listIntent).setup().get();
        idle();
        ListView rows = list.findViewById(android.R.id.list);
        // List item ids are upload _id values, so the tapped photo's position is found by matching
        // ids; the loop relies on that row being listed.
        int position = 0;
        while (rows.getItemIdAtPosition(position) != uploadId) position++;
        rows.performItemClick(null, position, uploadId);
        Intent viewerIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(PhotoViewPagerActivity.class.getName(), viewerIntent.getComponent().getClassName());
        // Robolectric records started activities without launching them, so each screen is built
        // from the intent its predecessor sent.
        PhotoViewPagerActivity viewer = Robolectric.buildActivity(PhotoViewPagerActivity.class, viewerIntent).setup().get();
        // Lets queued main-thread work run, so the pager's adapter is filled before the caller
        // reads it.
        idle();
        return viewer;
    }

    @Test
    public void viewerShowsWorkOrderPhotosAndDeletesOne() throws Exception {
        // Two photos for WO-5001 and one for WO-5002; only the oldest one, the one to be deleted,
        // is still pending upload.
        long pending = queuePhoto("5001", "WO-5001", "PENDING_UPLOAD", "first");
        queuePhoto("5001", "WO-5001", "UPLOAD_COMPLETE", "second");
        queuePhoto("5002", "WO-5002", "UPLOAD_COMPLETE", "other");
        File pendingFile;
        String pendingMedia;
        // The paths are read back from the stored row, so the later checks use what the provider
        // saved rather than the names given to queuePhoto.
        try (Cursor c = upload("_id=?", String.valueOf(pending))) {
            c.moveToFirst();
            pendingFile = new File(c.getString(c.getColumnIndex("managed_path")));
            pendingMedia = c.getString(c.getColumnIndex("filePath"));
        }

        // The work order's two photos, newest first, with the tapped one shown.
        PhotoViewPagerActivity viewer = openViewerFromDetails(pending);
        ViewPager2 pager = viewer.findViewById(ViewIds.viewPager);
        // Newest first puts "second" at index 0 and the tapped, older "first" at index 1; "other"
        // belongs to WO-5002 and is left out.
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals(1, pager.getCurrentItem());

        // Delete in the action bar asks first, as the photo is not uploaded yet; Yes removes its
        // upload row, its file and its media row.
        shadowOf(viewer).clickMenuItem(1);
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotEquals("Confirm delete message", SignInSteps.latestDialogMessage());
        assertNotEquals("Confirm delete positive", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The row is checked first; the file and media row are checked only after the pager has
        // shrunk.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> count(UploadsProvider.contentUri, "_id=?", String.valueOf(pending)) == 0);
        // the pager drops the photo on the main thread once the delete task has finished
        idleUntil(() -> pager.getAdapter().getItemCount() == 1);
        assertFalse(pendingFile.exists());
        try (Cursor c = app.getContentResolver().query(Uri.parse(pendingMedia), null, null, null, null)) {
            // The query on the deleted media URI returns an empty cursor.
            assertEquals(0, c.getCount());
        }
        assertEquals(1, pager.getAdapter().getItemCount());
        // Of the three pictures, "second" and WO-5002's "other" remain.
        assertEquals(2, count(UploadsProvider.contentUri, "fileType=?", "picture"));
    }

    @Test
    public void viewerShowsTappedPhotoWhenNewerFileIsGone() throws Exception {
        // Inserted oldest to newest, so "gone" gets the highest _id.
        queuePhoto("5001", "WO-5001", "UPLOAD_COMPLETE", "older");
        long tapped = queuePhoto("5001", "WO-5001", "UPLOAD_COMPLETE", "tapped");
        long gone = queuePhoto("5001", "WO-5001", "UPLOAD_COMPLETE", "gone");
        // The newest photo's file was removed, so the viewer leaves it out.
        File goneFile = new File(app.getExternalFilesDir(null), "gone.jpg");
        // The file is removed, and filePath is pointed at the missing file instead of the media
        // URI, so neither path leads to an image.
        assertTrue(goneFile.delete());
        ContentValues missing = new ContentValues();
        missing.put("filePath", goneFile.getAbsolutePath());
        app.getContentResolver().update(UploadsProvider.contentUri, missing, "_id=?", new String[]{String.valueOf(gone)});

        // Newest first without the gone one: the tapped photo, then the older one.
        PhotoViewPagerActivity viewer = openViewerFromDetails(tapped);
        ViewPager2 pager = viewer.findViewById(ViewIds.viewPager);
        // Three rows exist but "gone" is dropped, which leaves "tapped" newest at index 0 and
        // "older" at index 1.
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void strokeDrawnInEditorIsSavedAsNewUpload() throws Exception {
        // "second" is the newer row and the one edited; its uuid is later matched against the
        // copy's sourceUuid.
        queuePhoto("5001", "WO-5001", "UPLOAD_COMPLETE", "first");
        long original = queuePhoto("5001", "WO-5001", "UPLOAD_COMPLETE", "second");
        String originalUuid;
        try (Cursor c = upload("_id=?", String.valueOf(original))) {
            c.moveToFirst();
            originalUuid = c.getString(c.getColumnIndex("uuid"));
        }
        PhotoViewPagerActivity viewer = openViewerFromDetails(original);

        // Edit starts the editor for a result, so the viewer can later be handed RESULT_OK.
        assertTrue(shadowOf(viewer).clickMenuItem(0)); // Edit
        ShadowActivity.IntentForResult edit = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(PhotoEditorActivity.class.getName(), edit.intent.getComponent().getClassName());
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, edit.intent).setup().get();
        idle();

        // One stroke across the middle of the photo. The view takes the photo's bounds from its
        // first draw, which Robolectric does not run by itself.
        PhotoEditView photo = editor.findViewById(ViewIds.photoEditView);
        photo.draw(new android.graphics.Canvas(Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888)));
        // The stroke runs along the vertical middle from 30% to 70% of the width, passing 50%,
        // which is the pixel sampled later.
        float y = photo.getHeight() / 2f;
        // All events share downTime t, with event times 10 ms apart, so they form one gesture.
        long t = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, photo.getWidth() * 0.3f, y, 0));
        MotionEvent move = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, photo.getWidth() * 0.4f, y, 0);
        move.addBatch(t + 20, photo.getWidth() * 0.6f, y, 1, 1, 0); // the view draws the historical points
        move.addBatch(t + 30, photo.getWidth() * 0.7f, y, 1, 1, 0);
        photo.dispatchTouchEvent(move);
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, photo.getWidth() * 0.7f, y, 0));

        // In the editor, menu item 0 is Save.
        assertTrue(shadowOf(editor).clickMenuItem(0)); // Save
        // The copy's row appears from background work; only afterwards does the editor finish with
        // its result.
        idleUntil(() -> count(UploadsProvider.contentUri, "sourceUuid=?", originalUuid) == 1);
        idleUntil(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        try (Cursor c = upload("sourceUuid=?", originalUuid)) {
            c.moveToFirst();
            // The copy is a new pending upload on the same work order with its own uuid, linked to
            // the original only by sourceUuid.
            assertEquals("PENDING_UPLOAD", c.getString(c.getColumnIndex("uploadStatus")));
            assertEquals("5001", c.getString(c.getColumnIndex("key1")));
            assertNotEquals(originalUuid, c.getString(c.getColumnIndex("uuid")));
            Bitmap drawn = BitmapFactory.decodeFile(c.getString(c.getColumnIndex("managed_path")));
            // The centre pixel of the saved file must be strongly red with little green; an
            // undrawn white pixel has green 255 and fails.
            int red = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
            assertTrue(Integer.toHexString(red), Color.red(red) > 200 && Color.green(red) < 80);
        }
        // The original stays as it was; the viewer, told of the result, shows the new copy too.
        assertEquals(1, count(UploadsProvider.contentUri, "_id=?", String.valueOf(original)));
        // Delivering the editor's result makes the viewer reload: two photos plus the copy gives
        // 3.
        shadowOf(viewer).receiveResult(edit.intent, Activity.RESULT_OK, null);
        assertEquals(3, ((ViewPager2) viewer.findViewById(ViewIds.viewPager)).getAdapter().getItemCount());
    }

    @Test
    public void notesOnPhotoWithoutExifAreSavedFromEditor() throws Exception {
        // A single photo, reloaded below from a file without EXIF.
        long original = queuePhoto("5001", "WO-5001", "UPLOAD_COMPLETE", "plain");
        String originalUuid;
        try (Cursor c = upload("_id=?", String.valueOf(original))) {
            c.moveToFirst();
            originalUuid = c.getString(c.getColumnIndex("uuid"));
            // The photo's file is a JPEG with no EXIF block at all.
            Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.WHITE);
            // Overwrites the managed file in place with a bare JPEG, leaving the upload row
            // unchanged.
            try (OutputStream out = new FileOutputStream(c.getString(c.getColumnIndex("managed_path")))) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        PhotoViewPagerActivity viewer = openViewerFromDetails(original);
        assertTrue(shadowOf(viewer).clickMenuItem(0)); // Edit
        Intent edit = shadowOf(viewer).getNextStartedActivityForResult().intent;
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, edit).setup().get();
        idle();

        ((TextView) editor.findViewById(ViewIds.pictureNotes)).setText("Gate code 4411");
        assertTrue(shadowOf(editor).clickMenuItem(0)); // Save
        // The copy must carry both the original's uuid as sourceUuid and the typed notes.
        idleUntil(() -> count(UploadsProvider.contentUri, "sourceUuid=? AND notes=?", originalUuid, "Gate code 4411") == 1);
        idleUntil(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }
}
