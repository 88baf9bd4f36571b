package com.lanralor.customer.view;

import android.content.Context;
import android.util.SparseArray;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.view.WorkOrderAdapter;
import com.lanralor.mobile.view.WorkOrderSummary;
import com.lanralor.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.workorders.sync.WebApiClient;

import static com.lanralor.mobile.HomeSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: the work-order list refreshes from the stand-in server, groups the work orders by status,
 * and the Hide Completed toggle and the search narrow it.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderListTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(8765);
        Context context = ApplicationProvider.getApplicationContext();
        UserInfo user = new WebApiClient(context).validateUser("tech@example.com", "fieldwork1",
                "android-test", "", "", null);
        assertTrue(user.isValidated());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void refreshGroupsByStatusAndFilters() throws Exception {
        WorkOrderActivity list = Robolectric.buildActivity(WorkOrderActivity.class).setup().get();
        WorkOrderAdapter adapter = (WorkOrderAdapter) ((RecyclerView) list.findViewById(ViewIds.workOrderList)).getAdapter();

        shadowOf(list).clickMenuItem(3); // Refresh
        waitFor(() -> groups(adapter).size() == 2);
        assertEquals("[Assigned 1, Complete 1]", groups(adapter).toString());

        shadowOf(list).clickMenuItem(8); // Hide Completed
        waitFor(() -> groups(adapter).size() == 1);
        assertEquals("[Assigned 1]", groups(adapter).toString());

        shadowOf(list).clickMenuItem(8); // Show Completed again, then search
        waitFor(() -> groups(adapter).size() == 2);
        MenuItem search = shadowOf(list).getOptionsMenu().findItem(1);
        search.expandActionView();
        ((EditText) search.getActionView().findViewById(ViewIds.searchText)).setText("oak");
        waitFor(() -> groups(adapter).size() == 1);
        assertEquals("[Complete 1]", groups(adapter).toString());
    }

    private static List<String> groups(WorkOrderAdapter adapter) {
        List<String> out = new ArrayList<>();
        SparseArray<WorkOrderSummary> g = adapter.getWorkOrders();
        for (int i = 0; g != null && i < g.size(); i++) out.add(g.valueAt(i).name + " " + g.valueAt(i).count);
        return out;
    }
}
