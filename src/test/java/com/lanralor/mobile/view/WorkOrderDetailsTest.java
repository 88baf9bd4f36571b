/*
 * Robolectric tests of the work order details screen and the screens it opens, run after the same
 * sign-in and sync as the app performs. Fine location permission is granted first, then storage is
 * mounted and WO-5001 is synced. Small static helpers read an image's drawable, a text view's text
 * and the config screen's list adapter. These helpers return null while a view is not ready, so
 * they can be polled inside idleUntil. The tests check the rows the screens write through the
 * uploads and work order providers, and the requests the test server recorded.
 */
package com.lanralor.mobile.view;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.SignInSteps;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.CertifiedLocationManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.lanralor.mobile.SignInSteps.count;
import static com.lanralor.mobile.SignInSteps.idle;
import static com.lanralor.mobile.SignInSteps.idleUntil;
import static com.lanralor.mobile.SignInSteps.openWorkOrderDetails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 7 and 8: the details screen of a work order that was synced from the stand-in server
 * (sign-in with ValidateTask, sync with GetWorkOrdersTask, as the app does), its street view and
 * property photo pages, Mark Complete, acceptance kept through a Refresh, the effective config
 * screen opened from it, and the full-screen map's location status.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderDetailsTest {
    @Rule
    public final SignInSteps.Server server = new SignInSteps.Server();
    private Application app;

    @Before
    public void signInAndSync() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // Granted before any activity starts, so the location code in the map test can register
        // for updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SignInSteps.mountExternalStorage();
        SignInSteps.validateAndSync(app);
    }

    /** The picture an image view of the screen shows, or null while it has none. */
    private static android.graphics.drawable.Drawable drawable(android.app.Activity a, int id) {
        // findViewById returns null while the pager page holding the view is not created, so this
        // returns null and idleUntil keeps polling.
        ImageView image = a.findViewById(id);
        return image == null ? null : image.getDrawable();
    }

    private static ExpandableListAdapter configAdapter(ConfigInfoActivity config) {
        // The adapter stays null until the config screen has loaded its options, so the test polls
        // it.
        return ((ExpandableListView) config.findViewById(com.lanralor.mobile.R.id.config_info_list)).getExpandableListAdapter();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsOfSyncedWorkOrderShowItsFields() throws Exception {
        WorkOrderDetailsActivity details = openWorkOrderDetails(app, "WO-5001");
        assertEquals("WO-5001", text(details, ViewIds.wo_number));
        assertTrue(text(details, ViewIds.wo_address).contains("12 Main Street"));
        assertEquals("Info: Roof inspection", text(details, ViewIds.wo_info));
        assertTrue(text(details, ViewIds.wo_status).startsWith("Assigned"));
        assertTrue(text(details, ViewIds.text_due_date).startsWith("Due Date: "));
        assertEquals("Springfield Holdings", text(details, ViewIds.text_customer));

        List<String> services = new ArrayList<>();
        // Every child of scroll_wrap is a service button; the list of labels is the failure
        // message if "Exterior photos" is missing.
        ViewGroup buttons = details.findViewById(ViewIds.scroll_wrap);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            services.add(((Button) buttons.getChildAt(i)).getText().toString());
        }
        assertTrue(services.toString(), services.contains("Exterior photos"));

        // The pager's street view and property photo pages show the server's images.
        ((ViewPager) details.findViewById(ViewIds.pager)).setCurrentItem(2, false);
        idleUntil(() -> drawable(details, com.lanralor.mobile.R.id.street_view_image) != null
                && drawable(details, ViewIds.propertyPhoto) != null);
        assertNotNull(drawable(details, com.lanralor.mobile.R.id.street_view_image));
        assertNotNull(drawable(details, ViewIds.propertyPhoto));
        // The street view request carries the property's longitude as text, and the property photo
        // is fetched exactly once.
        assertEquals("-89.6440", server.get().calls("/api2/streetView").get(0).queryParam("longitude"));
        assertEquals(1, server.get().calls("/api2/properties/7001/photo").size());

        // The details list opens the text screen with the work order's instructions.
        ListView list = details.findViewById(ViewIds.wo_details);
        int row = -1;
        // The last row whose item is "Instructions" is used; row stays -1 if there is none.
        for (int i = 0; i < list.getCount(); i++) {
            if ("Instructions".equals(list.getItemAtPosition(i))) row = i;
        }
        list.performItemClick(null, row, row);
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(WorkOrderDetailsDisplay.class.getName(), next.getComponent().getClassName());
        assertEquals("Photograph all four elevations.", next.getStringExtra("workOrderDetail"));
        WorkOrderDetailsDisplay display = Robolectric.buildActivity(WorkOrderDetailsDisplay.class, next).setup().get();
        assertEquals("Instructions", display.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void markCompleteWritesCompletionRowAndStatus() throws Exception {
        WorkOrderDetailsActivity details = openWorkOrderDetails(app, "WO-5001");
        // Mark Complete asks first; only the positive button writes the completion row.
        details.findViewById(ViewIds.btn_mark_complete).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits for the background write, then checks that exactly one row was written, not one
        // per click or retry.
        idleUntil(() -> completionRows() > 0);
        assertEquals(1, completionRows());
        assertEquals("complete", WorkOrderProvider.findWorkOrderByNumber("WO-5001", app).fieldStatus);
    }

    /** Opening and accepting an order send completion uploads; after a Refresh it is accepted, not complete. */
    @Test
    public void acceptedOrderStaysAcceptedAfterRefresh() throws Exception {
        // The order's "acceptance required" option, as the server's options carry it.
        ContentValues options = new ContentValues();
        // Writes the option straight into the stored work order, so the details screen opened next
        // requires acceptance.
        options.put("options", "{\"acceptance_required\":true}");
        app.getContentResolver().update(WorkOrderProvider.contentUri, options, "workOrderNumber=?", new String[]{"WO-5001"});
        WorkOrderDetailsActivity details = openWorkOrderDetails(app, "WO-5001");
        ((ViewGroup) details.findViewById(ViewIds.scroll_wrap)).getChildAt(0).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The upload job sends the two queued uploads, one for opening the order and one for
        // accepting it.
        SignInSteps.runUploadJob();
        assertEquals(2, server.get().calls("upload.html").size());
        // After a fresh sync the server status stays "assigned", while the local fieldStatus keeps
        // "accepted".
        SignInSteps.syncWorkOrders(app);
        WorkOrder wo = WorkOrderProvider.findWorkOrderByNumber("WO-5001", app);
        assertEquals("assigned", wo.status);
        assertEquals("accepted", wo.fieldStatus);
    }

    private int completionRows() {
        // Completion rows for WO-5001 only: fileType "completion", key1 "5001", evidenceType "Mark
        // Complete".
        return count(UploadsProvider.contentUri, "fileType=? AND key1=? AND evidenceType=?", "completion", "5001", "Mark Complete");
    }

    /** Job 8: the full-screen map with the extras the details screen gives it, and a GPS fix. */
    @Test
    public void fullMapShowsLocationStatus() {
        // These are the extras the details screen gives the map: address, property coordinates and
        // a certification range of 150.
        Intent intent = new Intent(app, WorkOrderMapActivity.class).putExtra("ADDRESS", "12 Main Street")
                .putExtra("WO_GPS_LAT", 39.7990d).putExtra("WO_GPS_LNG", -89.6440d).putExtra("WO_CERT_RANGE", 150f);
        WorkOrderMapActivity map = Robolectric.buildActivity(WorkOrderMapActivity.class, intent).setup().get();
        idle();
        View table = map.findViewById(ViewIds.locationInfoTable);
        // The info table is revealed by the toggle button, after which the status message reads as
        // shown before any fix.
        map.findViewById(ViewIds.infoToggleButton).performClick();
        assertEquals(View.VISIBLE, table.getVisibility());
        assertEquals("Property & Current Location", text(map, ViewIds.location_message));

        // The fix is 0.001 degree of longitude west of the property, with 10 m accuracy and a
        // current timestamp.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.7990);
        fix.setLongitude(-89.6450);
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis());
        // The fix reaches the app's location listener as the platform delivers it.
        CertifiedLocationManager.getInstance(app).onLocationChanged(fix);
        idle();
        // 0.001 degree of longitude at latitude 39.799 is about 85.6 m, or 281.0 ft; 10 m accuracy
        // is 32.8 ft.
        assertEquals("281.0 ft", text(map, ViewIds.location_distance));
        assertEquals("32.8 ft", text(map, ViewIds.location_accuracy));
        assertEquals("On", text(map, ViewIds.location_gps_status));
    }

    @Test
    public void effectiveConfigListsOptionsWithSources() throws Exception {
        WorkOrderDetailsActivity details = openWorkOrderDetails(app, "WO-5001");
        View show = details.findViewById(ViewIds.lbl_show_instructions);
        assertEquals(View.VISIBLE, show.getVisibility());
        // The Show Instructions label must be visible before its click can start the config
        // screen.
        show.performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(ConfigInfoActivity.class.getName(), next.getComponent().getClassName());

        ConfigInfoActivity config = Robolectric.buildActivity(ConfigInfoActivity.class, next).setup().get();
        idleUntil(() -> configAdapter(config) != null);
        ExpandableListAdapter adapter = configAdapter(config);
        assertNotNull(adapter);
        // Two groups; only group 0's children are read, each a map with "option" and "details"
        // keys.
        assertEquals(2, adapter.getGroupCount());
        Map<String, String> options = new java.util.HashMap<>();
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            @SuppressWarnings("unchecked")
            Map<String, String> child = (Map<String, String>) adapter.getChild(0, i);
            options.put(child.get("option"), child.get("details"));
        }
        // Each entry shows the value with its source in brackets; an option with no value reads
        // "Not Set".
        assertEquals("1280x960 (Work Order)", options.get("Photo Size"));
        assertEquals("acme-badges (User)", options.get("Check In Provider"));
        assertEquals("Not Set", options.get("Acceptance Required"));
    }
}
