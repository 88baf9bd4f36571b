/*
 * Converts a distance in meters to degrees of latitude or longitude at a latitude given in
 * degrees, dividing by the length of one degree there.
 */
package com.lanralor.mobile.util;

/**
 * Utils for calculating geo coordinates
 */
public class GeoUtils {
    public static double metersToLatDegrees(float meters, double latitude) {
        double lat = (3.141592653589793d * latitude) / 180.0d;
        return meters / ((111132.954d - (559.822d * Math.cos(2.0d * lat))) + (Math.cos(4.0d * lat) * 1.175d));
    }

    public static double metersToLngDegrees(float meters, double latitude) {
        return meters / (Math.cos((3.141592653589793d * latitude) / 180.0d * 0.99664719d) * 111319.49079327357d);
    }
}
