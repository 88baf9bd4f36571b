/*
 * Forward-geocodes a batch of property addresses and writes the coordinates of each first match
 * back to that property's content URI. Each address gets up to five lookups before it counts as
 * failed. One failure makes the overall result false, but the remaining entries are still
 * processed. onPostExecute reports the flag to the CompletionListener and, on success, broadcasts
 * the coordinates held in the latitude and longitude fields.
 */
package com.lanralor.mobile.geocoding;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanralor.mobile.util.DbLogger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class PropertyGeocodeTask extends AsyncTask<String[], Void, Boolean> {


    private CompletionListener listener;
    private Context context;

    public PropertyGeocodeTask(Context context, CompletionListener listener) {
        this.listener = listener;
        this.context = context;
    }

    protected void onProgressUpdate(Void... unused) {
    }

    /**
     * Overwritten by each successful lookup, so after the loop they hold the coordinates of the
     * last address geocoded, and that is what the broadcast carries.
     */
    private double latitude;
    private double longitude;

    @Override
    protected Boolean doInBackground(String[]... addresses) {
        if (addresses == null || addresses.length <= 0) {
            return Boolean.FALSE;
        }

        if (!addresses[0].getClass().isArray()) {
            return Boolean.FALSE;
        }

        boolean success = true;

        // Each entry is "<address>@<property uri>".
        for (String addressPair : addresses[0]) {
            String[] propertyData = addressPair.split("@",2);
            String address = propertyData[0];
            String uri = propertyData[1];

            if (TextUtils.isEmpty(address)) {
                continue;
            }

            DbLogger.logDebug("LanralorGeocodeTask", "default locale is " + Locale.getDefault().toString());

            Geocoder geocoder = new Geocoder(context, Locale.US);

            int count = 0;

            // Up to five attempts per address.
            boolean geocoded = false;
            // An empty result retries just as an IOException does; only a non-empty result ends
            // the loop early.
            while (!geocoded && count <= 4) {
                try {
                    List<Address> foundAddresses = geocoder.getFromLocationName(address, 1);

                    if (foundAddresses == null || foundAddresses.size() <= 0) {
                        DbLogger.logNotice("LanralorGeocodeTask", "Could not locate property address: " + address);
                    } else {
                        if (uri != null) {
                            latitude = foundAddresses.get(0).getLatitude();
                            longitude = foundAddresses.get(0).getLongitude();
                            ContentResolver resolver = context.getContentResolver();
                            ContentValues values = new ContentValues();
                            values.put("gpsLatitude", latitude);
                            values.put("gpsLongitude", longitude);
                            android.net.Uri u = android.net.Uri.parse(uri);
                            // Only the two gps columns are updated, with no selection, and
                            // notifyChange lets observers of that URI reload.
                            resolver.update(u, values, null, null);
                            resolver.notifyChange(u, null);
                        }
                        geocoded = true;
                    }
                } catch (IOException ex2) {
                    DbLogger.logWarning("LanralorGeocodeTask", ex2.getMessage());
                }
                count++;
            }

            if (!geocoded) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onComplete(success);
        if(success) {
            // Sent through the application context's local broadcast manager, so only receivers
            // registered in this process see it.
            androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context.getApplicationContext());
            Intent intent = new Intent("ACTION_GEOCODE_COMPLETE");
            intent.putExtra("GPS_LAT", latitude);
            intent.putExtra("GPS_LNG", longitude);
            broadcastManager.sendBroadcast(intent);
        }

    }
}
