/*
 * Reverse-geocodes a given Location into up to five nearby addresses on a background thread and
 * reports them to an AddressListener. doInBackground checks, in this order, cancellation, a
 * missing location, geocoder availability and the network. At the first failed check it stores a
 * reason in failureReason and returns null. onPostExecute turns a null result into onFailure with
 * that reason. FailureReason is declared here and is also used by AddressValidationTask.
 */
package com.lanralor.mobile.geocoding;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.lanralor.mobile.util.DbLogger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class FindAddressesTask extends AsyncTask<String, Void, List<Address>> {
    /**
     * noReason is the default, and it is what a listener sees when cancellation alone produced the
     * failure.
     */
    public enum FailureReason {noNetwork, noLocation, geocoderIoError, invalidLocation, noReason, noGeocoder}
    private Location location;
    private AddressListener listener;
    private Context context;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask makes writes made in
     * doInBackground visible there.
     */
    private FailureReason failureReason = FailureReason.noReason;

    public FindAddressesTask(Context context, Location location, AddressListener listener) {
        this.listener = listener;
        this.location = location;
        this.context = context;
    }

    @Override
    protected void onProgressUpdate(Void... unused) {
    }

    @Override
    protected List<Address> doInBackground(String... lines) {
        if (isCancelled()) {
            return null;
        }

        // Check if we have a valid location.
        if (location == null) {
            DbLogger.logNotice("LanralorFindAddressesTask", "Current location not available.");
            failureReason = FailureReason.noLocation;
            return null;
        }

        Geocoder geocoder = new Geocoder(context, Locale.US);

        if (!Geocoder.isPresent()) {
            DbLogger.logError("LanralorFindAddressesTask", "This device does not support geocoding.");
            failureReason = FailureReason.noGeocoder;
            return null;
        }

        // Check if we have a data connection.
        ConnectivityManager conMgr =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isAvailable()) {
            DbLogger.logNotice("LanralorFindAddressesTask", "No data network available.");
            failureReason = FailureReason.noNetwork;
            return null;
        }

        // Try to find addresses near this location.
        try {
            // The third argument caps the results at five; the geocoder throws
            // IllegalArgumentException when latitude is outside -90..90 or longitude is outside
            // -180..180.
            return geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 5);
        } catch (IllegalArgumentException ex) {
            // Catch invalid latitude or longitude values.
            DbLogger.logWarning("LanralorFindAddressesTask", "Failed to find addresses (bad lat/long): " + ex.getMessage());
            failureReason = FailureReason.invalidLocation;
        } catch (IOException ex) {
            DbLogger.logWarning("LanralorFindAddressesTask", "Failed to find addresses: " + ex.getMessage());
            failureReason = FailureReason.geocoderIoError;
        }
        // Reached only after one of the catches above, so failureReason is then invalidLocation or
        // geocoderIoError.
        return null;
    }

    @Override
    protected void onPostExecute(List<Address> addresses) {
        boolean success = true;
        // A non-null empty list from the geocoder still counts as success and goes to onSuccess.
        if (addresses == null || isCancelled()) {
            success = false;
        }

        if (!success) {
            listener.onFailure(failureReason);
        } else {
            listener.onSuccess(addresses);
        }
    }
}
