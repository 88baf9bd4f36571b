package com.lanralor.mobile.util;

public class UnitConverter {
    // converts feet to meters
    public static float feetToMeters(float feet) {

        // There are 3.28084 feet per meter, so 10 feet gives about 3.048 meters.
        return feet / 3.28084f; // feet to meters
    }

    // converts meters to feet
    public static float metersToFeet(float meters) {

        return meters * 3.28084f; // meters to feet
    }

    // converts meters to miles
    public static float metersToMiles(float meters) {

        // 1609.344 meters gives about 1 mile.
        return meters * 0.0006213712f; // meters to miles
    }
}
