/*
 * Static device helpers whose only shared state is one atomic counter. Request codes come from
 * that counter and wrap inside a 24-bit range. Battery figures are read from the sticky
 * ACTION_BATTERY_CHANGED broadcast without keeping a receiver registered. The activity's
 * orientation is locked to the portrait or landscape variant that matches the display's current
 * rotation.
 */
package com.lanralor.mobile.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import java.util.concurrent.atomic.AtomicInteger;

public final class DeviceUtils {

    /**
     * Starts at 1, so the first call to nextRequestCode returns 2.
     */
    private static AtomicInteger requestCodeCounter = new AtomicInteger(1);

    public static int nextRequestCode() {
        for (;;) {
            int currentValue = requestCodeCounter.get();
            int nextValue = currentValue + 1;
            // Keeps codes within 24 bits: after 0xFFFFFF the next value is 1, so 0 is never
            // returned.
            if (nextValue > 0xFFFFFF) {
                nextValue = 1;
            }
            // If another thread moved the counter between get and compareAndSet, the loop rereads
            // and retries, so concurrent callers each get a distinct value.
            if (requestCodeCounter.compareAndSet(currentValue, nextValue)) {
                return nextValue;
            }
        }
    }

    public static int getBatteryLevel(Context context) {
        // A null receiver just returns the current sticky battery intent, so nothing needs
        // unregistering; if it is null, the level stays 0.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = 0;
        int plugged = 0;

        if (batteryIntent != null) {
            int level_raw = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // Converts to a percentage, e.g. level 45 with scale 50 gives 90.
            level = Math.round(((float) level_raw / scale) * 100.0f);
        }

        // Any charging source makes the result -1 instead of a level.
        return plugged > 0 ? -1 : level;
    }

    public static boolean isPluggedIn(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = 0;

        if (batteryIntent != null) {
            plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        }

        return plugged != 0;
    }

    @TargetApi(10)
    public static void setOrientation(int orientation, Activity activity) {
        WindowManager windowManager = activity.getWindowManager();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Picks the reverse variant from the current rotation, e.g. portrait requested at
                // ROTATION_180 locks to reverse portrait; below API 9 only the plain constants are
                // used.
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
            } else {
                if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_180) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            }
        }

        activity.setRequestedOrientation(requestedOrientation);
    }
}
