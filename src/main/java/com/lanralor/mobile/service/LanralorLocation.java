/*
 * Location copy that also carries a label, a satellite count and an update counter. The satellite
 * count is read from the "satellites" extra only when the source comes from the "gps" provider and
 * has extras; otherwise it stays 0 until setSatelliteCount is called.
 */
package com.lanralor.mobile.service;

import android.location.Location;

public class LanralorLocation extends Location {
    protected String label;
    protected int satelliteCount;
    /**
     * Starts at 0; only incrementUpdateCount raises it.
     */
    protected int updateCount;

    public LanralorLocation(Location location, String label) {
        super(location);
        this.label = "?";
        this.satelliteCount = 0;
        this.updateCount = 0;
        this.label = label;

        if (location != null && location.getProvider().equals("gps") && location.getExtras() != null) {
            this.satelliteCount = location.getExtras().getInt("satellites");
        }
    }

    public int getUpdateCount() {
        return this.updateCount;
    }

    public int getSatelliteCount() {
        return this.satelliteCount;
    }

    public void incrementUpdateCount() {
        ++this.updateCount;
    }

    public void setSatelliteCount(int satelliteCount) {
        this.satelliteCount = satelliteCount;
    }
}
