package com.android.internal;

/**
 * Stand-in for the few framework resources of a Samsung firmware that com.android.server.TvoutService
 * reads (its TV-out toasts) beside one of the stock framework. It is used only for the compile-only
 * check of that service (tools/prebuild.sh is not involved; see pom.xml, execution vendor-check) and
 * never reaches the app's class path, where the real com.android.internal.R of android-all stays.
 */
public final class R {
    public static final class string {
        public static final int tvout_plugged = 0x01040900;
        public static final int tvout_unplugged = 0x01040901;
        public static final int allshare_cast_unplugged = 0x01040902;
        public static final int home_theater_connnected = 0x01040903;
    }

    public static final class bool {
        public static final int config_dreamsEnabledByDefault = 0x01110000;
    }
}
