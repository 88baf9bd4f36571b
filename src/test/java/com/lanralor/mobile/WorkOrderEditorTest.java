package com.lanralor.mobile;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.customer.view.WorkOrderActivity;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.view.ServiceAdapter;
import com.lanralor.mobile.view.WorkOrderEditorActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.lanralor.mobile.SignInSteps.count;
import static com.lanralor.mobile.SignInSteps.idle;
import static com.lanralor.mobile.SignInSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: the user signs in on the launcher screen and opens the editor with the work-order list's
 * add button; the form is filled, the address located from a GPS fix or from the typed address
 * through Android's Geocoder, tasks added and the order saved and uploaded; an invalid form is
 * refused; a customer is picked from the stand-in server's list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkOrderEditorTest.GeocoderResults.class)
public class WorkOrderEditorTest {

    /**
     * The device's geocoding service: every Geocoder answers a lookup with these results and keeps
     * the address it was asked for (Robolectric's ShadowGeocoder keeps its results per instance,
     * and the app's task makes its own).
     */
    @Implements(Geocoder.class)
    public static class GeocoderResults {
        /**
         * Static, so every Geocoder instance the app creates returns the same list. It is empty
         * until a test sets it, so until then a lookup finds nothing.
         */
        static List<Address> found = Collections.emptyList();
        /**
         * Holds the last query. A test clears it before a lookup, so a non-null value marks a new
         * request.
         */
        static String asked;

        @Implementation
        protected static boolean isPresent() {
            // Always reports a geocoding service, so the app sees one as present.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Latitude, longitude and maxResults are ignored: every fix gets the same list.
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude,
                double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
            asked = locationName;
            return found;
        }
    }

    @Rule
    public final SignInSteps.Server server = new SignInSteps.Server();
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // Location permissions are granted before any editor starts, so locating does not stop at
        // a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        SignInSteps.signIn("tech@example.com", "fieldwork1", false);
        // Sign-in finishes asynchronously, so the test waits for validation before the list, whose
        // add button depends on the user's config, is opened.
        SignInSteps.idleUntil(() -> UserInfo.getInstance(app).isValidated());
        SignInSteps.mountExternalStorage();
    }

    private WorkOrderEditorActivity openEditor() throws InterruptedException {
        // The work-order list shows its add button to a user whose config allows creation.
        WorkOrderActivity list = Robolectric.buildActivity(WorkOrderActivity.class).setup().get();
        View add = list.findViewById(ViewIds.addWorkOrderButton);
        assertTrue(add.isShown());
        // The editor is built from the intent the list started, so whatever the list put in it
        // reaches the editor.
        Intent next = SignInSteps.clickAndGetNext(list, add);
        WorkOrderEditorActivity editor = Robolectric.buildActivity(WorkOrderEditorActivity.class, next).setup().get();
        // Both pages are up once the work types, surveys and tasks are loaded.
        waitFor("work types", () -> ((Spinner) editor.findViewById(ViewIds.workTypeSpinner)).getCount() > 0);
        waitFor("task page", () -> editor.findViewById(R.id.services_list) != null);
        waitFor("surveys", () -> ((Spinner) editor.findViewById(R.id.survey_spinner)).getCount() > 0);
        // The adapter's service list stays null until the tasks are loaded.
        waitFor("tasks", () -> ((ServiceAdapter) ((RecyclerView) editor.findViewById(R.id.services_list)).getAdapter()).getServices() != null);
        return editor;
    }

    /**
     * Sets the field's text directly; no keyboard events are sent.
     */
    private static void type(WorkOrderEditorActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Fills the number, a Springfield address with this zip and a Lawn Cut task, then saves. */
    private static void saveForm(WorkOrderEditorActivity editor, String number, String zip) {
        type(editor, ViewIds.workOrderNumber, number);
        type(editor, ViewIds.address1, "12 Elm Street");
        type(editor, ViewIds.city, "Springfield");
        type(editor, ViewIds.state, "IL");
        type(editor, ViewIds.zip, zip);
        addTask(editor, "Lawn Cut");
        // Menu item 0 is the save action, the same click that finishes the editor in the two-task
        // test.
        shadowOf(editor).clickMenuItem(0);
        // Lets the save's checks and writes finish before the caller inspects the result.
        idle();
    }

    private static void addTask(WorkOrderEditorActivity a, String name) {
        type(a, R.id.service_name, name);
        // Each click adds the typed name as a task, so two calls give two tasks in the order they
        // were added.
        a.findViewById(R.id.add_button).performClick();
    }

    @Test
    public void newWorkOrderWithTwoTasksIsSaved() throws Exception {
        WorkOrderEditorActivity editor = openEditor();
        type(editor, ViewIds.workOrderNumber, "WO-9001");
        type(editor, ViewIds.workOrderInfo, "Front yard");

        // Locate with an empty address: a GPS fix is reverse geocoded into the form.
        Address found = new Address(Locale.US);
        found.setSubThoroughfare("12");
        found.setThoroughfare("Elm Street");
        found.setLocality("Springfield");
        found.setAdminArea("Illinois");
        found.setPostalCode("62704");
        found.setLatitude(39.78);
        found.setLongitude(-89.65);
        // Set before locating, so the reverse lookup has an answer when the fix arrives.
        GeocoderResults.found = Collections.singletonList(found);
        // With the address fields empty, the locate button waits for a GPS fix rather than looking
        // up a typed address.
        editor.findViewById(ViewIds.locateButton).performClick();
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.78);
        fix.setLongitude(-89.65);
        fix.setAccuracy(8f);
        // Time and elapsed realtime are set to now, so the fix carries a current timestamp rather
        // than zero.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix reaches the app's location listener as the platform delivers it.
        CertifiedLocationManager.getInstance(app).onLocationChanged(fix);
        waitFor("geocoded address", () -> "62704".equals(
                ((TextView) editor.findViewById(ViewIds.zip)).getText().toString()));
        assertEquals("12 Elm Street", ((TextView) editor.findViewById(ViewIds.address1)).getText().toString());
        // The form is filled from the Address: 12 and Elm Street join into 12 Elm Street, Illinois
        // becomes IL, and the postal code goes to zip.
        assertEquals("IL", ((TextView) editor.findViewById(ViewIds.state)).getText().toString());
        // Only the two pages remain: the location and geocoding notices are closed.
        assertEquals(2, editor.getSupportFragmentManager().getFragments().size());

        addTask(editor, "Lawn Cut");
        addTask(editor, "Trash Out");
        // assertTrue requires the save click to be handled.
        assertTrue(shadowOf(editor).clickMenuItem(0));
        idle();

        assertTrue(editor.isFinishing());
        try (Cursor wo = app.getContentResolver().query(WorkOrderProvider.contentUri, null,
                "workOrderNumber=?", new String[]{"WO-9001"}, null)) {
            assertTrue(wo.moveToFirst());
            // A new order is stored as type local with status assigned, along with the typed city
            // and the fix's latitude.
            assertEquals("local", wo.getString(wo.getColumnIndexOrThrow("type")));
            assertEquals("assigned", wo.getString(wo.getColumnIndexOrThrow("status")));
            assertEquals("Springfield", wo.getString(wo.getColumnIndexOrThrow("city")));
            assertEquals(39.78, wo.getDouble(wo.getColumnIndexOrThrow("gpsLatitude")), 1e-6);
            String workOrderId = wo.getString(wo.getColumnIndexOrThrow("workOrderId"));
            // Both tasks are stored as services keyed by the order's workOrderId.
            assertEquals(2, count(ServiceProvider.contentUri, "workOrderId=?", workOrderId));
        }
        try (Cursor up = app.getContentResolver().query(UploadsProvider.contentUri, null,
                "fileType=? AND key2=?", new String[]{"workOrder", "WO-9001"}, null)) {
            assertTrue(up.moveToFirst());
            // The save also queues an upload row keyed by the order number, whose parameters hold
            // the order as JSON with the tasks in the order they were added.
            assertEquals("PENDING_UPLOAD", up.getString(up.getColumnIndexOrThrow("uploadStatus")));
            JSONObject order = new JSONObject(up.getString(up.getColumnIndexOrThrow("parameters")));
            assertEquals(2, order.getJSONArray("services").length());
            assertEquals("Trash Out", order.getJSONArray("services").getJSONObject(1).getString("serviceName"));
            assertEquals("assigned", order.getString("status"));
        }

        // The upload job the list scheduled runs as JobScheduler would, against the stand-in server.
        assertFalse(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        // Runs the scheduled job so the queued row is sent to upload.html.
        SignInSteps.runUploadJob();
        try (Cursor up = app.getContentResolver().query(UploadsProvider.contentUri, null,
                "fileType=? AND key2=?", new String[]{"workOrder", "WO-9001"}, null)) {
            assertTrue(up.moveToFirst());
            // errorMsg is the assertion message, so a failed upload reports its reason.
            assertEquals(up.getString(up.getColumnIndexOrThrow("errorMsg")),
                    "UPLOAD_COMPLETE", up.getString(up.getColumnIndexOrThrow("uploadStatus")));
        }
        // The first upload.html call carried the order's status inside its parameters.
        assertEquals("assigned", server.get().calls("upload.html").get(0).payload
                .getAsJsonObject("parameters").get("status").getAsString());
    }

    @Test
    public void newOrderOfAWorkTypeWithAUsedNumberIsRefused() throws Exception {
        SignInSteps.syncWorkOrders(app);
        assertEquals(1, count(WorkOrderProvider.contentUri, "workOrderNumber=?", "WO-5001"));
        // A default work type, as the work-order sync stores one.
        ContentValues type = new ContentValues();
        type.put("workOrderId", "7001");
        type.put("workOrderNumber", "Inspection");
        type.put("type", "workType");
        type.put("typeName", "Inspection");
        type.put("typeDefault", 1);
        // Tagged with the signed-in user's e-mail, like the user's other rows.
        type.put("owningUser", UserInfo.getInstance(app).email);
        app.getContentResolver().insert(WorkOrderProvider.contentUri, type);

        WorkOrderEditorActivity editor = openEditor();
        // The default type is picked and its details fill the blank form.
        waitFor("work type details", () -> "Inspection".equals(
                ((TextView) editor.findViewById(ViewIds.workOrderNumber)).getText().toString()));
        // Overwrites the default type's number with the taken WO-5001.
        saveForm(editor, "WO-5001", "62704");

        // getError returns a CharSequence, so String.valueOf turns it into a String to compare
        // with the resource text.
        assertEquals(app.getString(com.lanralor.mobile.res.StringIds.duplicateWorkOrderNumber),
                String.valueOf(((TextInputLayout) editor.findViewById(ViewIds.workOrderNumberLayout)).getError()));
        assertFalse(editor.isFinishing());
        // Still one row, so the refused order was not written.
        assertEquals(1, count(WorkOrderProvider.contentUri, "workOrderNumber=?", "WO-5001"));
    }

    @Test
    public void addressLookupAsksForSeparatedAddress() throws Exception {
        WorkOrderEditorActivity editor = openEditor();
        type(editor, ViewIds.address1, "77 Harbor Ln");
        type(editor, ViewIds.city, "Peoria");
        type(editor, ViewIds.state, "IL");
        type(editor, ViewIds.zip, "61602");
        GeocoderResults.asked = null;
        editor.findViewById(ViewIds.locateButton).performClick();
        waitFor("address lookup", () -> GeocoderResults.asked != null);
        // The typed fields are joined as street, city, then state and zip separated by a space.
        assertEquals("77 Harbor Ln, Peoria, IL 61602", GeocoderResults.asked);
    }

    @Test
    public void invalidFormIsRefused() throws Exception {
        WorkOrderEditorActivity editor = openEditor();
        // WO 9002 contains a space and 6270 has only four digits; both fields are rejected.
        saveForm(editor, "WO 9002", "6270");

        assertEquals(app.getString(com.lanralor.mobile.res.StringIds.formHasErrors), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(com.lanralor.mobile.res.StringIds.invalidWorkOrderNumber),
                String.valueOf(((TextInputLayout) editor.findViewById(ViewIds.workOrderNumberLayout)).getError()));
        assertEquals(app.getString(com.lanralor.mobile.res.StringIds.invalidZip),
                String.valueOf(((EditText) editor.findViewById(ViewIds.zip)).getError()));
        assertFalse(editor.isFinishing());
        // The LIKE pattern counts any stored form of the number, with or without the space.
        assertEquals(0, count(WorkOrderProvider.contentUri, "workOrderNumber LIKE ?", "WO%9002"));
    }

    @Test
    public void customerIsPickedFromServerList() throws Exception {
        WorkOrderEditorActivity editor = openEditor();
        Button customers = editor.findViewById(ViewIds.customersButton);
        customers.performClick();

        ShadowActivity shadow = shadowOf(editor);
        // A one-element array lets the lambda, which may only capture an effectively final
        // variable, hand the found intent out.
        ShadowActivity.IntentForResult[] picked = new ShadowActivity.IntentForResult[1];
        waitFor("customer picker", () -> {
            // Each poll takes the next started-for-result intent off the queue, and only one for
            // CustomerListActivity is kept.
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent().getClassName().equals(CustomerListActivity.class.getName()))
                picked[0] = next;
            return picked[0] != null;
        });
        ShadowActivity.IntentForResult started = picked[0];
        assertFalse(server.get().calls("/api2/customers").isEmpty());

        CustomerListActivity picker = Robolectric.buildActivity(CustomerListActivity.class, started.intent).setup().get();
        ListView list = picker.findViewById(ViewIds.customerListView);
        idle();
        assertEquals(2, list.getAdapter().getCount());
        int pos = -1;
        // The row is found by company name rather than by position; pos stays -1 if neither row
        // matches.
        for (int i = 0; i < 2; i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            if ("Oak Avenue Trust".equals(row.getString(row.getColumnIndexOrThrow("companyName")))) pos = i;
        }
        shadowOf(list).performItemClick(pos);
        assertTrue(picker.isFinishing());

        // Hands the picker's result code and intent back to the editor, as the platform does when
        // the picker finishes.
        shadow.receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals("Oak Avenue Trust", ((TextView) editor.findViewById(ViewIds.customerName)).getText().toString());
        assertEquals("40 Oak Avenue", ((TextView) editor.findViewById(ViewIds.address1)).getText().toString());
        // The picked customer's name, address and zip fill the form.
        assertEquals("62704", ((TextView) editor.findViewById(ViewIds.zip)).getText().toString());
        // The customers button is enabled once the pick is done.
        assertTrue(customers.isEnabled());
    }
}
