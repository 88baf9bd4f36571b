/*
 * Forward-geocodes one address string on a background thread, limited to a fixed
 * latitude/longitude box, and hands the result to an AddressListener on the main thread.
 * doInBackground runs its checks in order (cancellation, argument count, geocoder availability,
 * network). When a check fails it records a FailureReason in a field and returns null.
 * onPostExecute reads that field and calls either onFailure or onSuccess.
 */
package com.lanralor.mobile.geocoding;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.lanralor.mobile.util.DbLogger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AddressValidationTask extends AsyncTask<String, Void, List<Address>> {

    /**
     * These four values are the lower-left and upper-right corners of the search box passed to
     * getFromLocationName.
     */
    static private double minLatitude = 18.9;
    static private double minLongitude = -180.0; // -180.0
    static private double maxLatitude = 71.3;
    static private double maxLongitude = -66.95;

    private int maxResults;
    private AddressListener listener;
    private Context context;
    private FindAddressesTask.FailureReason failureReason = FindAddressesTask.FailureReason.noReason;

    public AddressValidationTask(Context context, int maxResults, AddressListener listener) {
        this.context = context;
        this.maxResults = maxResults;
        this.listener = listener;
    }

    @Override
    protected List<Address> doInBackground(String... addresses) {

        if (isCancelled()) {
            return null;
        }

        // Exactly one address string must be passed to execute; any other count throws instead of
        // reporting a failure through the listener.
        if (addresses.length != 1) {
            throw new IllegalArgumentException("Incorrect number of arguments: " + addresses.length + " (1 expected)");
        }

        Geocoder geocoder = new Geocoder(context, Locale.US);

        if (!Geocoder.isPresent()) {
            DbLogger.logError("ValidateAddressTask", "This device does not support geocoding.");
            failureReason = FindAddressesTask.FailureReason.noGeocoder;
            return null;
        }

        // Check if we have a data connection.
        ConnectivityManager conMgr =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isAvailable()) {
            DbLogger.logNotice("ValidateAddressTask", "No data network available.");
            failureReason = FindAddressesTask.FailureReason.noNetwork;
            return null;
        }

        // Stays null when the lookup throws, so the recorded geocoderIoError reaches the listener;
        // a non-null empty list goes to onSuccess.
        List<Address> list = null;
        try {
            list = geocoder.getFromLocationName(addresses[0], maxResults, minLatitude, minLongitude, maxLatitude, maxLongitude);
        } catch (IOException ex) {
            DbLogger.logWarning("ValidateAddressTask", "Geocoding IO Error: " + ex.getMessage());
            failureReason = FindAddressesTask.FailureReason.geocoderIoError;
        }

        return list;
    }

    @Override
    protected void onPostExecute(List<Address> addresses) {
        boolean success = true;
        // A null result covers every failure branch above; failureReason keeps its noReason
        // default only when cancellation caused the null.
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
