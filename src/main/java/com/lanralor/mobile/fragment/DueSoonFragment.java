/*
 * Shows at most five of the current user's work orders that have a due date, soonest first, in a
 * horizontal list, with an empty-state text when none match. onCreateView wires the views, reads
 * the certified range and calls refresh. refresh re-runs the query each time, then creates the
 * adapter or hands the existing one the new list. A button opens WorkOrderActivity with a filter
 * extra. refresh depends on the views set up in onCreateView.
 */
package com.lanralor.mobile.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.lanralor.mobile.R;
import com.lanralor.mobile.service.CertifiedLocationManager;

import java.util.ArrayList;
import java.util.List;

public class DueSoonFragment extends Fragment {
	private float certRange;
	private RecyclerView recyclerView;
	private WorkOrderAdapter adapter;
	private List<WorkOrder> workOrders;
	private Button viewAllButton;
	private TextView emptyView;
	
	public DueSoonFragment() {
		super();
	}
	
	private void loadWorkOrders(Context context) {
		// Arguments bind to the placeholders in order: the user's email for owningUser, the second
		// string for the type comparison, and the remaining six for the status exclusion list.
		String[] selectionArgs = { 
				UserInfo.getInstance(context).email,
				"workType",
				"Ad Hoc",
				"complete",
				"closed",
				"submitted",
				"invoiced",
				"rejected"
		};
		Cursor cursor = context.getContentResolver().query(
				WorkOrderProvider.contentUri,
				null,
				"owningUser =? AND COALESCE(type,'')!=? AND status NOT IN(?,?,?,?,?,?) AND dueDate IS NOT NULL", 
				selectionArgs, 
				"dueDate ASC LIMIT 5");
		if (cursor != null) {
			workOrders = new ArrayList<WorkOrder>(cursor.getCount());
			while (cursor.moveToNext()) {
				WorkOrder workOrder = WorkOrderProvider.cursorToWorkOrder(cursor);
				// Rows that cursorToWorkOrder returns as null are skipped.
				if (workOrder != null) {
					workOrders.add(workOrder);
				}
			}
			cursor.close();
		}
	}
	
	public void refresh(Context context) {
		this.loadWorkOrders(context);
		
		if (workOrders.isEmpty()) {
			recyclerView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
		
		// The adapter is created once per view. Later refreshes hand it the new list.
		if (adapter == null || recyclerView.getAdapter() == null) {
			// The certified range read when the view was created is fixed into the adapter here.
			adapter = new WorkOrderAdapter(workOrders, certRange);
			recyclerView.setAdapter(adapter);
		} else {
			adapter.setWorkOrders(workOrders);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_due_soon, container, false);
		final Context context = view.getContext();
		
		// Read once per view creation; later refreshes reuse this value.
		certRange = CertifiedLocationManager.getInstance(context).getRangeMeters();
		
		recyclerView = (RecyclerView) view.findViewById(R.id.due_soon_list);
		recyclerView.setHasFixedSize(true);
		// Horizontal, in normal (not reversed) order.
		LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);
		
		emptyView = (TextView) view.findViewById(R.id.due_soon_empty);
		
		viewAllButton = (Button) view.findViewById(R.id.due_soon_view_all);
		viewAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, WorkOrderActivity.class);
				
				intent.putExtra("FILTER_TYPE", 2);
				DueSoonFragment.this.startActivity(intent);
			}
		});
		// Fills the list immediately so the fragment shows data without waiting for an outside
		// refresh call.
		this.refresh(view.getContext());
		return view;
	}
}
