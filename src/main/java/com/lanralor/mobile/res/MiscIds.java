/*
 * Holds a single integer literal, miscId, as a compile-time constant.
 */
package com.lanralor.mobile.res;

public final class MiscIds {
    public static final int miscId = 2131296256;
}
