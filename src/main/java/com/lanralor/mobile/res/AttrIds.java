package com.lanralor.mobile.res;

/**
 * These are the lowest values in these id classes. attrFirst < attrSecond < attrThird, with gaps
 * of 18 and then 12.
 */
public final class AttrIds {
    public static final int attrFirst = 2130771980;
    public static final int attrSecond = 2130771998;
    public static final int attrThird = 2130772010;

    // Named ids, each equal to its resource's id in the linked R class.
    public static final int blink = R.anim.blink;
    public static final int fadeIn = R.anim.fade_in;
    public static final int fadeOut = R.anim.fade_out;
}
