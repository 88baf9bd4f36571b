package com.lanralor.mobile.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Factory for creating PendingIntents with FLAG_IMMUTABLE on Android 12+ (API 31)
 * while using the given flags on older versions.
 */
public final class PendingIntentFactory {

    /**
     * Single shared instance. Callers reach the methods through PendingIntentFactory.Companion.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        /**
         * Determines the PendingIntent flags based on the SDK version.
         * On Android 12+, FLAG_IMMUTABLE is combined with the given flags.
         * On Android 11 and below, the given flags are used unchanged.
         *
         * @param baseFlags The flags requested by the caller
         * @return The flags to use for the current SDK version
         */
        private int getImmutableFlags(int baseFlags) {
            // The caller's flags are combined with FLAG_IMMUTABLE on API 31+, so flags such as
            // FLAG_UPDATE_CURRENT and FLAG_ONE_SHOT keep their effect. FLAG_MUTABLE cannot be set
            // together with FLAG_IMMUTABLE, so it is cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return (baseFlags & ~PendingIntent.FLAG_MUTABLE) | PendingIntent.FLAG_IMMUTABLE;
            } else {
                return baseFlags;
            }
        }

        /**
         * Creates an activity PendingIntent with appropriate flags.
         *
         * @param context The context
         * @param requestCode The request code
         * @param intent The intent to wrap
         * @param flags The flags requested by the caller
         * @return A PendingIntent configured for the current SDK version
         */
        public PendingIntent getActivityPendingIntent(Context context, int requestCode, Intent intent, int flags) {
            // requestCode separates intents that are otherwise equal; DeviceUtils.nextRequestCode
            // can supply distinct ones.
            return PendingIntent.getActivity(context, requestCode, intent, getImmutableFlags(flags));
        }

        /**
         * Creates a broadcast PendingIntent with appropriate flags.
         *
         * @param context The context
         * @param requestCode The request code
         * @param intent The intent to wrap
         * @param flags The flags requested by the caller
         * @return A PendingIntent configured for the current SDK version
         */
        public PendingIntent getBroadcastPendingIntent(Context context, int requestCode, Intent intent, int flags) {
            return PendingIntent.getBroadcast(context, requestCode, intent, getImmutableFlags(flags));
        }
    }
}
