/*
 * Shows the items created by the session's entity, most recently updated first, and lets the user
 * pick one, returning its row id to the calling activity. onCreate queries the item provider into
 * an ItemCursorAdapter and gives that adapter a filter query that re-runs the same query with a
 * name prefix. The SearchView built in onCreateOptionsMenu sends every text change to that filter.
 * Tapping a row sets RESULT_OK with an "_id" extra and finishes. The inner adapter inflates one
 * row layout per item and fills in the name, price and cost, hiding the price unless the session
 * may edit all lines.
 */
package com.lanralor.mobile;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lanralor.customer.model.ItemProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.MenuIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.util.DbLogger;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ItemListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

	private ListView listView;
	private ItemCursorAdapter adapter;
	private MenuItem searchMenuItem;
	private SearchView searchView;
	/**
	 * Read by ItemCursorAdapter.bindView for the price permission, so it must be set before the
	 * list binds its first row.
	 */
	private UserInfo session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.itemListActivity);

		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(ColorIds.statusBarColor)));
		getWindow().setStatusBarColor(getResources().getColor(ColorIds.statusBarColor));

		session = UserInfo.getInstance(getApplicationContext());
		final String entity = session.entity;
		final ContentResolver resolver = getContentResolver();

		// Limits rows to those whose createdBy equals the session entity and orders them by
		// lastUpdateDate descending; the filter query below uses the same selection and order, so
		// searching narrows the list without reordering it.
		Cursor itemCursor = resolver.query(ItemProvider.contentUri, null, "createdBy=?", 
				new String[]{entity}, "lastUpdateDate DESC");
		adapter = new ItemCursorAdapter(this, itemCursor);

		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				DbLogger.logDebug("ItemListActivity", "runQuery constraint:"+constraint);
				// Concatenation turns a typed "ab" into "ab%", which LIKE treats as a prefix
				// match; typed % or _ characters are passed through as wildcards.
				String searchVal = constraint + "%";
				return resolver.query(ItemProvider.contentUri, null, "createdBy=? AND name LIKE ?",
						new String[]{entity, searchVal}, "lastUpdateDate DESC");
			}
		});

		listView = findViewById(ViewIds.itemList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent result = new Intent();
				// CursorAdapter reports the row's _id column as the id, so the caller receives the
				// provider's row id, not the list position.
				result.putExtra("_id", id);
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuIds.itemList, menu);

		SearchManager searchManager = (SearchManager) 
				getSystemService(Context.SEARCH_SERVICE);
		// The menu item with this id must carry a SearchView as its action view, or the cast and
		// the calls below fail.
		searchMenuItem = menu.findItem(ViewIds.search);

		searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		// With submit enabled, pressing submit reaches onQueryTextSubmit, while filtering already
		// happens on every keystroke in onQueryTextChange.
		searchView.setSubmitButtonEnabled(true);
		searchView.setOnQueryTextListener(this);

		return true;
	}


	@Override
	public boolean onQueryTextChange(String newText) {
		if (adapter != null) {
			// The adapter's Filter calls runQuery off the main thread and then swaps the returned
			// cursor into the adapter.
			adapter.getFilter().filter(newText);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves the submit to the SearchView's default handling instead of
		// consuming it here.
		return false;
	}

	public class ItemCursorAdapter extends CursorAdapter {

		public ItemCursorAdapter(Context context, Cursor cursor) {
			super(context, cursor, 0);
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			String itemName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			double itemPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("defaultPrice"));
			double itemCost = cursor.getDouble(cursor.getColumnIndexOrThrow("defaultCost"));

			// The "#.##" pattern with RoundingMode.DOWN truncates to at most two decimals and
			// drops trailing zeros, for example 12.999 gives "12.99" and 5.10 gives "5.1". ENGLISH
			// symbols keep a dot separator whatever the device locale.
			DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
			DecimalFormat format = new DecimalFormat("#.##", symbols);
			format.setRoundingMode(RoundingMode.DOWN);

			final TextView title = (TextView) v.findViewById(ViewIds.itemName);
			title.setText(itemName);
			final TextView price = (TextView) v.findViewById(ViewIds.itemPrice);
			// The price line shows only to sessions that may edit all lines, while the cost line
			// below is always shown.
			if (session.canEditAllLines()) {
				price.setText("Price: $" + format.format(itemPrice));
			} else {
				price.setVisibility(View.GONE);
			}
			final TextView cost = (TextView) v.findViewById(ViewIds.itemCost);
			cost.setText("Cost: $" + format.format(itemCost));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// attachToRoot is false because the ListView adds the returned row itself.
			View view = inflater.inflate(LayoutIds.itemRow, parent, false);

			return view;
		}

	}
}
