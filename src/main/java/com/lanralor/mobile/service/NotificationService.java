/*
 * Turns push payloads into one grouped work-order notification. FCMService queues ADD_NOTIFICATION
 * intents; onHandleWork parses the JSON extra, records the message in a timestamp-keyed map,
 * updates the counters and reposts under id 100 with text built from the five newest entries.
 * onCreate must run first: it reads preferences, creates the notifier and restores state from
 * notifications.json, which onDestroy rewrites. A CANCEL_NOTIFICATION or action-less intent clears
 * everything, and JSON carrying an action starts a support request instead of a notification.
 */
package com.lanralor.mobile.service;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.view.WorkOrderActivity;
import com.lanralor.mobile.NotificationReceiver;
import com.lanralor.mobile.geocoding.SupportRequestTask;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.res.DrawableIds;
import com.lanralor.mobile.res.StringIds;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.PendingIntentFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.CharBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationService extends JobIntentService {
   /**
    * Messages keyed by timestamp; the descending view lists the newest first, and a repeated
    * timestamp is stored only once.
    */
   private TreeMap<Long, String> notifications;
   /**
    * Distinct messages since the last clear, including ones beyond the five written to disk;
    * drives the "more" line and when the work-order label replaces the content text.
    */
   private int notificationCount;
   /**
    * Sum of each message's "count" field, 1 when absent; shown as the notification number once
    * above 1.
    */
   private int totalItems;
   private String workOrderLabel;
   private String oemCode;
   private String preferredPhone;
   /**
    * Both pending intents are built on the first showNotification and reused after that.
    */
   private PendingIntent contentIntent;
   private PendingIntent cancelIntent;
   private SharedPreferences preferences;
   private NotificationManagerCompat notifier;

   public NotificationService() {
      this.notifications = new TreeMap<>();
   }

   @TargetApi(26)
   private void createNotificationChannel() {
      // The channel id must match the one given to NotificationCompat.Builder in showNotification;
      // creating an existing channel again leaves it in place, so running this on every onCreate
      // does not duplicate it.
      NotificationChannel notificationChannel = new NotificationChannel("projectNotifications", this.getString(StringIds.notificationChannelName), 3);
      Object notificationService = this.getSystemService("notification");
      if (notificationService == null) {
         DbLogger.logError("NotificationService", "Unable to acquire notification manager service");
      } else {
         ((NotificationManager)notificationService).createNotificationChannel(notificationChannel);
      }

   }

   /**
    * Lists the newest messages one per line, at most five, then a "more" line. With seven messages
    * and notificationCount 7, indexes 0 to 4 are appended, then at index 5 the format gets 7 - 5 =
    * 2 and the loop stops.
    */
   private String buildNotificationText() {
      StringBuilder builder = new StringBuilder();
      Resources resources = this.getResources();
      int index = 0;

      for(Iterator<String> iterator = this.notifications.descendingMap().values().iterator(); iterator.hasNext(); ++index) {
         String msg = iterator.next();
         if (index >= 5) {
            builder.append(String.format(resources.getString(StringIds.moreNotificationsFormat), this.notificationCount - index));
            break;
         }

         builder.append(msg);
         // Leaves no trailing newline after the last message when five or fewer are listed.
         if (index < this.notificationCount - 1) {
            builder.append('\n');
         }
      }

      return builder.toString();
   }

   /**
    * Writes the counters and the five newest messages as JSON to notifications.json, replacing
    * earlier content; older messages are dropped while notificationCount still counts them.
    */
   private void saveNotifications() {
      JSONObject saveInformation = new JSONObject();

      try {
         saveInformation.put("totalItems", this.totalItems);
         saveInformation.put("notificationCount", this.notificationCount);
      } catch (JSONException e) {
      }

      JSONArray loS = new JSONArray();
      int idx = 0;
      Iterator<Map.Entry<Long, String>> iterator = this.notifications.descendingMap().entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry<Long, String> entry = iterator.next();
         // Same cap of five as buildNotificationText, so the file holds what the notification
         // shows.
         if (idx >= 5) {
            break;
         }

         JSONObject loI = new JSONObject();

         try {
            loI.put("timestamp", entry.getKey());
            loI.put("message", entry.getValue());
         } catch (JSONException e) {
            // A failed entry ends the list; entries already added are still saved.
            break;
         }

         loS.put(loI);
         ++idx;
      }

      try {
         saveInformation.put("notifications", loS);
      } catch (JSONException e) {
         return;
      }

      try {
         FileOutputStream fileOutputStream = this.openFileOutput("notifications.json", 0);
         Throwable primaryError = null;

         // The stream is closed in every case; if the write failed, a close error is attached as
         // suppressed so the write error is the one rethrown and caught below as IOException.
         try {
            byte[] bts = saveInformation.toString().getBytes();
            fileOutputStream.write(bts);
         } catch (Throwable e) {
            primaryError = e;
            throw e;
         } finally {
            if (fileOutputStream != null) {
               if (primaryError != null) {
                  try {
                     fileOutputStream.close();
                  } catch (Throwable closeError) {
                     primaryError.addSuppressed(closeError);
                  }
               } else {
                  fileOutputStream.close();
               }
            }

         }
      } catch (FileNotFoundException e) {
         DbLogger.logWarning("NotificationService", "BUG: file not found when trying to open notification save file");
      } catch (IOException e) {
         DbLogger.logWarning("NotificationService", "BUG: Unable to save notification save file");
      }

   }

   /**
    * Resets memory and the posted notification; the file keeps the old entries until onDestroy
    * rewrites it.
    */
   private void clearNotifications() {
      this.notifications.clear();
      this.totalItems = 0;
      this.notificationCount = 0;
      // Only the post made under the WorkOrderUpdate tag is removed; one posted under
      // FCMNotification stays.
      this.notifier.cancel("WorkOrderUpdate", 100);
   }

   /**
    * Restores what saveNotifications wrote and, if any message came back, reposts them silently;
    * with no file the counters keep their defaults.
    */
   private void loadNotifications() {
      File file = this.getFileStreamPath("notifications.json");

      FileReader fileReader;
      try {
         fileReader = new FileReader(file);
      } catch (FileNotFoundException e) {
         return;
      }

      JSONObject jSave = null;
      CharBuffer buffer = CharBuffer.allocate((int)file.length());

      String readText;
      try {
         fileReader.read(buffer);
         ((Buffer) buffer).position(0);
         readText = buffer.toString();
         jSave = new JSONObject(readText);
      } catch (IOException e) {
         // an unreadable save file leaves nothing to restore
      } catch (JSONException e) {
         // Malformed JSON clears counters, map and the posted notification; jSave stays null so
         // nothing is restored.
         this.clearNotifications();
      } finally {
         try {
            fileReader.close();
         } catch (IOException e) {
         }

      }

      if (jSave != null) {
         JSONArray jNotifications;
         try {
            jNotifications = jSave.getJSONArray("notifications");
            // All three keys are required; if any is missing the state is reset and loading stops.
            this.totalItems = jSave.getInt("totalItems");
            this.notificationCount = jSave.getInt("notificationCount");
         } catch (JSONException e) {
            this.clearNotifications();
            return;
         }

         readText = null;
         int size = jNotifications.length();

         for(int i = 0; i < size; ++i) {
            JSONObject jNotification = null;

            String message = null;
            try {
               jNotification = jNotifications.getJSONObject(i);
               message = jNotification.getString("message");
               this.notifications.put(jNotification.getLong("timestamp"), message);
            } catch (JSONException e) {
               // A bad entry is skipped and zeroes totalItems, so the restored notification shows
               // no number; the other entries still load.
               this.totalItems = 0;
            }

            // With exactly one saved entry its message becomes the content text; otherwise the
            // work-order label is used.
            if (size == 1) {
               readText = message;
            }
         }

         if (readText == null) {
            readText = this.workOrderLabel;
         }

         if (this.notifications.size() > 0) {
            // Posted silently so restoring on start does not set the lights.
            this.showNotification(this.buildNotificationText(), readText, "WorkOrderUpdate", true);
         }
      }

   }

   /**
    * Posts or replaces the notification under the given tag and id 100, with summary as the
    * expanded text and text as the collapsed line.
    */
   private void showNotification(String summary, String text, String tag, boolean silent) {
      // Once more than one message is counted, the collapsed line shows the work-order label
      // rather than a single message.
      if (this.notificationCount > 1) {
         text = this.workOrderLabel;
      }

      if (this.contentIntent == null) {
         Intent contentTargetIntent = (new Intent(this, WorkOrderActivity.class)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
         this.contentIntent = PendingIntentFactory.Companion.getActivityPendingIntent(this, 0, contentTargetIntent, 0);
      }

      if (this.cancelIntent == null) {
         Intent cancelTargetIntent = (new Intent("CANCEL_NOTIFICATION")).setClass(this.getApplicationContext(), NotificationReceiver.class);
         this.cancelIntent = PendingIntentFactory.Companion.getBroadcastPendingIntent(this.getApplicationContext(), 0, cancelTargetIntent, 0);
      }

      NotificationCompat.Builder notificationBuilder = (new NotificationCompat.Builder(this, "projectNotifications")).setSmallIcon(DrawableIds.notificationIcon).setContentTitle(this.oemCode + ": Project Update").setStyle(new NotificationCompat.BigTextStyle().bigText(summary)).setDeleteIntent(this.cancelIntent).setContentText(text).setPriority(3);
      // Only new messages set the light pattern; restored ones skip it.
      if (!silent) {
         notificationBuilder.setLights(-16711936, 200, 2000);
      }

      if (this.totalItems > 1) {
         notificationBuilder.setNumber(this.totalItems);
      }

      notificationBuilder.setContentIntent(this.contentIntent);
      // An empty tag falls back to FCMNotification.
      if (TextUtils.isEmpty(tag)) {
         tag = "FCMNotification";
      }

      this.notifier.notify(tag, 100, notificationBuilder.build());
   }

   /**
    * Builds an unattended support request from stored config and user details and runs
    * SupportRequestTask on the thread-pool executor, so onHandleWork does not wait for it; a
    * failure is only logged.
    */
   private void requestSupport(String reason) {
      UserInfo userInfo = UserInfo.getInstance(this.getApplicationContext());
      String apiKey = this.preferences.getString(LanralorConfig.ConfigKey.lanralor_api_key.toString(), (String)null);
      String url = this.preferences.getString(LanralorConfig.ConfigKey.lanralor_support_url.toString(), (String)null);
      String preferredEmail = this.preferences.getString("preferred_email", (String)null);
      // A null reason becomes empty, so the message ends right after the colon.
      String placeholder = reason == null ? "" : reason;
      String msg = "Unattended support request: " + placeholder;
      DbLogger.logNotice("NotificationService", "Received support request trigger");
      (new SupportRequestTask(
              this.getApplicationContext(), 
              (error) -> {
                 if (!TextUtils.isEmpty(error)) {
                    DbLogger.logWarning("NotificationService", "Unattended support request failed: " + error);
                 }

              }, userInfo.email, preferredEmail, 
              this.oemCode, apiKey, url, Boolean.FALSE, this.preferredPhone)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{msg});
   }

   @Override
   protected void onHandleWork(@NonNull Intent intent) {
      DbLogger.logDebug("NotificationService", "Received work " + intent);
      // When the user has turned notifications off nothing is posted, but messages are still
      // recorded and later saved.
      boolean suppress = !this.notifier.areNotificationsEnabled();
      if (intent.getExtras() != null && "ADD_NOTIFICATION".equals(intent.getAction())) {
         String jsonIntentString = intent.getExtras().getString("json");
         String notificationMessage = intent.getExtras().getString("message");
         String tag = "WorkOrderUpdate";
         // A plain message without a json extra is not added to the map; it is posted under the
         // FCMNotification tag.
         if (TextUtils.isEmpty(jsonIntentString)) {
            boolean loggedInElsewhere = notificationMessage != null && notificationMessage.equals("Notifications are disabled because you logged in on another device.");
            if (loggedInElsewhere) {
               // Drops the token that FCMService stored under gcm_regid.
               this.preferences.edit().remove("gcm_regid").apply();
            }

            tag = "FCMNotification";
         } else {
            parsed: {
               JSONObject json;
               String action;
               try {
                  json = new JSONObject(jsonIntentString);
                  if (!json.has("action")) {
                     long timestamp;
                     if (json.has("timestamp")) {
                        timestamp = json.getLong("timestamp");
                     } else {
                        // Falls back to the current time in seconds, so 1234567 ms becomes the key
                        // 1234.
                        timestamp = System.currentTimeMillis() / 1000L;
                     }

                     // Work orders are flagged for reload even when the message turns out to be a
                     // repeat.
                     PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("WORKORDERS_DIRTY", true).apply();
                     // A timestamp already in the map counts as a repeat: counters stay and the
                     // earlier message is kept, but the notification is still reposted.
                     if (!this.notifications.containsKey(timestamp)) {
                        this.totalItems += json.has("count") ? json.getInt("count") : 1;
                        this.notifications.put(timestamp, notificationMessage);
                        ++this.notificationCount;
                     }

                     // LocalBroadcastManager delivers only to receivers registered in this
                     // process.
                     LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("WORK_ORDERS_UPDATED"));
                     break parsed;
                  }

                  action = json.getString("action");
               } catch (JSONException e) {
                  // Invalid JSON, or a bad timestamp, count or action value, skips recording and
                  // still reaches the post below unless notifications are off.
                  break parsed;
               }

               // action messages never show a notification of their own
               suppress = true;

               try {
                  // Any other action is ignored; a missing "who" field skips the request.
                  if (action.equals("requestSupport")) {
                     this.requestSupport(json.getString("who"));
                  }
               } catch (JSONException e) {
               }
            }
         }

         if (!suppress) {
            this.showNotification(this.buildNotificationText(), notificationMessage, tag, false);
         }
      } else if (intent.getAction() == null || intent.getAction().equals("CANCEL_NOTIFICATION")) {
         DbLogger.logDebug("NotificationService", "Resetting notifications");
         this.clearNotifications();
      }

   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every handler uses the fields set here, so onCreate must finish before onHandleWork runs.
      this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
      String label = this.preferences.getString(LanralorConfig.ConfigKey.wo_label.name(), "work order");
      this.workOrderLabel = String.format(this.getResources().getString(StringIds.workOrderUpdateFormat), label);
      this.oemCode = this.preferences.getString(LanralorConfig.ConfigKey.oem_code.name(), "PRV");
      this.preferredPhone = this.preferences.getString("preferred_phone", "");
      this.notifier = NotificationManagerCompat.from(this.getApplicationContext());
      // Notification channels exist only from API 26.
      if (Build.VERSION.SDK_INT >= 26) {
         this.createNotificationChannel();
      }

      // Called last because loading may post or cancel through the notifier and reads
      // workOrderLabel and oemCode.
      this.loadNotifications();
   }

   @Override
   public void onDestroy() {
      // State is written only here, so changes made while the service runs reach disk only when it
      // is destroyed.
      this.saveNotifications();
      super.onDestroy();
   }
}
