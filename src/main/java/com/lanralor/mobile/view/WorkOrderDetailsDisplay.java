/*
 * Shows a work order's details as HTML in a zoomable web view, with the action bar titled from the
 * launching intent. Both the HTML and the title come from intent extras. Without extras, only the
 * layout is shown: nothing is loaded and the action bar is left unstyled. The home button closes
 * the activity.
 */
package com.lanralor.mobile.view;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;

/**
 * Work order details display view class.
 */
public class WorkOrderDetailsDisplay extends androidx.appcompat.app.AppCompatActivity
{

	/**
	 * Sets up the work order details display activity.
	 * @param savedInstanceState The state of the old instance if it exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.workOrderDetailsDisplay);

		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			String workOrderDetails = extras.getString("workOrderDetail");
			WebView webView = (WebView)findViewById(ViewIds.workOrderDetailWebView);
			webView.getSettings().setSupportZoom(true);
			// The extra is rendered as HTML in UTF-8, and no base URL is supplied for resolving
			// relative references.
			webView.loadDataWithBaseURL(null, workOrderDetails, "text/html", "UTF-8", null);

			androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

			if (actionBar != null)
			{
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setTitle(extras.getString("workOrderDetailTitle"));
				// The action bar and the status bar (next line) get the same color resource, so
				// they match.
				actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(ColorIds.actionBarColor)));
				getWindow().setStatusBarColor(getResources().getColor(ColorIds.actionBarColor));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Up navigation just finishes this activity, returning to whatever is beneath it
				// on the back stack.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
