/*
 * Exposes the app's color resource ids from R.color as int constants, one field per color, so
 * other code can name colors through this class; the fields are set when the class loads and the
 * class holds nothing else.
 */
package com.lanralor.mobile.res;

/** Color resource ids, each equal to its resource's id in the linked R class. */
public final class ColorIds {
    public static final int actionBar = R.color.actionBar;
    public static final int actionBarBackground = R.color.actionBarBackground;
    public static final int actionBarColor = R.color.actionBarColor;
    public static final int colorAccent = R.color.colorAccent;
    public static final int colorPrimary = R.color.colorPrimary;
    public static final int counterBackground = R.color.counterBackground;
    public static final int primary = R.color.primary;
    public static final int requiredText = R.color.requiredText;
    public static final int statusBar = R.color.statusBar;
    public static final int statusBarColor = R.color.statusBarColor;
    public static final int surveyTint = R.color.surveyTint;
}
