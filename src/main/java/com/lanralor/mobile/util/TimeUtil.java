package com.lanralor.mobile.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

/**
 * Simple utility which checks whether auto-time and auto-time-zone are enabled and airplane mode is off,
 * and reads the stored server time.
 *
 */
public class TimeUtil {
    /**
     * Returns 1 only when automatic time and time zone are on and airplane mode is off. It returns
     * 0 in every other case, including when a setting is missing.
     */
    public static int isAutoTimeEnabled(Context context){
        //get the correct system or global settings
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
            return readGlobalAutoTime(context);
        } else {
            return readSystemAutoTime(context);
        }
    }

    @TargetApi(17)
    private static int readGlobalAutoTime(Context context){
        // Stays 0 if any setting lookup throws, so a missing setting counts as disabled.
        int ret = 0;
        //Settings.Global is available since API 17
        try {
            if(Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME) == 1 &&
                    Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE) == 1 &&
                    Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON)==0) {
                ret = 1;
            }
        } catch (Settings.SettingNotFoundException e) {
            DbLogger.logWarning("TimeUtil", "Could not find AUTO_TIME System Setting, exception: " + e.toString());
        }
        return ret;
    }

    private static int readSystemAutoTime(Context context){
        //return the associated auto time zone setting only if the
        //auto time setting is present and set to auto time enabled
        int ret = 0;
        try {
            // On releases below Honeycomb only AUTO_TIME and airplane mode are checked. The time
            // zone condition is added just below for later releases.
            int atOn = (Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME) == 1) ? 1 : 0;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                atOn = (atOn!=0) && (Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME_ZONE) == 1) ? 1 : 0;
            }
            if(atOn!=0 && Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON)==0) {
              ret = 1;
            }

        } catch (Settings.SettingNotFoundException snfe) {
            DbLogger.logWarning("TimeUtil", "Could not find AUTO_TIME System Setting, exception: " + snfe.toString());
        }
        return ret;
    }

    /**
     * Returns -1 when no value is stored or it is not an integer.
     */
    public static int getServerTime(Context ctx) {
        int result = -1;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String serverTimeString = CryptoUtils.encryptWithDefaultKey(prefs.getString("serverTime", ""));

        if (!TextUtils.isEmpty(serverTimeString)) {
            try {
                // An unparseable value is removed below, so later calls return -1 straight away
                // instead of failing again.
                result = Integer.valueOf(serverTimeString);
            } catch (NumberFormatException e) {
                // error parsing the preference, remove it
                prefs.edit().remove("serverTime").apply();
            }
        }

        return result;
    }
}
