/*
 * Keeps a table of location status views in step with provider state and location fixes. The
 * constructor finds the text views inside the given table and loads one blink animation, which is
 * set on any indicator that shows Off. The GPS and network rows query the location service each
 * time they refresh. The passive row shows only the availability flag that the caller supplies. A
 * providers-changed broadcast, a new fix or a new message each ends by redrawing the passive row.
 */
package com.lanralor.mobile.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.res.AttrIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.util.UnitConverter;

/**
 * Binds location provider state changes to the status views in the UI
 */
public class LocationStatusReceiver extends BroadcastReceiver {

	private Context context = null;
	private CertifiedLocationManager locationService = null;
	/**
	 * Reference point for the distance readout. It is assigned only in the constructor, so every
	 * distance is measured from this one location; null, or a latitude and longitude both of -1,
	 * means there is no reference.
	 */
	private Location lastLocation = null;
	/**
	 * Drives the passive status row and is changed only by the constructor or setAvailable.
	 */
	private boolean available = false;
	
	private Animation blinkAnimation = null;
	private TableLayout statusTable = null;
	
	// Widget references
	public TextView messageText;
	public TextView distanceText;
	public TextView accuracyText;
	public TextView passiveStatusText;
	public TextView gpsStatusText;
	public TextView networkStatusText;
	
	/**
	 * The views are looked up at once, so the table must already hold them when this runs.
	 */
	public LocationStatusReceiver(Context context, TableLayout statusTable, CertifiedLocationManager locationService, Location lastLocation, boolean available) {
		this.context = context;
		this.locationService = locationService;
		this.lastLocation = lastLocation;
		this.statusTable = statusTable;
		this.blinkAnimation = AnimationUtils.loadAnimation(context, AttrIds.blink);
		this.available = available;
		
		this.initViews();		
	}
	
	private void initViews() {
		this.messageText	     = (TextView)this.statusTable.findViewById(ViewIds.location_message);
		this.distanceText		 = (TextView)this.statusTable.findViewById(ViewIds.location_distance);
		this.accuracyText		 = (TextView)this.statusTable.findViewById(ViewIds.location_accuracy);
		this.gpsStatusText    = (TextView)this.statusTable.findViewById(ViewIds.location_gps_status);
		this.networkStatusText = (TextView)this.statusTable.findViewById(ViewIds.location_network_status);
		this.passiveStatusText = (TextView)this.statusTable.findViewById(ViewIds.location_passive_status);
	}

	/**
	 * Clears any earlier blink first, so an indicator that turns On stops blinking; the blink is
	 * started again only in the Off case.
	 */
	private void setStatusIndicator(TextView statusIndicator, String locationProvider) {
		statusIndicator.clearAnimation();
		
		// Set the provider status indicator
		if(this.locationService.isProviderEnabled(locationProvider)) {
    		statusIndicator.setTextColor(Color.parseColor("#00ff00"));
    		statusIndicator.setText("On");
    	}
    	else {
    		statusIndicator.setTextColor(Color.parseColor("#ff0000"));
    		statusIndicator.setText("Off");
    		statusIndicator.setAnimation(this.blinkAnimation);
    	}
	}
	
	/**
	 * Set the GPS availability state (on/off)
	 * @param available
	 */
	public void setAvailable(boolean available) {
		this.available = available;
	}
	
	public void refreshStatusViews() {
		
		if(this.available) {
			// If GPS is currently available, then set the status to ON
			this.passiveStatusText.clearAnimation();
			this.passiveStatusText.setTextColor(Color.parseColor("#00ff00"));
			this.passiveStatusText.setText("On");
		}
		else {
			// If GPS is not currently available, set the status to OFF and start blinking the status indicator
			this.passiveStatusText.setAnimation(this.blinkAnimation);
			this.passiveStatusText.setTextColor(Color.parseColor("#ff0000"));
			this.passiveStatusText.setText("Off");	
		}	
	}
	
	public void updateLocation(Location newLocation) {
		
    	// Calculate and set the distance
		if((this.lastLocation == null) || ((this.lastLocation.getLatitude() == -1) && (this.lastLocation.getLongitude() == -1)))
    		this.distanceText.setText("?");
		else {	
			// distanceTo gives meters, which are converted to feet before a unit is chosen.
			float distanceFt = UnitConverter.metersToFeet(newLocation.distanceTo(this.lastLocation));
			
			// Under a mile (5280 ft) the value shows in feet, otherwise in miles; 6000 ft gives
			// 6000 / 5280 = 1.136, printed as "1.1 mi".
			if (distanceFt < 5280.0) 
				this.distanceText.setText(String.format("%.1f ft", distanceFt));
			else {
				this.distanceText.setText(String.format("%.1f mi", distanceFt / 5280.0));
			}
		}
		
		// Accuracy follows the same feet-or-miles rule, so 3000 ft stays "3000.0 ft".
		float accuracyFt = UnitConverter.metersToFeet(newLocation.getAccuracy());
		
		if(accuracyFt < 5280.0)
			this.accuracyText.setText(String.format("%.1f ft", accuracyFt));
		else
			this.accuracyText.setText(String.format("%.1f mi", accuracyFt / 5280.0));
		
		this.refreshStatusViews();
	}
	
	/**
	 * Refresh the text's indicating the state of the various location providers
	 * 
	 * @param locationProvider
	 */
	public void updateProviderStatus(String locationProvider) {
		// Only the GPS and network providers have rows; any other provider name leaves the views
		// unchanged.
		if(locationProvider == LocationManager.GPS_PROVIDER) {
			this.setStatusIndicator(this.gpsStatusText, LocationManager.GPS_PROVIDER);	
		}
		else if(locationProvider == LocationManager.NETWORK_PROVIDER) {
			this.setStatusIndicator(this.networkStatusText, LocationManager.NETWORK_PROVIDER);	
		}
	}
	
	/**
	 * Refresh all the provider status view elements
	 */
	public void refreshAllProviders() {
		this.updateProviderStatus(LocationManager.GPS_PROVIDER);
		this.updateProviderStatus(LocationManager.NETWORK_PROVIDER);
		// The passive row does not come from a provider query, so it is redrawn from the
		// availability flag after the two provider rows.
		this.refreshStatusViews();
	}
	
	/**
	 * Set the text of the message text view in the header
	 * 
	 * @param message
	 */
	public void setMessage(String message) {
		this.messageText.setText(message);
		this.refreshStatusViews();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only provider changes cause a refresh; any other action delivered here is ignored.
		if(intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
			this.refreshAllProviders();
		}
	}
}
