/*
 * Callback through which location updates are passed to a listener.
 */
package com.lanralor.mobile.service;

import android.location.Location;

public interface LocationChangeListener {

	public void onLocationChanged(Location location);
}
