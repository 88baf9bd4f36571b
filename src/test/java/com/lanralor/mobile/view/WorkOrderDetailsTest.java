package com.lanralor.mobile.view;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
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

import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.workorders.sync.GetWorkOrdersTask;
import app.workorders.sync.ValidateTask;
import app.workorders.sync.WorkOrderListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 7 and 8: the details screen of a work order that was synced from the stand-in server
 * (sign-in with ValidateTask, sync with GetWorkOrdersTask, as the app does), its street view and
 * property photo pages, Mark Complete, the effective config screen opened from it, and the
 * full-screen map's location status.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderDetailsTest {
    private StandInServer server;
    private Application app;

    @Before
    public void signInAndSync() throws Exception {
        server = StandInServer.start(8765);
        app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ValidateTask validate = new ValidateTask(app, (user, msg) -> { });
        validate.execute("tech@example.com", "fieldwork1");
        validate.get();
        idle();
        assertTrue(UserInfo.getInstance(app).isValidated());
        GetWorkOrdersTask sync = new GetWorkOrdersTask(app, new WorkOrderListener() {
            @Override public void onWorkOrder(WorkOrder workOrder) { }
            @Override public void onRangeUpdate(Integer range, Integer totalCount) { }
        }, UserInfo.getInstance(app), null, null);
        sync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) null);
        sync.get();
        idle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WorkOrderDetailsActivity openDetails(String number) {
        Intent intent = new Intent(app, WorkOrderDetailsActivity.class)
                .putExtra("WO_NUMBER", number).putExtra("WO_CERT_RANGE", 150f);
        ActivityController<WorkOrderDetailsActivity> controller =
                Robolectric.buildActivity(WorkOrderDetailsActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsOfSyncedWorkOrderShowItsFields() {
        WorkOrderDetailsActivity details = openDetails("WO-5001");
        assertEquals("WO-5001", text(details, ViewIds.wo_number));
        assertTrue(text(details, ViewIds.wo_address).contains("12 Main Street"));
        assertEquals("Info: Roof inspection", text(details, ViewIds.wo_info));
        assertTrue(text(details, ViewIds.wo_status).startsWith("Assigned"));
        assertTrue(text(details, ViewIds.text_due_date).startsWith("Due Date: "));
        assertEquals("Springfield Holdings", text(details, ViewIds.text_customer));

        List<String> services = new ArrayList<>();
        ViewGroup buttons = details.findViewById(ViewIds.scroll_wrap);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            services.add(((Button) buttons.getChildAt(i)).getText().toString());
        }
        assertTrue(services.toString(), services.contains("Exterior photos"));

        // The pager's street view and property photo pages show the server's images.
        ((ViewPager) details.findViewById(ViewIds.pager)).setCurrentItem(2, false);
        ImageView street = null, photo = null;
        for (int i = 0; i < 100 && (street == null || street.getDrawable() == null || photo == null || photo.getDrawable() == null); i++) {
            idle();
            street = details.findViewById(com.lanralor.mobile.R.id.street_view_image);
            photo = details.findViewById(ViewIds.propertyPhoto);
            try { Thread.sleep(50); } catch (InterruptedException e) { }
        }
        assertNotNull(street.getDrawable());
        assertNotNull(photo.getDrawable());
        assertEquals("-89.6440", server.calls("/api2/streetView").get(0).queryParam("longitude"));
        assertEquals(1, server.calls("/api2/properties/7001/photo").size());

        // The details list opens the text screen with the work order's instructions.
        ListView list = details.findViewById(ViewIds.wo_details);
        int row = -1;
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
        WorkOrderDetailsActivity details = openDetails("WO-5001");
        details.findViewById(ViewIds.btn_mark_complete).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        int completionRows = 0;
        for (int i = 0; i < 100 && completionRows == 0; i++) {
            Thread.sleep(50);
            idle();
            Cursor c = app.getContentResolver().query(UploadsProvider.contentUri, new String[]{"uploadStatus"},
                    "fileType=? AND key1=? AND evidenceType=?", new String[]{"completion", "5001", "Mark Complete"}, null);
            completionRows = c.getCount();
            c.close();
        }
        assertEquals(1, completionRows);
        assertEquals("complete", WorkOrderProvider.findWorkOrderByNumber("WO-5001", app).fieldStatus);
    }

    /** Job 8: the full-screen map with the extras the details screen gives it, and a GPS fix. */
    @Test
    public void fullMapShowsLocationStatus() {
        Intent intent = new Intent(app, WorkOrderMapActivity.class).putExtra("ADDRESS", "12 Main Street")
                .putExtra("WO_GPS_LAT", 39.7990d).putExtra("WO_GPS_LNG", -89.6440d).putExtra("WO_CERT_RANGE", 150f);
        WorkOrderMapActivity map = Robolectric.buildActivity(WorkOrderMapActivity.class, intent).setup().get();
        idle();
        View table = map.findViewById(ViewIds.locationInfoTable);
        map.findViewById(ViewIds.infoToggleButton).performClick();
        assertEquals(View.VISIBLE, table.getVisibility());
        assertEquals("Property & Current Location", text(map, ViewIds.location_message));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.7990);
        fix.setLongitude(-89.6450);
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis());
        // The fix reaches the app's location listener as the platform delivers it.
        CertifiedLocationManager.getInstance(app).onLocationChanged(fix);
        idle();
        assertEquals("281.0 ft", text(map, ViewIds.location_distance));
        assertEquals("32.8 ft", text(map, ViewIds.location_accuracy));
        assertEquals("On", text(map, ViewIds.location_gps_status));
    }

    @Test
    public void effectiveConfigListsOptionsWithSources() {
        WorkOrderDetailsActivity details = openDetails("WO-5001");
        View show = details.findViewById(ViewIds.lbl_show_instructions);
        assertEquals(View.VISIBLE, show.getVisibility());
        show.performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(ConfigInfoActivity.class.getName(), next.getComponent().getClassName());

        ConfigInfoActivity config = Robolectric.buildActivity(ConfigInfoActivity.class, next).setup().get();
        ExpandableListView list = null;
        for (int i = 0; i < 100; i++) {
            idle();
            list = config.findViewById(com.lanralor.mobile.R.id.config_info_list);
            if (list.getExpandableListAdapter() != null) break;
            try { Thread.sleep(50); } catch (InterruptedException e) { }
        }
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertNotNull(adapter);
        assertEquals(2, adapter.getGroupCount());
        Map<String, String> options = new java.util.HashMap<>();
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            @SuppressWarnings("unchecked")
            Map<String, String> child = (Map<String, String>) adapter.getChild(0, i);
            options.put(child.get("option"), child.get("details"));
        }
        assertEquals("1280x960 (Work Order)", options.get("Photo Size"));
        assertEquals("acme-badges (User)", options.get("Check In Provider"));
        assertEquals("Not Set", options.get("Acceptance Required"));
    }
}
