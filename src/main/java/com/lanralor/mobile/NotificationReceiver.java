/*
 * Logs every received broadcast and hands the intent unchanged to NotificationService through
 * JobIntentService.enqueueWork, so the work runs in the background after onReceive returns.
 */
package com.lanralor.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.lanralor.mobile.service.NotificationService;
import com.lanralor.mobile.util.DbLogger;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DbLogger.logDebug("NotificationReceiver", "Received notification intent: " + intent);

        JobIntentService.enqueueWork(context, NotificationService.class, 1, intent);
    }
}
