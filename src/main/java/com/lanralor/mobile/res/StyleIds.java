package com.lanralor.mobile.res;

/**
 * styleSecond is exactly 200 above styleFirst. Both are above every StringIds value and below
 * dimenFirst.
 */
public final class StyleIds {
    public static final int styleFirst = 2131951873;
    public static final int styleSecond = 2131952073;
}
