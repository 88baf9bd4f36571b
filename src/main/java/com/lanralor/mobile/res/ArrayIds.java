/*
 * Exposes the app's array resource ids from R.array as int constants, one field per array, set
 * when the class loads. Field names match the resource names, which group the arrays in families
 * such as exposure, interval, timer, timestamp and visibilityRank; a family's entries or labels
 * array and its values array are separate resources with separate ids.
 */
package com.lanralor.mobile.res;

/** Array resource ids, each equal to its resource's id in the linked R class. */
public final class ArrayIds {
    public static final int exposureEntries = R.array.exposureEntries;
    public static final int exposureValues = R.array.exposureValues;
    public static final int intervalEntries = R.array.intervalEntries;
    public static final int intervalValues = R.array.intervalValues;
    public static final int noteTypes = R.array.noteTypes;
    public static final int orientationLabels = R.array.orientationLabels;
    public static final int orientationValues = R.array.orientationValues;
    public static final int timerExposureLabels = R.array.timerExposureLabels;
    public static final int timerExposureValues = R.array.timerExposureValues;
    public static final int timerIntervalLabels = R.array.timerIntervalLabels;
    public static final int timerIntervalValues = R.array.timerIntervalValues;
    public static final int timestampLabels = R.array.timestampLabels;
    public static final int timestampValues = R.array.timestampValues;
    public static final int visibilityRank100 = R.array.visibilityRank100;
    public static final int visibilityRank110 = R.array.visibilityRank110;
    public static final int visibilityRank120 = R.array.visibilityRank120;
    public static final int visibilityRank80 = R.array.visibilityRank80;
    public static final int visibilityRank90 = R.array.visibilityRank90;
}
