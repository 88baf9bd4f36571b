/*
 * Receives Firebase Cloud Messaging callbacks. Data messages are copied into an ADD_NOTIFICATION
 * intent and queued as background work for NotificationService. A new registration token is stored
 * in default shared preferences under gcm_regid before PushRegistrationManager checks it.
 */
package com.lanralor.mobile.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanralor.mobile.util.DbLogger;

import java.util.Map;

public class FCMService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        DbLogger.logDebug("FCMService", "message received: " + message);
        Context context = getApplicationContext();

        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction("ADD_NOTIFICATION");

        Map<String,String> data = message.getData();

        // A message with no data payload is only logged here and never reaches
        // NotificationService.
        if (data.size() > 0) {
            DbLogger.logDebug("FCMService", "Enqueuing work for NotificationService");
            intent.putExtra("json", data.get("json"));
            intent.putExtra("message", data.get("message"));
            // enqueueWork expects the same job id, here 1, on every call for a given service
            // class.
            JobIntentService.enqueueWork(context, NotificationService.class, 1, intent);
        }
    }

    @Override
    public void onNewToken(String token)
    {
        DbLogger.logInfo("FCMService","New FCM token issued.");

        Context appContext = getApplicationContext();

        // apply() updates the in-memory preferences at once, so any later read of them sees the
        // new token even though the disk write happens later.
        PreferenceManager.getDefaultSharedPreferences(appContext)
                .edit()
                .putString("gcm_regid", token)
                .apply();

        new PushRegistrationManager(appContext).checkValidation();
    }
}
