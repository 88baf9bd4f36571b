package com.lanralor.mobile.res;

/**
 * styleSecond is exactly 200 above styleFirst. Both are above every StringIds value and below
 * dimenFirst.
 */
public final class StyleIds {
    public static final int styleFirst = 2131951873;
    public static final int styleSecond = 2131952073;

    // Named ids, each equal to its resource's id in the linked R class.
    public static final int appTheme = R.style.AppTheme;
    public static final int popupTheme = R.style.PopupTheme;
}
