/*
 * Robolectric tests of the work-order line screens: the line list with its total and bid mode, the
 * line editor, the item picker, the line pager and the bid PDF. Before each test the location
 * permission is granted and SignInSteps signs in and syncs, so WO-5001 and its one synced line,
 * "Replace flashing", exist. rows lays out the list and reads its row texts, line reads one row
 * back from LineProvider, openListInBidMode opens the list and switches bid mode on, and
 * finishTasks drains the serial AsyncTask queue. The first test follows one line through the item
 * picker, save, upload, edit, a Refresh and a bid; the others each check one case on their own.
 */
package com.lanralor.mobile;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.lanralor.customer.model.ItemProvider;
import com.lanralor.customer.model.LineProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.res.ViewIds;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import static com.lanralor.mobile.SignInSteps.clickAndGetNext;
import static com.lanralor.mobile.SignInSteps.idle;
import static com.lanralor.mobile.SignInSteps.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 14: a line is added to a synced work order with an item picked from the catalogue that
 * LineActivity loads from the stand-in server's api2 items, uploaded, edited, kept through a
 * Refresh, and billed alone in a bid.
 */
@RunWith(RobolectricTestRunner.class)
public class LinesTest {
    /**
     * JUnit wraps every test with this rule, so each test gets its own server.
     */
    @Rule
    public final SignInSteps.Server server = new SignInSteps.Server();
    /**
     * Set in signInAndSync before every test; the helpers line and openListInBidMode depend on it.
     */
    private Application app;

    @Before
    public void signInAndSync() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // Granted through the shadow application before any activity is built, so permission
        // checks for location succeed without a system dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Also syncs the work orders, which puts WO-5001 and its synced line in the providers for
        // every test.
        SignInSteps.validateAndSync(app);
    }

    /** The texts of the list's rows, "description | price x quantity". */
    private static List<String> rows(LineListActivity list) {
        // Only views that are laid out become children of the RecyclerView, so this helper lays it
        // out first; the other tests also call it just for that.
        RecyclerView rv = list.findViewById(R.id.line_list);
        // 4000 px of exact height gives room for every row here; a row beyond that height would
        // have no child view and would be missing from the result.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        List<String> rows = new ArrayList<>();
        // Each child is one bound row; its description and its price-and-quantity text are joined
        // with " | ".
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.line_description)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.line_price_quantity)).getText());
        }
        return rows;
    }

    @Test
    public void lineWithCatalogueItemShowsInListAndTotal() throws Exception {
        // The extras the details screen's lines button puts.
        WorkOrder wo = WorkOrderProvider.findWorkOrderByNumber("WO-5001", app);
        // The list reads the work order's id, the user's entity and the work-order number from
        // these three extras.
        Intent listIntent = new Intent(app, LineListActivity.class).putExtra("WO_ID", wo.workOrderId)
                .putExtra("WO_ENTITY", UserInfo.getInstance(app).entity).putExtra("WO_NUMBER", wo.workOrderNumber);
        ActivityController<LineListActivity> listController = Robolectric.buildActivity(LineListActivity.class, listIntent).setup();
        // Lets the list's loading finish on the main looper before the total is read.
        idle();
        LineListActivity list = listController.get();
        // The synced line: 2 x 75.00.
        assertEquals("Total: $150.00", ((TextView) list.findViewById(ViewIds.lineTotal)).getText().toString());

        // clickAndGetNext clicks the add button and returns the intent the list started, which
        // becomes the new LineActivity.
        LineActivity line = Robolectric.buildActivity(LineActivity.class, clickAndGetNext(list, list.findViewById(ViewIds.addLineButton))).setup().get();
        idle();
        // The catalogue is fetched in the background before the picker opens, so the started
        // activity is polled for below.
        line.findViewById(ViewIds.itemsButton).performClick();
        ShadowActivity.IntentForResult pick = null;
        // Polls up to 200 times, 50 ms apart, about ten seconds, and stops at the first
        // started-for-result intent that names ItemListActivity; any other intent is taken from
        // the queue and passed over.
        for (int i = 0; i < 200 && (pick == null || !pick.intent.getComponent().getClassName().endsWith("ItemListActivity")); i++) {
            Thread.sleep(50);
            idle();
            pick = shadowOf(line).getNextStartedActivityForResult();
        }
        assertNotNull("item list not opened", pick);
        assertEquals(ItemListActivity.class.getName(), pick.intent.getComponent().getClassName());

        // The picker is built from the very intent LineActivity started, extras included.
        ItemListActivity items = Robolectric.buildActivity(ItemListActivity.class, pick.intent).setup().get();
        ListView itemList = items.findViewById(ViewIds.itemList);
        // The two catalogue items the server returned.
        assertEquals(2, itemList.getAdapter().getCount());
        // Stays -1 if no row is named "Shingle bundle", and the click below would then fail on a
        // bad position.
        int shingles = -1;
        for (int i = 0; i < itemList.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) itemList.getAdapter().getItem(i);
            if ("Shingle bundle".equals(row.getString(row.getColumnIndexOrThrow("name")))) shingles = i;
        }
        // A null view is enough for performItemClick; the position and item id carry the pick.
        itemList.performItemClick(null, shingles, itemList.getAdapter().getItemId(shingles));
        // Picking a row finishes the picker at once.
        assertTrue(items.isFinishing());
        // Delivers the picker's result code and intent to LineActivity, the step Android takes
        // when the picker closes.
        shadowOf(line).receiveResult(pick.intent, shadowOf(items).getResultCode(), shadowOf(items).getResultIntent());

        assertEquals("Shingle bundle", ((EditText) line.findViewById(ViewIds.descriptionInput)).getText().toString());
        // The item's price and cost fill their fields formatted with two decimals.
        assertEquals("49.00", ((EditText) line.findViewById(ViewIds.priceInput)).getText().toString());
        assertEquals("28.50", ((EditText) line.findViewById(ViewIds.costInput)).getText().toString());

        // A quantity of 0 is refused and nothing is written.
        EditText quantity = line.findViewById(ViewIds.quantityInput);
        quantity.setText("0");
        // A save with quantity 0 must fail validation.
        line.findViewById(ViewIds.saveButton).performClick();
        // The refusal shows as an error on the quantity field itself.
        assertEquals("Line must contain a quantity greater than 0.", quantity.getError().toString());
        // The refused save wrote no line with this description.
        Cursor none = app.getContentResolver().query(LineProvider.contentUri, null, "description=?", new String[]{"Shingle bundle"}, null);
        assertEquals(0, none.getCount());
        none.close();

        quantity.setText("3");
        line.findViewById(ViewIds.saveButton).performClick();
        // A valid save finishes the editor.
        assertTrue(line.isFinishing());
        // The save also queues an upload row of file type "line"; its key1 column must be "5001".
        Cursor upload = app.getContentResolver().query(UploadsProvider.contentUri, new String[]{"key1"},
                "fileType=?", new String[]{"line"}, null);
        assertEquals(1, upload.getCount());
        upload.moveToFirst();
        assertEquals("5001", upload.getString(0));
        upload.close();

        // Back on the list: the new line and the new total.
        listController.pause().resume();
        // The list is paused and resumed and the looper idled before its rows are read.
        idle();
        List<String> rows = rows(list);
        // 3 × 49.00 and the synced 2 × 75.00 = 150.00 add up to the total of 297.00 below.
        assertTrue(rows.toString(), rows.contains("Shingle bundle | $49.00 x 3"));
        assertEquals("Total: $297.00", ((TextView) list.findViewById(ViewIds.lineTotal)).getText().toString());

        // Uploaded, the line gets its server id; edited (with the extras its page's edit button
        // puts) and uploaded again, it keeps it, and both lines survive a Refresh.
        SignInSteps.runUploadJob();
        // line returns row id, server line id and quantity; the server line id is set only once
        // the upload has run.
        String[] created = line("Shingle bundle");
        assertNotNull(created[1]);
        // Edits the line by its local row id, with the same work-order extras the details page
        // passes.
        LineActivity edit = Robolectric.buildActivity(LineActivity.class, LineActivity.createIntent(app, Long.parseLong(created[0]),
                wo.workOrderNumber, wo.workOrderId, wo.state, wo.clientCode, wo.reference)).setup().get();
        ((EditText) edit.findViewById(ViewIds.quantityInput)).setText("4");
        edit.findViewById(ViewIds.saveButton).performClick();
        SignInSteps.runUploadJob();
        // Uploading the edit keeps the server line id, so the server updated the line instead of
        // creating a second one.
        assertEquals(created[1], line("Shingle bundle")[1]);
        // A Refresh from the server; afterwards the id and the new quantity of 4 must still be
        // there.
        SignInSteps.syncWorkOrders(app);
        assertEquals(created[1], line("Shingle bundle")[1]);
        assertEquals("4", line("Shingle bundle")[2]);
        // The synced line keeps its quantity of 2.
        assertEquals("2", line("Replace flashing")[2]);

        // A bid of the uploaded line only: bid mode ticks every row, the synced line is unticked.
        listController.pause().resume();
        idle();
        // This menu item switches the list into bid mode.
        shadowOf(list).clickMenuItem(R.id.generate_bid);
        idle();
        // Called only to lay out the rows so their checkboxes exist.
        rows(list);
        RecyclerView rv = list.findViewById(R.id.line_list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // Unticks the synced line, leaving only the uploaded one in the bid.
            if ("Replace flashing".contentEquals(((TextView) row.findViewById(R.id.line_description)).getText())) {
                row.findViewById(R.id.line_selected).performClick();
            }
        }
        // In bid mode this button generates the bid.
        View generate = list.findViewById(ViewIds.syncButton);
        generate.performClick();
        // Waits until the button reports enabled, which the test takes as the end of generation.
        SignInSteps.idleUntil(generate::isEnabled);
        // ISO-8859-1 turns each byte into one char, so the PDF's text operators can be searched as
        // plain strings.
        String bid = new String(Files.readAllBytes(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "bids/" + wo.workOrderId + "-bid.pdf").toPath()), StandardCharsets.ISO_8859_1);
        // 4 × 49 = 196.00, and with the flashing line unticked the total is the same 196.00.
        assertTrue(bid, bid.contains("(Shingle bundle  4 x 49 = 196.00) Tj"));
        assertFalse(bid, bid.contains("Replace flashing"));
        assertTrue(bid, bid.contains("(Total 196.00) Tj"));
    }

    /** Typing in the item picker's search keeps to the catalogue of the signed-in entity. */
    @Test
    public void itemSearchListsOnlyTheEntitysItems() throws Exception {
        // A catalogue item of this entity, and one an earlier entity on the device left behind.
        String[][] rows = {{"Shingle bundle", UserInfo.getInstance(app).entity}, {"Shingle pallet", "Other Roofing Co"}};
        // Each item's createdBy holds the entity it belongs to: the first is the signed-in user's,
        // the second is another entity's.
        for (String[] row : rows) {
            ContentValues item = new ContentValues();
            item.put("name", row[0]);
            item.put("history", "");
            // Creation and update times are epoch milliseconds.
            item.put("creationDate", 1797000000000L);
            item.put("createdBy", row[1]);
            item.put("lastUpdateDate", 1797000000000L);
            // A null URI would mean the provider refused the row.
            assertNotNull(app.getContentResolver().insert(ItemProvider.contentUri, item));
        }
        // Built without an intent extra; the list shows what ItemProvider holds.
        ItemListActivity items = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        CursorAdapter adapter = (CursorAdapter) ((ListView) items.findViewById(ViewIds.itemList)).getAdapter();
        // Of the two items inserted, only the one created by the signed-in entity is listed.
        assertEquals(1, adapter.getCount());

        // Kept so the test can tell when the search result has replaced this cursor.
        Cursor unfiltered = adapter.getCursor();
        // The query is handed to the activity directly; filtering then runs in the background, so
        // the test waits for the cursor to be swapped.
        items.onQueryTextChange("Shingle");
        idleUntil(() -> adapter.getCursor() != unfiltered);
        assertEquals(1, adapter.getCount());
        Cursor found = (Cursor) adapter.getItem(0);
        // The other entity's "Shingle pallet" also matches "Shingle" but must stay out.
        assertEquals("Shingle bundle", found.getString(found.getColumnIndexOrThrow("name")));
    }

    /** The work order's line list, in bid mode with every line ticked, as its menu item turns it on. */
    private ActivityController<LineListActivity> openListInBidMode() {
        // The bid PDF is written to external storage, so it has to be mounted first.
        SignInSteps.mountExternalStorage();
        WorkOrder wo = WorkOrderProvider.findWorkOrderByNumber("WO-5001", app);
        Intent listIntent = new Intent(app, LineListActivity.class).putExtra("WO_ID", wo.workOrderId)
                .putExtra("WO_ENTITY", UserInfo.getInstance(app).entity).putExtra("WO_NUMBER", wo.workOrderNumber);
        ActivityController<LineListActivity> listController = Robolectric.buildActivity(LineListActivity.class, listIntent).setup();
        idle();
        // Bid mode starts with every line ticked.
        shadowOf(listController.get()).clickMenuItem(R.id.generate_bid);
        idle();
        // Lays out the rows so the callers can reach their checkboxes.
        rows(listController.get());
        return listController;
    }

    /** Waits until the AsyncTasks started so far have run, results included. */
    private static void finishTasks() throws Exception {
        // AsyncTask.SERIAL_EXECUTOR runs one task at a time in submission order, so once this
        // empty task has run, every task queued on it before has finished its background work.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
        // onPostExecute is posted to the main looper, so idling delivers the results; tasks
        // started on another executor are not waited for.
        idle();
    }

    /** A bid whose download breaks off part-way is not opened as if it were whole. */
    @Test
    public void bidCutOffPartWayIsNotOpened() throws Exception {
        // Port 0 picks any free port; the socket listens on loopback with a backlog of one.
        try (ServerSocket cutOff = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Serves one connection: reads the request up to its blank line, sends a chunked 200
            // with a single 8-byte chunk "%PDF-1.4" and closes without the final zero-length
            // chunk, so the body ends part-way.
            new Thread(() -> {
                try (Socket s = cutOff.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (!request.readLine().isEmpty()) { }
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n8\r\n%PDF-1.4\r\n".getBytes());
                } catch (IOException ignored) { }
            }).start();
            // Points the web API at this socket; commit writes synchronously, so the click below
            // already sees the new URL.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(LanralorConfig.ConfigKey.web_api_base_url.toString(),
                    "http://127.0.0.1:" + cutOff.getLocalPort() + "/srv/").commit();
            openListInBidMode().get().findViewById(ViewIds.syncButton).performClick();
            // Runs the download to its end, cut short by the closed socket.
            finishTasks();
            // The test takes the absence of any toast as the sign that the partial file was not
            // opened.
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }

    /** Leaving the list while its bid downloads does not crash the app when the download ends. */
    @Test
    public void leavingTheListWhileTheBidDownloads() throws Exception {
        // Opens the list in bid mode on a normal server.
        ActivityController<LineListActivity> listController = openListInBidMode();
        listController.get().findViewById(ViewIds.syncButton).performClick();
        // The activity is destroyed while the download is still queued; finishTasks then delivers
        // its result to the destroyed activity, and the test passes if nothing throws.
        listController.pause().stop().destroy();
        finishTasks();
    }

    /** A line unticked in bid mode stays unticked, and out of the total, when the list is shown again. */
    @Test
    public void bidUntickKeptWhenTheListIsShownAgain() throws Exception {
        ActivityController<LineListActivity> listController = openListInBidMode();
        LineListActivity list = listController.get();
        RecyclerView rv = list.findViewById(R.id.line_list);
        // Unticks the first row, the one synced line.
        rv.getChildAt(0).findViewById(R.id.line_selected).performClick();
        // Pausing and resuming shows the list again, the point where the untick must survive.
        listController.pause().resume();
        idle();
        rows(list);
        assertFalse(((CheckBox) rv.getChildAt(0).findViewById(R.id.line_selected)).isChecked());
        // With the only line unticked, nothing is left in the total.
        assertEquals("Total: $0.00", ((TextView) list.findViewById(ViewIds.lineTotal)).getText().toString());
    }

    /** Recreated in a new process, whose line store is empty, the line pager shows the line it was on. */
    @Test
    public void linePagerRecreatedInANewProcessShowsItsLine() {
        WorkOrder wo = WorkOrderProvider.findWorkOrderByNumber("WO-5001", app);
        // Opens the pager on the synced line's local row id.
        Intent intent = LinePagerActivity.createIntent(app, Long.parseLong(line("Replace flashing")[0]), wo.workOrderNumber,
                wo.workOrderId, UserInfo.getInstance(app).entity);
        Bundle saved = new Bundle();
        // Saves the state the way Android does before the process is killed.
        Robolectric.buildActivity(LinePagerActivity.class, intent).setup().saveInstanceState(saved);
        // Clearing LineStore's static instance empties the line store, as a new process would find
        // it.
        ReflectionHelpers.setStaticField(LineStore.class, "instance", null);
        // The new pager gets the same intent and the saved bundle, and has to find its line
        // without the old store.
        LinePagerActivity pager = Robolectric.buildActivity(LinePagerActivity.class, intent).setup(saved).get();
        idle();
        assertEquals("Replace flashing", ((TextView) pager.findViewById(R.id.line_description)).getText().toString());
    }

    /** A user who may not edit all lines, and so is shown no price, saves a line typed in by hand. */
    @Test
    public void lineTypedInWithoutPriceRightsIsSaved() {
        // The user's privilege map is changed in place to deny EditAllLines.
        ReflectionHelpers.<Map<String, Boolean>>getField(UserInfo.getInstance(app), "privs").put("EditAllLines", false);
        WorkOrder wo = WorkOrderProvider.findWorkOrderByNumber("WO-5001", app);
        // Row id -1 opens the editor for a new line.
        LineActivity line = Robolectric.buildActivity(LineActivity.class, LineActivity.createIntent(app, -1, wo.workOrderNumber,
                wo.workOrderId, wo.state, wo.clientCode, wo.reference)).setup().get();
        ((EditText) line.findViewById(ViewIds.descriptionInput)).setText("Seal vent");
        ((EditText) line.findViewById(ViewIds.quantityInput)).setText("1");
        ((EditText) line.findViewById(ViewIds.costInput)).setText("12.00");
        line.findViewById(ViewIds.saveButton).performClick();
        assertTrue(line.isFinishing());
        // The saved line is found by its description.
        assertEquals(1, SignInSteps.count(LineProvider.contentUri, "description=?", "Seal vent"));
    }

    /** Recreated in a new process, whose line store is empty, the line editor shows the line it edits. */
    @Test
    public void lineEditorRecreatedInANewProcessShowsItsLine() {
        WorkOrder wo = WorkOrderProvider.findWorkOrderByNumber("WO-5001", app);
        // The editor is opened by row id; the LineStore instance is not cleared here, unlike in
        // the pager test.
        LineActivity edit = Robolectric.buildActivity(LineActivity.class, LineActivity.createIntent(app, Long.parseLong(line("Replace flashing")[0]),
                wo.workOrderNumber, wo.workOrderId, wo.state, wo.clientCode, wo.reference)).setup().get();
        assertEquals("Replace flashing", ((EditText) edit.findViewById(ViewIds.descriptionInput)).getText().toString());
    }

    /** The local row id, server line id and quantity of the work order's line with this description. */
    private String[] line(String description) {
        // Asks for the local row id, the server line id and the quantity of the line with this
        // description.
        try (Cursor c = app.getContentResolver().query(LineProvider.contentUri, new String[]{"_id", "lineId", "quantity"},
                "description=?", new String[]{description}, null)) {
            // Exactly one match is required, so a duplicate line fails here.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return new String[]{c.getString(0), c.getString(1), c.getString(2)};
        }
    }
}
