/*
 * Hosts a LineListFragment for one work order and shows the total of its lines. onCreate copies
 * WO_ID, WO_ENTITY and WO_NUMBER from the launching intent into the fragment's arguments. It adds
 * a new fragment only when the container is empty, and otherwise hands the arguments to the
 * fragment restored after recreation. The sync button asks that fragment to generateBid. The add
 * button reads the work order row by number and opens LineActivity only when the stored
 * workOrderId matches the intent's. The total label is refreshed from the fragment in onResume and
 * through onTotalChanged, and public setters expose the buttons' visibility and enabled state.
 */
package com.lanralor.mobile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.fragment.LineListFragment;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;

/**
 * Lists the lines of a work order and shows their total.
 * @see LineListFragment
 */


public class LineListActivity extends AppCompatActivity implements TotalListener{

	private FragmentManager fragmentManager;
	private FloatingActionButton addLineButton;
	private TextView syncButton;
	private TextView totalView;
	/**
	 * Taken from canEditAllLines, and passed to calculateTotal in onResume.
	 */
	private boolean canViewPrices;
	private String workOrderNumber;
	private String workOrderId;
	private Context context;

	/**
	 * Called only when the fragment container holds no fragment yet.
	 */
	protected Fragment createFragment() {
		return new LineListFragment();
	}

	public void setAddLineButtonVisibility(int visibility) {
		addLineButton.setVisibility(visibility);
	}

	public void setSyncButtonEnabled(boolean enabled) {
		syncButton.setEnabled(enabled);
	}

	public void setSyncButtonVisibility(int visibility) {
		syncButton.setVisibility(visibility);
	}

	@Override
	public void onTotalChanged(double total) {
		// String.format uses the default locale, so the decimal separator follows the device; for
		// example 7.5 becomes "Total: $7.50" in an English locale.
		totalView.setText("Total: $" + String.format("%.2f", total));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.lineListActivity);

		context = this;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(ColorIds.statusBarColor)));
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		getWindow().setStatusBarColor(getResources().getColor(ColorIds.statusBarColor));

		// Work order details
		Intent intent = getIntent();
		// workOrderId is compared later with the provider's stored id before a new line may be
		// added.
		workOrderId = intent.getStringExtra("WO_ID");
		workOrderNumber = intent.getStringExtra("WO_NUMBER");
		String workOrderEntity = intent.getStringExtra("WO_ENTITY");
		Bundle arguments = new Bundle();
		arguments.putString("WO_ID", workOrderId);
		arguments.putString("WO_ENTITY", workOrderEntity);
		arguments.putSerializable("WO_NUMBER", workOrderNumber);

		fragmentManager = getSupportFragmentManager();
		
		addLineButton = (FloatingActionButton) findViewById(ViewIds.addLineButton);
		
		totalView = (TextView) findViewById(ViewIds.lineTotal);
		syncButton = (TextView) findViewById(ViewIds.syncButton);
		syncButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The fragment is looked up on each click rather than kept in a field, so the
				// instance the FragmentManager restored after recreation is the one that receives
				// generateBid.
				LineListFragment fragment = (LineListFragment) fragmentManager.findFragmentById(ViewIds.fragmentContainer);
				if (fragment != null) {				
					fragment.generateBid();
				}
			}
		});
		
		UserInfo session = UserInfo.getInstance(getApplicationContext());
		canViewPrices = session.canEditAllLines();

		// INVISIBLE keeps the button's layout space; the click listener below is still attached.
		if (!session.canEditLines()) {
			addLineButton.setVisibility(View.INVISIBLE);
		}
		
		addLineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				ContentResolver workOrderResolver = getApplicationContext().getContentResolver();
				String[] projection = { 
						"state", 
						"clientCode",
						"reference",
						"workOrderId"
				};
				
				String[] selection_args = {workOrderNumber};
				// Only the first row matching the work order number is read. Columns come back in
				// projection order, so indexes 0 to 3 are state, clientCode, reference and
				// workOrderId.
				Cursor cursor = workOrderResolver.query(WorkOrderProvider.contentUri, 
						projection, "workOrderNumber=?", selection_args, null);
				
				String workorder_state = null;
				String client_code = null;
				String workorder_ref = null;
				String temp_id = null;
				
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						workorder_state = cursor.getString(0);
						client_code = cursor.getString(1);
						workorder_ref = cursor.getString(2);
						temp_id = cursor.getString(3);
					}
					cursor.close();
				}
				
				
				
				//pass along state, clientCode, and reference to line activity when the user tries to create a new line
				if (temp_id != null && temp_id.equals(workOrderId)) {
					Intent intent = LineActivity.createIntent(getApplicationContext(), -1, workOrderNumber, workOrderId, workorder_state, client_code, workorder_ref);
					startActivity(intent);
				} else {
					Toast.makeText(context, "Work Order ID hasn't been set. Please make sure work order has been synced before adding lines.",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// After a configuration change the FragmentManager has already restored the fragment, so
		// adding another would stack a second list in the container.
		Fragment fragment = fragmentManager.findFragmentById(ViewIds.fragmentContainer);
		if (fragment == null) {
			fragment = createFragment();
			fragment.setArguments(arguments);
			fragmentManager.beginTransaction().add(ViewIds.fragmentContainer, fragment).commit();
		} else {
			fragment.setArguments(arguments);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	//Methods for Handling Line Total
	@Override
	protected void onResume() {
		super.onResume();

		// The total is recomputed on every resume, so line changes made in LineActivity show when
		// the user returns; null is passed as the first argument and canViewPrices as the second.
		LineListFragment fragment = (LineListFragment) fragmentManager.findFragmentById(ViewIds.fragmentContainer);
		if (fragment != null) {
			double lineTotal = fragment.calculateTotal(null, canViewPrices);
			totalView.setText("Total: $" + String.format("%.2f", lineTotal));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
