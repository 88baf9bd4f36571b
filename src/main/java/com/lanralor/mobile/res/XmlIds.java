/*
 * Exposes the device preferences XML resource id from R as an int constant.
 */
package com.lanralor.mobile.res;

/** Xml resource ids, each equal to its resource's id in the linked R class. */
public final class XmlIds {
    public static final int devicePreferences = R.xml.device_preferences;
}
