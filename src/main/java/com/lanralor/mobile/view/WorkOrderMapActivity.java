/*
 * Displays a map fragment with the work order's property location and the device's current
 * location. Users can cycle the zoom between property, both and current, and can show or hide a
 * table of location info. Extras supply the property coordinates and certification range; -1 for
 * both coordinates marks the property as unknown. Location changes re-read the manager's current
 * fix and forward it to the status receiver and the map fragment. The receiver created in onCreate
 * is registered in onResume and unregistered in onPause.
 */
package com.lanralor.mobile.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.Toast;

import app.workorders.sync.PingListener;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.fragment.WorkOrderMapFragment;
import com.lanralor.mobile.helper.LocationStatusReceiver;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.service.LocationChangeListener;
import com.lanralor.mobile.service.TaskStarter;

public class WorkOrderMapActivity extends androidx.appcompat.app.AppCompatActivity implements LocationChangeListener, PingListener
{
	/**
	 * Matches broadcasts sent when location providers are turned on or off. onResume registers the
	 * location receiver with this filter.
	 */
	private IntentFilter providerFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
	private Location lastLocation = null;

	private LocationStatusReceiver locationReceiver;
	private CertifiedLocationManager locationService = null;
	private WorkOrderMapFragment mapFragment = null;
	private ImageView zoomButton;
	private ImageView locationSettingsButton;
	private ImageView infoToggleButton;
	private TableLayout infoTable;

	/**
	 * -1 marks a missing coordinate. updateZoom treats the property as missing only when both
	 * latitude and longitude are -1.
	 */
	private double propertyLatitude = -1;
	private double propertyLongitude = -1;
	/**
	 * Starting at ZS_PROPERTY means the first updateZoom call in onCreate moves to ZS_BOTH, or to
	 * ZS_CURRENT when the property is missing.
	 */
	private ZoomMode zoomMode = ZoomMode.ZS_PROPERTY;
	/**
	 * Holds the last ping result. initMap passes it to the receiver's constructor, and later pings
	 * push it through setAvailable.
	 */
	private boolean enabled = false;

	private enum ZoomMode
	{
		ZS_CURRENT,
		ZS_PROPERTY,
		ZS_BOTH
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(LayoutIds.workOrderMap);

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(ColorIds.actionBarColor)));
		getWindow().setStatusBarColor(getResources().getColor(ColorIds.actionBarColor));

		new TaskStarter(this, this).startTask();

		locationService = CertifiedLocationManager.getInstance(this.getApplicationContext());

		mapFragment = (WorkOrderMapFragment) getSupportFragmentManager().findFragmentById(ViewIds.workOrderMapFragment);
		mapFragment.setFollowState(0);

		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			String address = extras.getString("ADDRESS");
			propertyLatitude = extras.getDouble("WO_GPS_LAT", -1);
			propertyLongitude = extras.getDouble("WO_GPS_LNG", -1);
			float range = extras.getFloat("WO_CERT_RANGE", 0);
			// showPropertyLocation reads the latitude and longitude fields, so they must be
			// assigned before this call.
			showPropertyLocation(range, address);
		}

		locationService.setListener(this);

		locationSettingsButton = (ImageView) findViewById(ViewIds.locationSettingsButton);
		locationSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				showLocationSettingsDialog();
			}
		});

		zoomButton = (ImageView) findViewById(ViewIds.zoomButton);
		zoomButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				updateZoom();
			}
		});

		infoToggleButton = (ImageView) findViewById(ViewIds.infoToggleButton);
		infoToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(infoTable.getVisibility() == View.GONE)
				{
					infoTable.setVisibility(View.VISIBLE);
				}
				else
				{
					infoTable.setVisibility(View.GONE);
				}
			}
		});

		// initMap sets infoTable and locationReceiver, and both calls below use them, so it must
		// run first.
		initMap(propertyLatitude, propertyLongitude);

		updateCurrentLocation();
		updateZoom();
	}

	@Override
	public void onLocationChanged(Location loc)
	{
		// A null fix is ignored. Otherwise the manager's current location is re-read instead of
		// using loc directly.
		if(loc != null)
			updateCurrentLocation();
	}

	// Cycles the map zoom between the property, both locations and the current location.
	private void updateZoom()
	{
		String message = "";
		String locStr = "";
		// With no property location, the mode is forced to ZS_BOTH so the switch below lands on
		// ZS_CURRENT, and the button stays disabled. The switch then overwrites the message set
		// here, so a hidden table shows two toasts.
		boolean disable = (this.zoomMode == ZoomMode.ZS_PROPERTY || this.zoomMode == ZoomMode.ZS_BOTH) && (this.propertyLatitude == -1 && this.propertyLongitude == -1);
		if(disable)
		{
			this.zoomButton.setEnabled(false);
			if(infoTable.getVisibility() == View.GONE)
			{
				Toast.makeText(getBaseContext(), "Cannot zoom because the property location could not be found", Toast.LENGTH_SHORT).show();
			}
			message = "Cannot zoom because the property location could not be found";
			locStr = "Current Location";
			this.zoomMode = ZoomMode.ZS_BOTH;
		}

		// Each call advances PROPERTY to BOTH, BOTH to CURRENT, and CURRENT to PROPERTY, then
		// tells the fragment the new mode.
		switch(this.zoomMode)
		{
			case ZS_BOTH:
				this.zoomMode = ZoomMode.ZS_CURRENT;
				this.mapFragment.setZoomMode(WorkOrderMapFragment.ZoomMode.ZS_CURRENT);
				message = "Zooming to your current location";
				locStr = "Current Location";
				break;
			case ZS_CURRENT:
				this.zoomMode =ZoomMode.ZS_PROPERTY;
				this.mapFragment.setZoomMode(WorkOrderMapFragment.ZoomMode.ZS_PROPERTY);
				message = "Zooming to the property location";
				locStr = "Property Location";
				break;
			case ZS_PROPERTY:
				this.zoomMode = ZoomMode.ZS_BOTH;
				this.mapFragment.setZoomMode(WorkOrderMapFragment.ZoomMode.ZS_BOTH);
				message = "Zooming to both current and property locations";
				locStr = "Property & Current Location";
				break;
		}

		this.locationReceiver.setMessage(locStr);
		// The toast appears only while the info table is hidden.
		if(infoTable.getVisibility() == View.GONE)
		{
			Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
		}
	}

	private void initMap(double propertyLatitude, double propertyLongitude)
	{
		this.infoTable = (TableLayout) findViewById(ViewIds.locationInfoTable);
		// An empty provider name is used, and the coordinates may be -1, -1 when the extras lacked
		// them.
		Location propertyLocation = new Location("");
		propertyLocation.setLatitude(propertyLatitude);
		propertyLocation.setLongitude(propertyLongitude);
		// The receiver gets the enabled value as it is now; later ping results reach it through
		// setAvailable.
		this.locationReceiver = new LocationStatusReceiver(this, this.infoTable, CertifiedLocationManager.getInstance(this.getApplicationContext()), propertyLocation, this.enabled);
	}

	private void showLocationSettingsDialog()
	{
		new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("Change Provider Settings").setMessage("All of your location providers should be turned on for best results.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		}).show();
	}

	private void updateCurrentLocation()
	{
		// A null fix leaves lastLocation, the receiver and the map unchanged.
		Location tempLocation = this.locationService.getCurrentLocation();
		if(tempLocation != null)
		{
			this.lastLocation = tempLocation;
			this.locationReceiver.updateLocation(tempLocation);
			this.mapFragment.onLocationChanged(tempLocation);
		}
	}

	private void showPropertyLocation(float range, String address)
	{
		Location workOrderTarget = new Location("");
		// The certification range travels in the accuracy field and the address in the extras
		// bundle, so the fragment gets both with the target.
		workOrderTarget.setAccuracy(range);
		workOrderTarget.setLatitude(this.propertyLatitude);
		workOrderTarget.setLongitude(this.propertyLongitude);

		Bundle extras = new Bundle();
		extras.putString("address", address);
		workOrderTarget.setExtras(extras);
		mapFragment.setTargetLocation(workOrderTarget);

	}

	@Override
	public void onPause()
	{
        // Paired with ensureSessionActive in onResume.
        UserInfo.cancelTimeout();

		super.onPause();
		this.locationService.stopUpdates();
		// Matches the registerReceiver call in onResume. The same receiver instance from onCreate
		// is reused across pause and resume cycles.
		this.unregisterReceiver(this.locationReceiver);
	}

	@Override
	public void onResume()
	{
		super.onResume();

        UserInfo.ensureSessionActive(this);

		// Provider states are refreshed before registering, so the receiver starts with current
		// values. Then a new fix is requested to follow the stopUpdates call in onPause.
		this.locationReceiver.refreshAllProviders();
		this.registerReceiver(this.locationReceiver, providerFilter);
		this.locationService.requestFix();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
		}
		// Every item is reported as handled, but only home has an action.
		return true;
	}

	@Override
	public void onPingResult(Boolean result)
	{
		this.enabled = result;

		// The null check covers a result that arrives before initMap creates the receiver. In that
		// case, enabled still carries the result into the constructor.
		if(this.locationReceiver != null)
		{
			this.locationReceiver.setAvailable(this.enabled);
		}
	}
}
