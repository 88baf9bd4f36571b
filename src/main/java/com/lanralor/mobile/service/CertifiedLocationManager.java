/*
 * Extends BasicLocationManager with a lock on a certified location. Once the best fix lies within
 * the configured range of that point, a new fix replaces it only when it relocks with good
 * accuracy, when the lock expires, or after repeated reasonably accurate fixes outside the range.
 * Callers get the single instance from getInstance and set the target with setCertifiedLocation,
 * which also starts updates at a 10000 ms interval. They then read getStatusMessage,
 * hasGoodAccuracy and isWithinRange. reloadSettings reads range and accuracy from shared
 * preferences and converts them with UnitConverter.
 */
package com.lanralor.mobile.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import androidx.preference.PreferenceManager;

import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.util.UnitConverter;

public class CertifiedLocationManager extends BasicLocationManager {

    /**
     * Created by getInstance with the first context passed; later contexts are ignored.
     */
    protected static CertifiedLocationManager instance = null;
    protected Location certifiedLocation;
    /**
     * A newer fix more than this many ms after the locked best breaks the lock.
     */
    private int lockDurationMs;
    private int accuracyLimitFeet = 1500;
    /**
     * Meter threshold, converted from feet and truncated, below which an in-range fix always
     * replaces the locked best.
     */
    private int relockAccuracyMeters;
    private int rangeFeet = 300;
    /**
     * Truncated meter value of rangeFeet, set in reloadSettings and used by isBetterLocation.
     */
    private int rangeMeters = 0;

    private CertifiedLocationManager(Context context) {
        super(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        lockDurationMs = prefs.getInt(LanralorConfig.ConfigKey.certified_location_lock_minutes.toString(), 60);
        // The default of 60 minutes gives 3,600,000 ms.
        lockDurationMs *= 60 * 1000; //in milliseconds

        relockAccuracyMeters = (int)UnitConverter.feetToMeters(prefs.getInt(LanralorConfig.ConfigKey.certified_location_relock_accuracy_feet.toString(), 30));

        reloadSettings();
    }

    public static CertifiedLocationManager getInstance(Context context) {
        if (instance == null)
            instance = new CertifiedLocationManager(context);

        return instance;
    }

    /**
     * Decides whether newLocation replaces currentLocation and records why in updateReason. If the
     * current best is not within rangeMeters of the certified location, every fix that passes the
     * staleness check is accepted. If it is, the lock holds unless the new fix is over
     * lockDurationMs newer, is in range with good or better accuracy, or keeps landing out of
     * range with accuracy of 100 m or better.
     */
    @Override
    protected boolean isBetterLocation(Location newLocation, Location currentLocation) {
        if (currentLocation == null) {
            updateReason = "first update";
            return true;
        }

        // only interested in newer location fixes
        long candidateTime = newLocation.getTime();
        long refTime = currentLocation.getTime();
        // Allows 5 s of skew: with the current fix at 10,000 ms, a candidate at 6,000 ms passes
        // and one at 4,000 ms is rejected.
        if (refTime > candidateTime + 5000) {
            updateReason = "older than current best";
            return false;
        }

        Boolean withinRange = false;
        if (certifiedLocation != null && currentLocation.distanceTo(certifiedLocation) < rangeMeters)
            withinRange = true;

        if (withinRange) {
            if (newLocation.getTime() - currentLocation.getTime() > lockDurationMs) {
                updateReason = "lock expired";
                return true;
            } else if (newLocation.distanceTo(certifiedLocation) <= rangeMeters) {
                // Accuracy below relockAccuracyMeters wins regardless of the current fix's
                // accuracy.
                if (newLocation.getAccuracy() < relockAccuracyMeters) {
                    updateReason = "relocked, newer with good accuracy";
                    return true;
                } else if (newLocation.getAccuracy() <= currentLocation.getAccuracy()) {
                    updateReason = "relocked, better accuracy";
                    return true;
                } else {
                    updateReason = "locked, less accurate";
                    return false;
                }
            } else if (newLocation.getAccuracy() > 100) // Ignore updates that are this bad once a certified location has been established.
            {
                updateReason = "locked, poor gps accuracy";
                return false;
            } else {
                // The counter lives on the current best; if it starts at zero, the first two
                // out-of-range fixes are rejected and the third breaks the lock.
                bestLocation.incrementUpdateCount();
                if (bestLocation.getUpdateCount() <= 2) {
                    updateReason = "locked, break count: " + bestLocation.getUpdateCount();
                    return false;
                } else {
                    updateReason = "lock broken, distance exceeded";
                    return true;
                }
            }
        } else if (newLocation.getAccuracy() <= currentLocation.getAccuracy()) {
            updateReason = "same or better accuracy";
            return true;
        }

        updateReason = "newer location";
        return true;
    }

    public void reloadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        rangeFeet = prefs.getInt(LanralorConfig.ConfigKey.certified_range_feet.toString(), 300);
        // Truncated to whole meters; getRangeMeters recomputes the untruncated float from
        // rangeFeet.
        rangeMeters = (int)UnitConverter.feetToMeters(rangeFeet);

        accuracyLimitFeet = prefs.getInt(LanralorConfig.ConfigKey.certified_accuracy_feet.toString(), 1500);
        // Stored back into the same field after conversion, so hasGoodAccuracy and
        // getStatusMessage compare it with accuracy in meters.
        accuracyLimitFeet = (int)UnitConverter.feetToMeters(accuracyLimitFeet);
    }

    public Location getCurrentLocation() {
        return bestLocation;
    }

    public float getRangeMeters() {
        return UnitConverter.feetToMeters(rangeFeet);
    }

    public String getStatusMessage() {
        String message;
        long age = 0;

        if (bestLocation == null) {
            message = "NEED GPS FIX!\nPlease make sure your phone has a clear view of the sky.";
        } else {
            if (certifiedLocation != null) {
                float distance = bestLocation.distanceTo(certifiedLocation);
                int feet = (int) UnitConverter.metersToFeet(distance);
                // 5280 feet is one mile; longer distances are shown in miles with one decimal.
                if (feet > 5280)
                    message = "Distance to address: " + distanceFormat.format(UnitConverter.metersToMiles(distance)) + " miles";
                else
                    message = "Distance to address: " + feet + " ft";

                if (feet > rangeFeet)
                    message += "\nOut of Certified Range of " + rangeFeet + " ft!";

                if (bestLocation.getAccuracy() > accuracyLimitFeet)
                    message += "\nOut of Certified Accuracy of " + accuracyLimitFeet + " meters!";
                // Age in whole seconds, computed only when a certified location is set, so
                // otherwise no age line appears.
                age = (System.currentTimeMillis() - bestLocation.getTime()) / 1000;
            } else {
                message = "GPS Fix Acquired";
            }
            message += "\nAccuracy: " + (int) UnitConverter.metersToFeet(bestLocation.getAccuracy()) + " ft";
            if (age > 0)
                message += "\nLocation updated " + age + " seconds ago";
        }
        return message;
    }

    public long getLockDurationMs() {
        return lockDurationMs;
    }

    /**
     * Fetches the system LocationManager lazily if updates have not started yet.
     */
    public boolean isProviderEnabled(String provider) {
        if (this.locationManager == null)
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return this.locationManager.isProviderEnabled(provider);
    }

    public void setCertifiedLocation(Location certifiedLocation) {
        this.certifiedLocation = certifiedLocation;
        // Notifies the listener at once when the current best already meets range and accuracy for
        // the new target.
        if (isWithinRange(certifiedLocation) && hasGoodAccuracy()) {
            if (listener != null)
                listener.onLocationChanged(getCurrentLocation());
        }
        // Starts unthrottled; after a fix better than 100 m it switches to a 10000 ms interval.
        startUpdates(10000, 0);
    }

    /**
     * Requires a best fix that reports accuracy no larger than accuracyLimitFeet, a meter value
     * after reloadSettings.
     */
    public boolean hasGoodAccuracy() {
        if (bestLocation == null)
            return false;
        else
            return (bestLocation.hasAccuracy() && bestLocation.getAccuracy() <= accuracyLimitFeet);
    }

    /**
     * Compares the distance in feet, cast to int, with rangeFeet inclusively: 300.9 ft becomes 300
     * and passes a range of 300; a null location or missing best fix gives false.
     */
    public boolean isWithinRange(Location location) {
        return (bestLocation != null && location!= null && (int)UnitConverter.metersToFeet(bestLocation.distanceTo(location)) <= rangeFeet);
    }
}
