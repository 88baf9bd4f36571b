package com.lanralor.mobile.res;

/**
 * dimenFirst (2132082690) is the largest value across these id classes and still below
 * Integer.MAX_VALUE (2147483647), so it is a positive int literal.
 */
public final class DimenIds {
    public static final int dimenFirst = 2132082690;

    // Named ids, each equal to its resource's id in the linked R class.
    public static final int defaultPreferences = R.xml.default_preferences;
}
