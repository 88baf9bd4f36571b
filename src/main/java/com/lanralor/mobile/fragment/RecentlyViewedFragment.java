/*
 * Shows a horizontal strip of up to five work orders that the current user viewed most recently
 * and that pass the type and status filters, with a text for when there are none. There is also a
 * button that opens the work order list with FILTER_TYPE 1. onCreateView reads the certified
 * location range, sets up the views and then calls refresh. refresh reloads the list through
 * loadWorkOrders and switches which view is visible. Later refresh calls depend on onCreateView
 * having run.
 */
package com.lanralor.mobile.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.customer.view.WorkOrderActivity;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.CertifiedLocationManager;

import java.util.ArrayList;
import java.util.List;

public class RecentlyViewedFragment extends Fragment {

    private RecyclerView recyclerView;
    private Button viewAllButton;
    private TextView emptyView;
    private List<WorkOrder> workOrders;
    private WorkOrderAdapter adapter;
    /**
     * Range in meters from CertifiedLocationManager, read in onCreateView before the first
     * refresh.
     */
    private float certRange;

    private void loadWorkOrders(Context context) {
        ContentResolver cr = context.getContentResolver();
        // The arguments bind by position: the email to owningUser, the second string to type, the
        // next five to the status list, and "0" to lastViewDate.
        String[] args = new String[] {UserInfo.getInstance(context).email,
            "workType", "Ad Hoc",
                "closed",
                "submitted",
                "invoiced",
                "rejected", "0"};
        // COALESCE turns a null type into an empty string; without it, a null type would fail the
        // != test and drop the row.
        String selection = "owningUser =? AND COALESCE(type,'')!=? AND status NOT IN(?,?,?,?,?) AND lastViewDate !=?";
        // LIMIT is added to the sort order to cap the query at five rows, most recently viewed
        // first.
        String sortOrder = "lastViewDate DESC LIMIT 5";
        Cursor cursor = cr.query(WorkOrderProvider.contentUri, null, selection, args, sortOrder);

        // A null cursor leaves workOrders as it was, and rows that cursorToWorkOrder returns as
        // null are skipped.
        if(cursor != null) {
            workOrders = new ArrayList(cursor.getCount());
            while(cursor.moveToNext()) {
                WorkOrder workOrder = WorkOrderProvider.cursorToWorkOrder(cursor);
                if(workOrder != null) {
                    workOrders.add(workOrder);
                }
            }
            cursor.close();
        }
    }

    /**
     * Can be called again after onCreateView to reload the list.
     */
    public void refresh(Context context) {
        loadWorkOrders(context);

        if(workOrders.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        // The adapter is built once, with certRange fixed at that time. Later refreshes only
        // swap the list.
        if(adapter == null) {
            adapter = new WorkOrderAdapter(workOrders, certRange);
            recyclerView.setAdapter(adapter);
        } else {
            // Reattaches the adapter if the recycler holds a different one.
            if (recyclerView.getAdapter() != adapter) {
                recyclerView.setAdapter(adapter);
            }
            adapter.setWorkOrders(workOrders);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.recentlyViewed, container, false);
        final Context context = v.getContext();
        CertifiedLocationManager locationManager = CertifiedLocationManager.getInstance(context);
        // Must be read before refresh below, because the first refresh builds the adapter with
        // this value.
        certRange = locationManager.getRangeMeters();
        recyclerView = v.findViewById(ViewIds.recentlyViewedList);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(v.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        emptyView = v.findViewById(ViewIds.noRecentlyViewedText);
        viewAllButton = v.findViewById(ViewIds.viewAllWorkOrdersButton);
        viewAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, WorkOrderActivity.class);
                i.putExtra("FILTER_TYPE", 1);
                startActivity(i);
            }
        });
        refresh(v.getContext());
        return v;
    }
}
