package com.lanralor.customer.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.lanralor.customer.model.LineProvider;
import com.lanralor.customer.model.MeetingProvider;
import com.lanralor.customer.model.NoteProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.SignInSteps;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.view.WorkOrderAdapter;
import com.lanralor.mobile.view.WorkOrderSummary;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.workorders.sync.GetWorkOrdersTask;
import app.workorders.sync.WorkOrderListener;

import static com.lanralor.mobile.SignInSteps.count;
import static com.lanralor.mobile.SignInSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: the work-order list refreshes from the stand-in server, groups the work orders by status,
 * and the Hide Completed toggle and the search narrow it; a work-order link opens the list and loads
 * the work order it names.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderListTest {
    /**
     * Each test gets the server through this rule; its recorded calls are read back with
     * server.get().calls(...).
     */
    @Rule
    public final SignInSteps.Server server = new SignInSteps.Server();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts already signed in.
        SignInSteps.validateWithWebApi(ApplicationProvider.getApplicationContext());
    }

    @Test
    public void refreshGroupsByStatusAndFilters() throws Exception {
        WorkOrderActivity list = Robolectric.buildActivity(WorkOrderActivity.class).setup().get();
        WorkOrderAdapter adapter = (WorkOrderAdapter) ((RecyclerView) list.findViewById(ViewIds.workOrderList)).getAdapter();

        // Menu items are found by numeric id, named in the trailing comments. The server's data
        // gives one Assigned and one Complete work order.
        shadowOf(list).clickMenuItem(3); // Refresh
        waitFor("two groups", () -> groups(adapter).size() == 2);
        assertEquals("[Assigned 1, Complete 1]", groups(adapter).toString());

        // The same item toggles, so a second click brings the completed group back.
        shadowOf(list).clickMenuItem(8); // Hide Completed
        waitFor("open group only", () -> groups(adapter).size() == 1);
        assertEquals("[Assigned 1]", groups(adapter).toString());

        shadowOf(list).clickMenuItem(8); // Show Completed again, then search
        waitFor("both groups again", () -> groups(adapter).size() == 2);
        // Item 1 is the search action. After "oak" is typed, only the completed work order
        // remains, so the expected groups become [Complete 1].
        MenuItem search = shadowOf(list).getOptionsMenu().findItem(1);
        search.expandActionView();
        ((EditText) search.getActionView().findViewById(ViewIds.searchText)).setText("oak");
        waitFor("search result", () -> groups(adapter).size() == 1);
        assertEquals("[Complete 1]", groups(adapter).toString());
    }

    @Test
    public void listedWorkOrdersOfferLoadAndDeleteAll() throws Exception {
        WorkOrderActivity list = Robolectric.buildActivity(WorkOrderActivity.class).setup().get();
        WorkOrderAdapter adapter = (WorkOrderAdapter) ((RecyclerView) list.findViewById(ViewIds.workOrderList)).getAdapter();
        shadowOf(list).clickMenuItem(3); // Refresh
        waitFor("two groups", () -> groups(adapter).size() == 2);
        Menu menu = shadowOf(list).getOptionsMenu();
        // Load must exist and Delete All must be visible once the list holds work orders.
        assertNotNull(menu.findItem(6)); // Load
        assertTrue(menu.findItem(7).isVisible());

        shadowOf(list).clickMenuItem(7); // Delete All, confirmed
        // Idling lets the confirmation dialog appear before the latest dialog is read.
        SignInSteps.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("empty list", () -> groups(adapter).isEmpty());
        // The provider's table must be empty too, not just the adapter.
        assertEquals(0, count(WorkOrderProvider.contentUri, null));
    }

    @Test
    public void loadLinkOpensListAndLoadsTheWorkOrder() throws Exception {
        // A browsable VIEW intent for the link: resolving to exactly one activity checks the
        // manifest's intent filter, and the query part carries the work-order number.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lanralor://app/load?WO-5002"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> found = ApplicationProvider.getApplicationContext().getPackageManager()
                .queryIntentActivities(link, 0);
        assertEquals(1, found.size());
        assertEquals(WorkOrderActivity.class.getName(), found.get(0).activityInfo.name);

        WorkOrderActivity list = Robolectric.buildActivity(WorkOrderActivity.class, link).setup().get();
        WorkOrderAdapter adapter = (WorkOrderAdapter) ((RecyclerView) list.findViewById(ViewIds.workOrderList)).getAdapter();
        waitFor("loaded work order", () -> groups(adapter).size() == 1);
        assertEquals("[Complete 1]", groups(adapter).toString());
        // The first getMobileWorkOrders.html call must name only WO-5002 in workOrderArray,
        // showing that the link loads that work order rather than refreshing everything.
        assertEquals("[\"WO-5002\"]", server.get().calls("getMobileWorkOrders.html").get(0).payload.get("workOrderArray").toString());
    }

    @Test
    public void loadByNumberKeepsTheOtherWorkOrdersData() throws Exception {
        // A full sync first stores WO-5001's meeting, note and line, so the later counts show
        // whether the load removed them.
        SignInSteps.syncWorkOrders(ApplicationProvider.getApplicationContext());
        // the load a work-order link makes: WO-5002 (no meeting) by its number
        GetWorkOrdersTask load = new GetWorkOrdersTask(ApplicationProvider.getApplicationContext(), new WorkOrderListener() {
            @Override public void onWorkOrder(WorkOrder workOrder) { }
            @Override public void onRangeUpdate(Integer range, Integer totalCount) { }
        }, UserInfo.getInstance(ApplicationProvider.getApplicationContext()), null, Collections.singletonList("WO-5002"));
        // get() blocks until the task finishes, and a null result is expected; idle() then runs
        // any work the task posted to the main thread.
        load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) null);
        assertNull(load.get());
        SignInSteps.idle();

        // WO-5001's meeting, note and line stay
        assertEquals(1, count(MeetingProvider.contentUri, "meetingId=301"));
        assertEquals(1, count(NoteProvider.contentUri, "uuid='note-4101'"));
        assertEquals(1, count(LineProvider.contentUri, "uuid='line-6101'"));
    }

    /**
     * SparseArray entries are read by index, in key order; a null array gives an empty list. With
     * two groups the result prints as "[Assigned 1, Complete 1]".
     */
    private static List<String> groups(WorkOrderAdapter adapter) {
        List<String> out = new ArrayList<>();
        SparseArray<WorkOrderSummary> g = adapter.getWorkOrders();
        for (int i = 0; g != null && i < g.size(); i++) out.add(g.valueAt(i).name + " " + g.valueAt(i).count);
        return out;
    }
}
