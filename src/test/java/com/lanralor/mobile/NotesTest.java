/*
 * Follows one note through its life on a synced work order: created from the note list, tapped in
 * the list (which marks it read), edited from its page in the pager, uploaded, and kept through a
 * second sync. The server rule and the @Before sign-in and sync supply work order WO-5001. Each
 * next screen is built from the intent the previous one started. The editor's result is returned
 * to the pager by hand. The note helper queries the provider by body and checks the stored uuid,
 * read flag, type and queued upload rows along the way.
 */
package com.lanralor.mobile;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.lanralor.customer.model.NoteProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.res.ViewIds;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static com.lanralor.mobile.SignInSteps.clickAndGetNext;
import static com.lanralor.mobile.SignInSteps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15: a note is created on a synced work order, opened from the list (which marks it read)
 * and edited from its detail page; uploaded, it survives a Refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    @Rule
    public final SignInSteps.Server server = new SignInSteps.Server();
    private Application app;

    @Before
    public void signInAndSync() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SignInSteps.validateAndSync(app);
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 4000);
    }

    /**
     * Returns the cursor already at its only row, and the caller must close it. Columns are read
     * by index: 0 uuid, 1 read, 2 body, 3 type.
     */
    private Cursor note(String body) {
        Cursor c = app.getContentResolver().query(NoteProvider.contentUri, new String[]{"uuid", "read", "body", "type"},
                "body=?", new String[]{body}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        return c;
    }

    @Test
    public void noteIsCreatedReadAndEdited() throws Exception {
        // The extras the details screen's notes button puts.
        WorkOrder wo = WorkOrderProvider.findWorkOrderByNumber("WO-5001", app);
        // The same extras the details screen's notes button puts, including the full address and
        // the signed-in entity.
        Intent listIntent = new Intent(app, NoteListActivity.class).putExtra("WO_ID", wo.workOrderId)
                .putExtra("WO_NUMBER", wo.workOrderNumber).putExtra("WO_ADDR", wo.getFullAddress())
                .putExtra("WO_ENTITY", UserInfo.getInstance(app).entity);
        ActivityController<NoteListActivity> listController = Robolectric.buildActivity(NoteListActivity.class, listIntent).setup();
        idle();
        NoteListActivity list = listController.get();

        // Create.
        NoteActivity create = Robolectric.buildActivity(NoteActivity.class,
                clickAndGetNext(list, list.findViewById(ViewIds.addNoteButton))).setup().get();
        ((EditText) create.findViewById(ViewIds.noteMessage)).setText("Dog in the yard");
        create.findViewById(ViewIds.saveButton).performClick();
        assertTrue(create.isFinishing());
        Cursor created = note("Dog in the yard");
        String uuid = created.getString(0);
        // A new note starts unread (read 0) with type 0.
        assertEquals(0, created.getInt(1));
        assertEquals(0, created.getInt(3));
        created.close();

        // The list shows it; a tap marks it read and opens its page.
        listController.pause().resume();
        idle();
        RecyclerView rv = list.findViewById(R.id.note_recycler_view);
        // The rows of a RecyclerView exist only after layout, so the list is laid out before its
        // children are searched.
        layout(rv);
        View row = null;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if ("Dog in the yard".equals(((TextView) child.findViewById(R.id.list_note_body)).getText().toString())) row = child;
        }
        assertNotNull("note not listed", row);
        // The tap both sets read to 1 in the provider and starts the pager, whose intent is kept
        // for the next step.
        Intent pagerIntent = clickAndGetNext(list, row);
        Cursor read = note("Dog in the yard");
        assertEquals(1, read.getInt(1));
        read.close();

        // Edit from the detail page.
        NotePagerActivity pager = Robolectric.buildActivity(NotePagerActivity.class, pagerIntent).setup().get();
        idle();
        ViewGroup viewPager = pager.findViewById(ViewIds.notePager);
        // The pager creates its pages on layout and can hold neighbouring pages too, so the note's
        // page is found by its body text.
        layout(viewPager);
        View page = null;
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View child = viewPager.getChildAt(i);
            if ("Dog in the yard".equals(((TextView) child.findViewById(R.id.note_body)).getText().toString())) page = child;
        }
        assertNotNull("note page not shown", page);
        page.findViewById(R.id.edit_button).performClick();
        idle();
        // The edit button starts NoteActivity for a result, with the note's data in the intent.
        ShadowActivity.IntentForResult edit = shadowOf(pager).getNextStartedActivityForResult();
        assertNotNull(edit);
        NoteActivity editor = Robolectric.buildActivity(NoteActivity.class, edit.intent).setup().get();
        EditText message = editor.findViewById(ViewIds.noteMessage);
        assertEquals("Dog in the yard", message.getText().toString());
        message.setText("Dog in the yard, gate closed");
        editor.findViewById(ViewIds.saveButton).performClick();
        assertTrue(editor.isFinishing());
        // Handing the editor's result back to the pager and idling lets the shown page refresh its
        // body text.
        shadowOf(pager).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();

        Cursor edited = note("Dog in the yard, gate closed");
        // The same uuid shows the edit updated the existing row, and read stays 1.
        assertEquals(uuid, edited.getString(0));
        assertEquals(1, edited.getInt(1));
        edited.close();
        assertEquals("Dog in the yard, gate closed", ((TextView) page.findViewById(R.id.note_body)).getText().toString());
        // Two upload rows of type "note" for work order 5001 are queued: one from the create and
        // one from the edit.
        Cursor uploads = app.getContentResolver().query(UploadsProvider.contentUri, null, "fileType=? AND key1=?", new String[]{"note", "5001"}, null);
        assertEquals(2, uploads.getCount());
        uploads.close();

        // Uploaded, the note is kept on its work order: it survives a Refresh, edited.
        SignInSteps.runUploadJob();
        SignInSteps.syncWorkOrders(app);
        Cursor kept = note("Dog in the yard, gate closed");
        assertEquals(uuid, kept.getString(0));
        kept.close();
    }
}
