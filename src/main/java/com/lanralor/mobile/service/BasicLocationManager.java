/*
 * Wraps Android's LocationManager: it registers itself for location and satellite-status
 * callbacks, keeps the latest fix plus a best fix chosen by isBetterLocation, and passes each raw
 * fix to an optional LocationChangeListener. Updates run in two phases. startUpdates or requestFix
 * first registers with no time or distance throttle. When a fix under 100 m accuracy arrives while
 * updatesRequested is set, resumePendingUpdates re-registers with the stored minTime and
 * minDistance. The callbacks share satelliteCount, providerStatus, bestLocation and updateReason,
 * and subclasses supply the selection rule by overriding isBetterLocation.
 */
package com.lanralor.mobile.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.lanralor.mobile.LoginActivity;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.res.DrawableIds;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.PendingIntentFactory;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("UseValueOf")
public class BasicLocationManager implements LocationListener, GpsStatus.Listener {

    protected Context context;
    protected LocationManager locationManager;
    protected PendingIntent pendingIntent;
    protected NotificationManager notificationManager;
    protected Notification notification;
    protected LocationChangeListener listener;
    /**
     * Fix most recently accepted by isBetterLocation; outside debug mode it is cleared when its
     * provider is disabled, so the next fix is judged against null.
     */
    protected LanralorLocation bestLocation;
    /**
     * Every received fix, wrapped with the updateReason in effect, or the last-known fix read by
     * findLastKnownLocation.
     */
    private LanralorLocation lastLocation;

    /**
     * Set by isBetterLocation on each call and copied into the LanralorLocation built in
     * onLocationChanged.
     */
    protected String updateReason;
    /**
     * At most one decimal digit, e.g. 1.26 prints as 1.3.
     */
    protected final DecimalFormat distanceFormat = new DecimalFormat("###.#");

	protected boolean debug = false;
    /**
     * Provider name to last LocationProvider status code; filled by restartUpdates, updated by
     * onStatusChanged, and its keys are the providers hasEnabledProvider checks.
     */
    protected HashMap<String,Integer> providerStatus = new HashMap<>();
	protected Timer timer = null;
	protected long expirationMs;
    private final ExecutorService executor;
    /**
     * Written by both satellite callbacks: the GNSS callback stores the total reported count, the
     * legacy listener counts only satellites used in the fix.
     */
    private int satelliteCount = 0;
    GnssStatus.Callback gnssCallback;
    /**
     * True while an unthrottled request waits for a good fix before switching to minTime and
     * minDistance.
     */
    private boolean updatesRequested = false;
    /**
     * Throttle values saved by startUpdates and applied by resumePendingUpdates.
     */
    private long minTime = 0;
    private long minDistance = 0;
    private long lastRequestTime = 0;

	protected BasicLocationManager(Context context) {
		this.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		debug = prefs.getBoolean(LanralorConfig.ConfigKey.debug.toString(), false);

		// The preference is in minutes; the default 60 becomes 60 × 60 × 1000 = 3,600,000 ms after
		// the next two lines.
		expirationMs = prefs.getInt(LanralorConfig.ConfigKey.certified_location_master_expiration_minutes.toString(), 60);
		expirationMs *= 60; //convert minutes to seconds
		expirationMs *= 1000; //convert to milliseconds

		//max cached loc age is 2 hours
		long maxExp = 1000* 60 * 60 *2;
		// E.g. a setting of 180 minutes gives 10,800,000 ms, which is capped to 7,200,000.
		if(expirationMs > maxExp)
			expirationMs = maxExp;

        // Used only to issue requestLocationUpdates off the calling thread.
        executor = Executors.newCachedThreadPool();
		this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.notification = new Notification(DrawableIds.notificationIcon, "GPS Tracking", System.currentTimeMillis());
		this.notification.flags |= Notification.FLAG_ONGOING_EVENT;
		Intent notificationIntent = new Intent(this.context.getApplicationContext(), LoginActivity.class);
        this.pendingIntent = PendingIntentFactory.Companion.getActivityPendingIntent(this.context.getApplicationContext(), 0, notificationIntent, 0);
		new ClearBestLocationTask();
		new LocationTimerTask();
	}

    private void requestLocationUpdates(long minTime,
                                        long minDistance, Criteria criteria, Looper looper) {
        try {
            // This object is the listener, and callbacks arrive on the passed looper rather than
            // on the executor thread.
            locationManager.requestLocationUpdates(minTime, minDistance, criteria, this, looper);
        } catch (IllegalArgumentException e) {
            DbLogger.logWarning("BasicLocationManager", "Location Services Error: " + e.getMessage());
        } catch (SecurityException e) {
            DbLogger.logWarning("BasicLocationManager", "Location permission is not granted.");
        }
    }

    /**
     * Removes the existing location and satellite registrations before adding new ones with the
     * given throttle, so repeated calls replace rather than stack them.
     */
    private void restartUpdates(long minTime, long minDistance){
        lastRequestTime = minTime;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            List<String> providers = locationManager.getAllProviders();
            if (providerStatus == null)
                providerStatus = new HashMap<>();
            for (String provider : providers) {
                // Marks each provider AVAILABLE, then restores any previously stored status, so
                // only newly seen providers get the default.
                Integer status = providerStatus.put(provider, LocationProvider.AVAILABLE);
                if (status != null)
                    providerStatus.put(provider, status);
            }
            locationManager.removeUpdates(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            else
                locationManager.removeGpsStatusListener(this);
        }

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_LOW);
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(false);

        // Captured on the calling thread so callbacks return there even though the request is made
        // from the executor.
        final Looper looper = Looper.myLooper();
        // Runs asynchronously, so the location request may be issued after the satellite callback
        // below is registered.
        executor.execute(()-> requestLocationUpdates(minTime ,minDistance, criteria, looper));

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                gnssCallback = new GnssStatus.Callback() {
                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        satelliteCount = status.getSatelliteCount();
                    }
                };
                locationManager.registerGnssStatusCallback(gnssCallback);
            } else
                locationManager.addGpsStatusListener(this);
        } catch (SecurityException e) {
            DbLogger.logWarning("BasicLocationManager", "ACCESS_FINE_LOCATION permission is not granted.");
        }

    }

    /**
     * Leaves the unthrottled phase: acts only while updatesRequested is set and clears it first,
     * so later calls do nothing until startUpdates or requestFix set it again.
     */
    public void resumePendingUpdates(){
        if(updatesRequested) {
            updatesRequested = false;
            restartUpdates(minTime, minDistance);
        }
    }

    /**
     * Checks for the last known gps location, falling back to the network
     * location, and stores it without regard for accuracy.
     *
     * @return - Last known location, or the previously stored one (may be null).
     */
    public LanralorLocation findLastKnownLocation() {
        if (locationManager != null) {
            try {
                Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (loc == null) {
                    loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                // If neither provider has a fix, lastLocation keeps its earlier value.
                if (loc != null) {
                    lastLocation = new LanralorLocation(loc, "last known");
                }
            } catch (SecurityException e) {
                DbLogger.logWarning("BasicLocationManager", "ACCESS_FINE_LOCATION permission is not granted.");
            }
        }
        return lastLocation;
    }

    @Override
    protected void finalize() throws Throwable {
        if (locationManager != null)
            locationManager.removeUpdates(this);
        super.finalize();
    }

    /**
     * Returns true at the first non-passive provider in providerStatus that the system reports
     * enabled; with an empty map, as before restartUpdates runs, or no LocationManager, it returns
     * false.
     */
    public boolean hasEnabledProvider() {

        boolean providerActive = false;
        String provider = "";
        for (String p : providerStatus.keySet()) {
            if (p.equalsIgnoreCase("passive"))
                continue;

            if (locationManager != null)
                if (locationManager.isProviderEnabled(p)) {
                    providerActive = true;
                    provider = p;
                    break;
                }
        }
        if (providerActive) {
            DbLogger.logInfo("BasicLocationManager", "Provider " + provider + " is enabled");
            return true;
        } else {
            DbLogger.logNotice("BasicLocationManager", "All Providers Disabled");
            return false;
        }
    }

    public void setListener(LocationChangeListener	 listener){
        this.listener = listener;
    }

    /**
     * Saves the throttle, then starts unthrottled for a quick first fix; e.g. startUpdates(10000,
     * 0) registers with 0, 0 and, after a fix better than 100 m, re-registers with 10000 ms and 0
     * m.
     */
    protected void startUpdates(long frequency, long minDistance) {

        minTime = frequency;
        this.minDistance = minDistance;
        updatesRequested = true;
        restartUpdates(0, 0);
    }

    /**
     * Clearing the flag also cancels the pending switch to the throttled request.
     */
    public void stopUpdates(){
        if(locationManager != null)
            locationManager.removeUpdates(this);
        updatesRequested = false;
    }

    /**
     * Like startUpdates but keeps the stored minTime and minDistance, which are applied after the
     * next good fix.
     */
    public void requestFix(){
        updatesRequested = true;
        restartUpdates(0, 0);
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Reset before counting; if the status cannot be read the count stays zero.
        satelliteCount = 0;
        if (locationManager == null)
            return;
        try {
            GpsStatus status = locationManager.getGpsStatus(null);
            for (GpsSatellite sat : status.getSatellites()) {
                if (sat.usedInFix())
                    satelliteCount++;
            }
        } catch (SecurityException e) {
            DbLogger.logWarning("BasicLocationManager", "ACCESS_FINE_LOCATION permission is not granted.");
        }
    }

	@Override
	public void onLocationChanged(Location loc) {
		// Must run before lastLocation is rebuilt, because it sets updateReason, which the new
		// LanralorLocation records.
		boolean isBest = isBetterLocation(loc, bestLocation);

		lastLocation = new LanralorLocation(loc, updateReason);

        // Fills the count from the satellite callbacks only for GPS fixes that carry none.
        if(lastLocation.getProvider().equals(LocationManager.GPS_PROVIDER) && lastLocation.getSatelliteCount() == 0)
            lastLocation.setSatelliteCount(satelliteCount);

        if (isBest) {
            bestLocation = lastLocation;
            onBestLocationChanged();
        }

        // A fix under 100 m accuracy ends the unthrottled phase.
        if (updatesRequested && loc != null && loc.getAccuracy() < 100F) {
            resumePendingUpdates();
        }

        // The listener receives every raw fix, whether or not it became the best.
        if(listener != null)
            listener.onLocationChanged(loc);

	}

    @Override
    public void onProviderDisabled(String provider) {

		// In debug mode the best fix survives its provider being disabled.
		if (!debug) {
			if(bestLocation != null && provider.equals(bestLocation.getProvider())){
				bestLocation = null;
			}
		}
		
	}

    @Override
    public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

		Integer oldStatus = providerStatus.get(provider);
		if(status == oldStatus)
			return;
		// Reached only when the new status differs from the stored one.
		providerStatus.put(provider, status);
		Log.d("BasicLocationManager", "Provider " + provider + " changed status from " + describeStatus(oldStatus) + " to " + describeStatus(status));

	}

	protected boolean isBetterLocation(Location location, Location bestLoc){
		throw null;
	}

	private void onBestLocationChanged(){
	}
	
	/**
	 * Maps a status code to its constant name for logging; unknown codes give an empty string.
	 */
	protected String describeStatus(int status){
		switch(status){
			case LocationProvider.AVAILABLE:
				return "AVAILABLE";
			case LocationProvider.OUT_OF_SERVICE:
				return "OUT_OF_SERVICE";
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				return "TEMPORARILY_UNAVAILABLE";
			default: return "";
		}
	}
	
	/**
	 * Drops the best fix and notifies the listener with null.
	 */
	private class ClearBestLocationTask implements Runnable {

		@Override
		public void run() {
			bestLocation = null;
            if(listener != null)
                listener.onLocationChanged(null);
						
		}
		
	}
	
	/**
	 * Applies any pending throttled request and logs when it ran.
	 */
	private class LocationTimerTask implements Runnable {

		@Override
		public void run() {
			resumePendingUpdates();
			Log.d("BasicLocationManager", "Timer LocManTimer fired at " + System.currentTimeMillis() + ".");
		}
		
	}
}
