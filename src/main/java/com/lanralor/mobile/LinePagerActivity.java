/*
 * Pages through a work order's lines with one LineDetailFragment per line, opening on the line
 * whose id came in the intent. createIntent packs the line id, work order number, work order id
 * and entity that onCreate reads back. onCreate obtains the LineStore for that work order, keeps
 * its line list, and builds a FragmentStatePagerAdapter whose page count and page contents both
 * come from that list.
 */
package com.lanralor.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanralor.customer.model.Line;
import com.lanralor.mobile.fragment.LineDetailFragment;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;

import java.util.List;

/**
 * The Activity allows the user to swipe between different line items and check
 * out details
 */
public class LinePagerActivity extends AppCompatActivity {
	/**
	 * Shared by the adapter and the page listener. It is assigned after the adapter is built but
	 * before setAdapter, which is when the pager first asks for the count.
	 */
	private List<Line> lines;

	public static Intent createIntent(Context packageContext, long lineId, String workOrderNumber, String workOrderId, String entity) {
		Intent intent = new Intent(packageContext, LinePagerActivity.class);
		intent.putExtra("id", lineId);
		intent.putExtra("workOrderNumber", workOrderNumber);
		intent.putExtra("workOrderId", workOrderId);
		intent.putExtra("entity", entity);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Loaded for this work order when the process has not loaded it yet, and before
		// super.onCreate, which recreates saved line pages that read the store.
		LineStore store = LineStore.getInstance(this, getIntent().getStringExtra("workOrderId"), getIntent().getStringExtra("entity"));
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.linePagerActivity);
		getWindow().setStatusBarColor(getResources().getColor(ColorIds.statusBarColor));

		// Line details
		long lineId = getIntent().getLongExtra("id", -1);
		final String workOrderNumber = getIntent().getStringExtra("workOrderNumber");

		ViewPager viewPager = findViewById(ViewIds.viewPager);

		FragmentManager fragmentManager = getSupportFragmentManager();

		FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(
				fragmentManager) {
			@Override
			public int getCount() {
				return lines.size();
			}

			@Override
			public Fragment getItem(int position) {
				Line line = lines.get(position);
				// Each page receives only the line id and work order number, and the fragment
				// looks up the rest itself.
				return LineDetailFragment.newInstance(line.getId(), workOrderNumber);
			}
		};

		lines = store.getLines();

		viewPager.setAdapter(adapter);

		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				@SuppressWarnings("unused")
				Line line = lines.get(pos);
			}
		});

		// Both the page order and this starting index come from the same store, so the index
		// selects the page of the requested line.
		viewPager.setCurrentItem(store.indexOfLine(lineId));
	}


}
