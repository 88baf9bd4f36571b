/*
 * Hosts the upload list screen and asks the upload scheduler to run whenever connectivity returns.
 * A connectivity broadcast receiver is registered in onResume and unregistered in onPause, so it
 * only reacts while the screen is in the foreground. The receiver checks the "wifi_only"
 * preference to decide whether any connection is enough or Wi-Fi must be connected.
 */
package com.lanralor.mobile.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.service.UploadScheduler;

/**
 * User experience for managing uploads.
 */
public class UploadListActivity extends AppCompatActivity {

	private SharedPreferences preferences;
	private ConnectivityManager connectivityManager;
	
	private ConnectivityReceiver receiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Allow for going "home"
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(ColorIds.colorPrimary)));
		
		getWindow().setStatusBarColor(getResources().getColor(ColorIds.colorPrimary));

		setContentView(LayoutIds.activityUploadList);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		// One receiver instance is created here so that onPause unregisters the same object that
		// onResume registered.
		receiver = new ConnectivityReceiver();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		if(keyCode == KeyEvent.KEYCODE_CAMERA) {
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		
		// Returning false leaves items other than home to other handlers.
		return false;
	}
	
	@Override
	public void onPause() {
		UserInfo.cancelTimeout();
		// Matches the registration in onResume; the receiver and the preference and connectivity
		// fields it reads are only used between these two calls.
		unregisterReceiver(receiver);
		
		super.onPause();
		// Scheduling on the way out lets pending uploads go ahead after the user leaves the
		// screen.
		UploadScheduler.getInstance(this).schedule();
	}
	
	@Override
	protected void onResume() {
		UserInfo.ensureSessionActive(this);

		registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		super.onResume();
	}
	
	/**
	 * Listener for connectivity changes.
	 */
	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra defaults to false, so the broadcast is treated as having some
			// connectivity.
			if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
				boolean wifiOnly = preferences.getBoolean("wifi_only", false);
				if (wifiOnly) {
					// In Wifi only mode start uploads only when we have Wifi
					NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					// Only a fully CONNECTED Wi-Fi state schedules; a connecting or dropped Wi-Fi
					// waits for a later broadcast.
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						UploadScheduler.getInstance(context).schedule();
					}
				} else {
					// No filters, we have some connectivity so schedule right now
					UploadScheduler.getInstance(context).schedule();
				}
			}			
		}
	}
}
