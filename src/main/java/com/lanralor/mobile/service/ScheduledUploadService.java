/*
 * Works through the upload rows in UploadsProvider one at a time, as a JobService. onStartJob
 * starts a ping, and onPingResult calls startUploads, which moves to a worker thread that calls
 * processNextUpload. That method picks the lowest _id row whose work order is ready and runs an
 * UploadTask with this service as callback. onResult records the outcome and calls
 * processNextUpload again until nothing qualifies. The single in-flight currentUpload,
 * failedUploadMessages, remainingCount and the static jobParams are shared with the receivers
 * registered in onCreate, which pause, cancel or stop the job.
 */
package com.lanralor.mobile.service;

import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.preference.PreferenceManager;

import app.workorders.sync.PingListener;

import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.LanralorConfig.ConfigKey;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.res.DrawableIds;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.EvidenceTypeMapper;
import com.lanralor.mobile.util.PendingIntentFactory;
import com.lanralor.mobile.util.TimeUtil;
import com.lanralor.mobile.util.ValidationException;
import com.lanralor.mobile.view.UploadListActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class ScheduledUploadService extends JobService implements Callback, PingListener {
    private static final String LOG_TAG = ScheduledUploadService.class.getSimpleName();
    /**
     * initActionNames fills these in with the package name as prefix, so they stay null until a
     * service instance has been created.
     */
    public static String broadcastStatusAction, pendingCountAction, pingSuccessAction, pauseAction, stopServiceAction, markCompleteAction, restartAllFailedAction, retryFailedAction, webServiceErrorAction;
    /**
     * Set by onStartJob and read by the static UploadServiceBroadcastReceiver to reach the running
     * service.
     */
    private static ScheduledUploadService instance;
    public static String errorCountKey = "ERROR_COUNT";
    /**
     * Static so that receivers and callbacks, which get no parameters of their own, can finish the
     * job that onStartJob was given.
     */
    private static JobParameters jobParams;
    /**
     * initActionNames replaces this with a label carrying the app version, and it keeps this value
     * when the version lookup fails.
     */
    public static String appLabel = "AcmeServices";
    /**
     * Uploads still to send, failed rows excluded; set by countPendingUploads and lowered by one,
     * never below 0, on each success or final failure.
     */
    private static int remainingCount = 0;
    SharedPreferences prefs;
    /**
     * quietNotifications stops showNotification from logging each message; running is what
     * statusStore and onStopJob report.
     */
    boolean running = false, stopRequested = false, quietNotifications;
    Context appContext;
    String packageName, workOrderLabel;
    private PushRegistrationManager uploadScheduler;
    private UploadScheduler statusStore;
    private androidx.core.app.NotificationManagerCompat notificationManager;
    private PendingIntent launchIntent, uploadListIntent;
    private TaskStarter pinger;
    /**
     * The one upload in flight; processNextUpload starts nothing while it is set, and onResult,
     * onComplete or a cancellation clears it.
     */
    private UploadVO currentUpload = null;
    /**
     * Held weakly, so readers must check get() for null before cancelling.
     */
    private WeakReference<UploadTask> currentTask = null;
    private ConnectivityReceiver connectivityReceiver;
    private CertifiedLocationManager serverClock;
    private BroadcastReceiver pauseReceiver, serverTimeReceiver, cancelReceiver;
    private UploadServiceBroadcastReceiver webServiceErrorReceiver;
    /**
     * Row _id to the text shown in the failure notification, in insertion order; loadFailedUploads
     * rebuilds it from UPLOAD_ERROR rows, and its size is subtracted from the remaining count.
     */
    private LinkedHashMap<Long, String> failedUploadMessages = new LinkedHashMap<>();
    /**
     * parentId to a pending count; onResult lowers it on each success and drops the key1 entry
     * when a completion upload succeeds.
     */
    private HashMap<String, Integer> pendingByParent = new HashMap<>();
    /**
     * Field name (key2, key4, evidenceType, fileType) to a map from each value seen to the number
     * of successful uploads carrying it.
     */
    private HashMap<String, HashMap<String, Integer>> progressCounts = new HashMap<>();
    private String statusMessage, oemCode;
    private int successCount = 0, retryCount = 0;

    /**
     * Looks at every non-complete upload whose parentId equals this upload's dependencyId, in _id
     * order. The first one with three or more failures makes this upload unsendable: the user is
     * told, the upload is stored with failureCount 3 and a message, and false is returned. Rows
     * still pending with fewer than three failures do not block, so true only means that no
     * dependency has given up.
     */
    private boolean dependenciesSatisfied(UploadVO upload) {
        String selection = "uploadStatus!=? AND parentId=?";
        String[] selectionArgs = {"UPLOAD_COMPLETE", upload.dependencyId};

        ContentResolver resolver = getContentResolver();
        UploadVO _dUpload = null;
        Cursor c = resolver.query(UploadsProvider.contentUri, null, selection, selectionArgs, "_id ASC");
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    _dUpload = UploadsProvider.fromCursor(c);
                    if (_dUpload != null && _dUpload.failureCount >= 3) {
                        notifyUser("Upload Failure!", "All dependent uploads must be uploaded first!  Please retry any upload errors.", 2);
                        updateUploadRecord(upload, 3, "Cannot upload until all dependencies are uploaded");
                        return false;
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        return true;
    }

    /**
     * Writes one log entry listing each field and its value counts, e.g. "Upload progress:", then
     * "key2: " and an indented "A: 4" line; an empty map logs nothing.
     */
    private void logProgress(HashMap<String, HashMap<String, Integer>> pc) {
        StringBuilder progressMsg = new StringBuilder();
        for (String key : pc.keySet()) {
            HashMap<String, Integer> counters = pc.get(key);
            progressMsg.append("\n").append(key).append(": ");
            for (Map.Entry<String, Integer> e : counters.entrySet()) {
                progressMsg.append("\n    ").append(e.getKey()).append(": ").append(e.getValue());
            }
        }
        if (progressMsg.length() > 0) {
            progressMsg.insert(0, "Upload progress:");
            DbLogger.logInfo(LOG_TAG, progressMsg.toString());
        }
    }

    /**
     * When a message is given, adds the current upload's error to failedUploadMessages. It then
     * rebuilds failure notification 3 from all stored messages, or cancels it when none remain.
     * Passing null only refreshes the notification, which loadFailedUploads and onResult rely on.
     * The phone vibrates only when a new message was added here.
     */
    void reportFailures(String message) {
        boolean showedNotification = false;
        if (!TextUtils.isEmpty(message)) {
            if (currentUpload != null) {
                StringBuilder msgBlock = new StringBuilder();
                // Same layout as loadFailedUploads, so live failures and reloaded failures read
                // alike.
                msgBlock.append(EvidenceTypeMapper.getLabel(currentUpload.fileType)).append(": ")
                        .append(currentUpload.key2).append(" / ")
                        .append(currentUpload.key4).append(" / ")
                        .append(currentUpload.evidenceType)
                        .append("\nError: ").append(message);
                message = msgBlock.toString();
                DbLogger.logNotice(LOG_TAG, message);
                showedNotification = true;
                failedUploadMessages.put(currentUpload._id, message);
            }
        }
        int fails = failedUploadMessages.size();

        if (fails > 0) {
            // Five messages are shown, then a count of the rest. With 8 failures, line reaches 6
            // after the fifth message, so the tail reads "…3 more". With 5 or fewer, every message
            // is listed.
            int line = 1;
            int max = 5; // max error messages to show in one notification
            StringBuilder failMsg = new StringBuilder();
            for (String msg : failedUploadMessages.values()) {
                failMsg.append(msg + "\n\n");
                line++;
                if (line > max && fails > max) {
                    failMsg.append("…" + (fails - line + 1) + " more");
                    break;
                }
            }
            String display, suffix = "";
            // A single failure names the current upload's key2 when an upload is in flight.
            if (fails == 1) {
                display = "An item failed to upload";
                if (currentUpload != null) display = "An item in " + currentUpload.key2 + " failed to upload";
            } else {
                display = "Items failed to upload";
                suffix = "s";
            }

            showNotification("Item Upload" + suffix + " Failed", display, failMsg.toString().trim(),
                    3, showedNotification, fails);
        } else {
            notificationManager.cancel(3);
        }
    }

    /**
     * Clears the status message so that statusStore and the broadcast show no error, then ends the
     * job without a reschedule.
     */
    private void finishIdle(JobParameters params) {
        statusMessage = null;
        pushStatus(null);
        finishJob(params);
    }

    /**
     * Reset any uploads that were interrupted by exiting the app because they may be stuck on "Upload Running"
     * if the app got exited while an upload was running.
     */
    private void resetInterruptedUploads() {
        // Failure counts are reset as well, so an interrupted upload gets a fresh set of three
        // tries.
        ContentValues vals = new ContentValues();
        vals.put("uploadStatus", "PENDING_UPLOAD");
        vals.put("failureCount", 0);
        String selection = "uploadStatus=?";
        String[] selectionArgs = {"UPLOAD_RUNNING"};
        getContentResolver().update(UploadsProvider.contentUri, vals, selection, selectionArgs);
    }

    /**
     * Enqueues ServerTimeService at most once per round. The flag is cleared here and set again
     * only when SERVER_TIME_DONE arrives, so later job starts queue no further request while one
     * is pending.
     */
    private void requestServerTime() {
        if (timeSyncPending) {
            timeSyncPending = false;
            Intent st = new Intent(getApplicationContext(), ServerTimeService.class);
            JobIntentService.enqueueWork(getApplicationContext(), ServerTimeService.class, 100, st);
        }
    }

    private void notifyUser(String title, String message, int key) {
        showNotification(title, message, "", key, false, 0);
    }

    /**
     * Posts a notification on the "uploadNotifications" channel under the given id. Callers use 1
     * for progress and status, 2 for warnings and 3 for failures, and posting the same id again
     * replaces the earlier notification. Id 1 gets no light or vibration; the other ids blink red
     * and vibrate only when alert is set. Id 3 opens UploadListActivity through a PendingIntent
     * that is made once and then reused; all other ids use launchIntent.
     */
    private void showNotification(String title, String message, String longMsg, int key, boolean alert, int count) {
        if (oemCode != null)
            title = oemCode + ": " + title;

        androidx.core.app.NotificationCompat.Builder mBuilder = new androidx.core.app.NotificationCompat.Builder(appContext, "uploadNotifications");
        if (key != 1) {
            mBuilder.setLights(Color.RED, 1000, 3000);
            if (alert)
                mBuilder.setVibrate(new long[]{0, 250, 250, 250});
        }
        mBuilder.setContentTitle(title);
        mBuilder.setSmallIcon(DrawableIds.uploadNotificationIcon);
        mBuilder.setContentText(message);
        // 2 is NotificationCompat.PRIORITY_MAX; on Android O and later the channel's importance
        // applies instead.
        mBuilder.setPriority(2);

        if (!TextUtils.isEmpty(longMsg))
            mBuilder.setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(longMsg));
        if (count > 1)
            mBuilder.setNumber(count);

        if (key != 3) {
            mBuilder.setContentIntent(launchIntent);
        } else {
            if (uploadListIntent == null) {
                Intent intent = new Intent(appContext, UploadListActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                uploadListIntent = PendingIntentFactory.Companion.getActivityPendingIntent(appContext, 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
            }
            mBuilder.setContentIntent(uploadListIntent);
        }
        notificationManager.notify(key, mBuilder.build());
        // The message is logged only when quietNotifications is off, which processNextUpload
        // arranges on every tenth success.
        if (!quietNotifications) {
            DbLogger.logInfo(LOG_TAG, message);
        }
    }

    /**
     * Posts a progress notification on id 1 for the listed file types; any other type, tracking
     * included, gets none.
     */
    private void showUploadNotification() {
        // Update us if we are in the middle of uploading
        if (currentUpload == null)
            return;

        if (currentUpload.fileType.equalsIgnoreCase("completion"))
            notifyUser("Uploading " + workOrderLabel + "update", "Sending update for "+workOrderLabel+": " + currentUpload.getPicTitle(), 1);
        else if (currentUpload.fileType.equalsIgnoreCase("survey")) {
            String survey = prefs.getString(ConfigKey.survey_label.toString(), "Survey");
            notifyUser("Uploading " + survey, "Uploading " + survey + " for " + currentUpload.getPicTitle(), 1);
        } else if (currentUpload.fileType.equalsIgnoreCase("picture"))
            notifyUser("Uploading Photo", "Uploading photo for " + currentUpload.getPicTitle(), 1);
        else if (currentUpload.fileType.equalsIgnoreCase("checkin"))
            notifyUser("Uploading Check-in", "Uploading check-in for " + currentUpload.getPicTitle(), 1);
        else if (currentUpload.fileType.equals("workOrder"))
            notifyUser("Uploading "+workOrderLabel+"Sync", "Sending "+workOrderLabel+": "+currentUpload.getPicTitle(), 1);
    }

    /**
     * Only PENDING_UPLOAD rows move to PENDING_WORKORDER_SYNC. The workOrder row itself is
     * excluded, so it stays eligible to be sent. A null id changes nothing.
     */
    private void markWorkOrderPendingSync(String workOrderId) {
        // Hold the work order's other pending uploads until the work order itself is uploaded
        if (workOrderId == null)
            return;

        ContentValues values = new ContentValues();

        String selection = "fileType!=? AND key1=? AND uploadStatus=?";
        String[] selectArgs = {"workOrder", workOrderId, "PENDING_UPLOAD"};

        values.put("uploadStatus", "PENDING_WORKORDER_SYNC");
        getContentResolver().update(UploadsProvider.contentUri, values, selection, selectArgs);
    }

    /**
     * Returns true when no workOrder row with this key1 is still incomplete, or when one is but
     * the current upload is a workOrder itself. In the blocked case, markWorkOrderPendingSync
     * parks the work order's other pending uploads. Callers must make the candidate current first,
     * because uploadingWO is read from currentUpload. A null id fails the current upload and
     * returns false; a null cursor counts as ready.
     */
    private boolean isWorkOrderReady(String workOrderId) {
        boolean ready = false;
        boolean uploadingWO = currentUpload != null && "workOrder".equals(currentUpload.fileType);
        if (workOrderId != null) {
            String[] projection = {"_id", "uploadStatus"};
            String[] args = {"workOrder", workOrderId, "UPLOAD_COMPLETE"};
            Cursor c = getContentResolver().query(UploadsProvider.contentUri,
                    projection, "fileType=?"
                            + " AND key1=?"
                            + " AND uploadStatus!=?", args, null);

            if (c != null) {
                ready = true;
                if (c.getCount() != 0) {
                    markWorkOrderPendingSync(workOrderId);
                    ready = uploadingWO;
                }
                c.close();
            } else {
                ready = true;
            }
        } else {
            if (currentUpload != null) {
                failCurrentUpload("Upload has Work Order ID of null. Can't upload.");
            }
        }
        return ready;
    }

    /**
     * Writes the given error, the remaining count, the running flag and the failure count to
     * statusStore. It then broadcasts statusMessage, not the argument, to this package only;
     * stopWithError sets both to the same text.
     */
    private void pushStatus(String notification) {
        statusStore.setLastError(notification);
        statusStore.setRemaining(remainingCount);
        statusStore.setRunning(running);
        statusStore.setFailedCount(failedUploadMessages.size());
        sendBroadcast(new Intent("UPLOAD_SVC_STATUS").setPackage(getPackageName()).putExtra("UPLOAD_SVC_STATUS", statusMessage));
    }

    /**
     * Runs after a successful ping. Refreshes the labels and the OEM prefix from preferences and
     * creates the channel on Android O and later. It asks for server time and validation when they
     * are due, then moves the queue work off the calling thread.
     */
    private void startUploads() {
        workOrderLabel = prefs.getString(ConfigKey.wo_label.toString(), "work order").toLowerCase(Locale.ENGLISH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        oemCode = prefs.getString(ConfigKey.oem_code.toString(), null);

        // Request the server time at most every two hours while it is in use
        if (TimeUtil.isAutoTimeEnabled(appContext) == 0) {
            long currentElapsedRealtime = SystemClock.elapsedRealtime();
            long lastUpdateElapsedRealtime = UserInfo.getInstance(appContext).getLastServerTimeElapsed();
            // Server time is requested when none has been recorded, when elapsedRealtime is below
            // the stored value (it restarts at boot), or after 7,200,000 ms. For example, a stored
            // 1,000,000 and a current 8,300,000 pass the 8,200,000 mark and trigger a request.
            if (lastUpdateElapsedRealtime == 0 || currentElapsedRealtime < lastUpdateElapsedRealtime
                    || currentElapsedRealtime >= (lastUpdateElapsedRealtime + 7200000L)) {
                requestServerTime();
            }
        }

        // Check the validation at most every hour
        long currentElapsedRealtime = SystemClock.elapsedRealtime();
        // Uses the same stored timestamp with a 3,600,000 ms window, so validation runs on every
        // start until a server time has been recorded.
        long lastUpdateElapsedRealtime = UserInfo.getInstance(appContext).getLastServerTimeElapsed();
        if (lastUpdateElapsedRealtime == 0 || currentElapsedRealtime < lastUpdateElapsedRealtime
                || currentElapsedRealtime >= lastUpdateElapsedRealtime + 3600000L) {
            uploadScheduler.checkValidation();
        }

        // Start a thread to check for more uploads
        runInBackground(jobParams);
    }

    /**
     * Each call starts a new plain thread. From here, processNextUpload runs off the main thread,
     * while the broadcast callbacks arrive on the main thread, and both sides read and change
     * currentUpload.
     */
    private void runInBackground(final JobParameters params) {
        Thread worker = new Thread(new Runnable() {
            public void run() {
                resumeOrProcess(params);
            }
        });
        worker.start();
    }

    /**
     * Registers five receivers, which stay registered until onDestroy. webServiceErrorAction must
     * already be set by initActionNames, which onCreate calls first.
     */
    private void registerReceivers() {
        webServiceErrorReceiver = new UploadServiceBroadcastReceiver();
        registerReceiver(webServiceErrorReceiver, new IntentFilter(webServiceErrorAction));
        pauseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (currentTask != null) {
                    UploadTask task = currentTask.get();
                    if (task != null)
                        task.cancel(true);
                }
                stopWithError(jobParams, "Uploads Paused");
            }
        };
        IntentFilter pauseFilter = new IntentFilter("PAUSE_UPLOADS");
        registerReceiver(pauseReceiver, pauseFilter);


        serverTimeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Re-arms requestServerTime once the previous request reports done.
                timeSyncPending = true;
            }
        };
        IntentFilter serverTimeFilter = new IntentFilter("SERVER_TIME_DONE");
        registerReceiver(serverTimeReceiver, serverTimeFilter);


        cancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onUploadCancelled();
            }
        };
        registerReceiver(cancelReceiver, new IntentFilter("CANCEL_UPLOAD"));


        //Connectivity listener
        connectivityReceiver = new ConnectivityReceiver();
        // Only broadcasts that mark connectivity as lost stop the job; see ConnectivityReceiver.
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Builds each public action string as the package name plus a suffix, e.g. ".PAUSE". Sets
     * appLabel to "Acme Services" plus the version name; a lookup failure is logged and leaves
     * appLabel as it was.
     */
    private void initActionNames() {
        packageName = appContext.getPackageName();
        retryFailedAction = packageName + ".RETRY_FAILED";
        webServiceErrorAction = packageName + ".WEB_SERVICE_ERROR";
        restartAllFailedAction = packageName + ".RESTART_ALL_FAILED";
        markCompleteAction = packageName + ".MARK_COMPLETE";
        stopServiceAction = packageName + ".STOP_SERVICE";
        pauseAction = packageName + ".PAUSE";
        pingSuccessAction = packageName + ".PING_SUCCESS";
        broadcastStatusAction = packageName + ".BROADCAST_UPLOADER_STATUS";
        pendingCountAction = packageName + ".PENDING_COUNT";
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            appLabel = "Acme Services " + version;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not retrieve app version from PackageInfo.");
            DbLogger.logError(LOG_TAG, "Could not retrieve app version from PackageInfo:" + e);
        }
    }

    /**
     * Prepares the notification manager and the launcher-style PendingIntent used by every
     * notification except id 3. FLAG_CANCEL_CURRENT replaces any earlier intent with the same
     * request code.
     */
    private void initNotifications() {
        notificationManager = androidx.core.app.NotificationManagerCompat.from(appContext);
        Intent launchAppIntent = new Intent(this, UploadListActivity.class).addCategory(Intent.CATEGORY_LAUNCHER).setAction(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent = PendingIntentFactory.Companion.getActivityPendingIntent(this, 0, launchAppIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * The UploadTask calls this with an empty string on success and an error text otherwise.
     * Tracking rows are deleted on success, counted on each failure up to three, and deleted on a
     * failure that finds failureCount already at 3. Other rows update the counters, the
     * notifications and the stored record. In every case currentUpload is cleared and
     * processNextUpload picks the next row.
     */
    @Override
    public void onResult(String error) {
        boolean success = error.isEmpty();
        if (currentUpload != null && currentUpload.fileType.equals("tracking")) {
            // Tracking uploads are deleted when complete or after three failures.
            Uri contentUri;
            if (success) {
                contentUri = ContentUris.withAppendedId(UploadsProvider.contentUri, currentUpload._id);
                getContentResolver().delete(contentUri, null, null);
            } else if (currentUpload.failureCount < 3) {
                //Record this upload attempt, but don't change the status
                currentUpload.failureCount++;
                updateUploadRecord(currentUpload, currentUpload.failureCount, error);
                DbLogger.logDebug(LOG_TAG, "GPS upload failure count: " + currentUpload.failureCount);
            } else {
                contentUri = ContentUris.withAppendedId(UploadsProvider.contentUri, currentUpload._id);
                getContentResolver().delete(contentUri, null, null);
            }
        } else if (currentUpload != null) {
            if (success) {
                remainingCount = Math.max(remainingCount - 1, 0);
                successCount++;
                currentUpload.uploadStatus = "UPLOAD_COMPLETE";
                deleteManagedFile();
                // The snapshot keeps the finished counts. A reset clears progressCounts and builds
                // new inner maps, so the maps copied here stay untouched for logProgress.
                HashMap<String, HashMap<String, Integer>> pc = new HashMap<>();
                pc.putAll(progressCounts);
                boolean resetPc = updateProgressCounts();
                // Completion is shown, and logged, on every tenth success and when nothing
                // remains; e.g. successCount 30 with 4 remaining shows "30 complete, 4 remaining".
                if (successCount % 10 == 0 || remainingCount == 0) {
                    quietNotifications = false;
                    notifyUser("Upload Complete", successCount + " complete, " + remainingCount + " remaining", 1);
                }
                if (resetPc) logProgress(pc);
                // A row that failed earlier and has now succeeded is removed from the failure
                // notification.
                if (failedUploadMessages.containsKey(currentUpload._id)) {
                    failedUploadMessages.remove(currentUpload._id);
                    reportFailures(null);
                }
                pushStatus(null);


                // See if we can update group progress

                Integer count = pendingByParent.get(currentUpload.parentId);
                if (count != null)
                    pendingByParent.put(currentUpload.parentId, Math.max(--count, 0));


                if (currentUpload.fileType.equalsIgnoreCase("completion"))
                    pendingByParent.remove(currentUpload.key1);
            } else {
                // A "VERSION:" prefix marks a required upgrade. The prefix is stripped before the
                // text is shown and stored. If this failure is the third, the status is
                // overwritten with UPLOAD_ERROR below.
                if (error.startsWith("VERSION:")) {
                    currentUpload.uploadStatus = "VERSION";
                    error = error.replaceFirst("^VERSION:", "");
                    notifyUser("Upgrade Required", error, 2);
                }
                currentUpload.failureCount++;
                // The third failure ends automatic retries: failureCount going from 2 to 3 marks
                // the row UPLOAD_ERROR, takes it off the remaining count and adds it to the
                // failure notification. At lower counts the status is kept, so a pending row is
                // picked up again on the next pass.
                if (currentUpload.failureCount >= 3) {
                    currentUpload.uploadStatus = "UPLOAD_ERROR";
                    remainingCount = Math.max(remainingCount - 1, 0);
                    reportFailures(error);
                }
            }
            // On success the error is the empty string, so the stored errorMsg is cleared as well.
            updateUploadRecord(currentUpload, currentUpload.failureCount, error);
        }

        currentUpload = null;
        processNextUpload(jobParams); // call again to see if items remain
    }

    /**
     * Handles CANCEL_UPLOAD. If the row of the upload in flight no longer exists in the provider,
     * its task is cancelled and currentUpload is cleared. Failures are then reloaded so deleted
     * rows drop out of the notification. processNextUpload then moves on, or only logs if the
     * current upload still exists.
     */
    private void onUploadCancelled() {
        if (currentUpload != null && currentTask != null &&
                currentTask.get() != null) {
            String selection = "_id=?";
            String[] selectionArgs = {String.valueOf(currentUpload._id)};
            String[] projection = {"_id"};
            Cursor c = getContentResolver().query(UploadsProvider.contentUri,
                    projection, selection, selectionArgs, null);
            // Was the record in the database deleted?
            if (c != null) {
                if (c.getCount() == 0) {
                    // Cancel the task
                    currentTask.get().cancel(true);
                    currentUpload = null;
                }
                c.close();
            }
        }
        loadFailedUploads(); //Clear any failed upload sets for uploads that were deleted.
        processNextUpload(jobParams);
    }

    /**
     * Checks airplane mode, the upload_enabled preference and mounted external storage, in that
     * order. The first check that fails throws a ValidationException, whose message
     * processNextUpload turns into the job's status.
     */
    private void checkPreconditions() throws ValidationException {
        // are we in airplane mode?
        if (Settings.System.getInt(appContext.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
            DbLogger.logWarning(LOG_TAG, "Finishing job because airplane mode is on");
            throw new ValidationException("Airplane Mode Enabled");
        }
        // are uploads enabled?
        if (!prefs.getBoolean(ConfigKey.upload_enabled.toString(), true)) {
            notifyUser("Uploads Disabled", "Enable uploads to begin uploading.", 1);
            // Further notifications go unlogged until processNextUpload or a success resets the
            // flag.
            quietNotifications = true;
            DbLogger.logWarning(LOG_TAG, "Finishing job due to uploads disabled");
            throw new ValidationException("Uploads Disabled");
        }
        // no need to try if there's no access to disc
        if (Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED) != 0) {
            DbLogger.logWarning(LOG_TAG, "SD Card NOT Mounted!  Paused Uploads.");
            notifyUser("SD Card NOT Mounted!", "You must mount your SD Card before you can upload", 2);
            throw new ValidationException("SD Card Not Mounted");
        }
    }

    /**
     * Selects and starts the next upload unless one is in flight. Rows in PENDING_UPLOAD or
     * PENDING_GROUP_COMPLETE are read in _id order, and the first whose work order is ready wins;
     * uploads of a blocked work order are parked along the way. The job ends idle when no row
     * qualifies and ends with an error when a dependency has failed. A row with an unvalidated
     * creator is failed, and the method calls itself again.
     */
    private void processNextUpload(JobParameters params) {
        if (currentUpload == null) {
            try {
                checkPreconditions();
            } catch (ValidationException e) {
                stopWithError(params, e.getMessage());
                return;
            }

            ContentResolver resolver = appContext.getContentResolver();
            ArrayList<String> selectionArgs = new ArrayList<>();
            selectionArgs.add("PENDING_UPLOAD");
            selectionArgs.add("PENDING_GROUP_COMPLETE");

            // Sift through the uploads until one is found whose work order is ready
            try {
                // This may throw an SQLiteBlobTooBigException when the survey answer JSON is too
                // large for the cursor.
                Cursor c = resolver.query(UploadsProvider.contentUri, null,
                        "uploadStatus IN(?,?)", selectionArgs.toArray(new String[selectionArgs.size()]), "_id ASC");
                if (c != null) {
                    int count = c.getCount();
                    // moveToFirst also returns false for an empty cursor. The count check tells
                    // that case, where the loop below ends at once with currentUpload null, apart
                    // from rows that could not be read.
                    boolean moved = c.moveToFirst();
                    if (count > 0 && !moved) {
                        // Rows could not be read, so fall back to querying a single row
                        c.close();
                        currentUpload = queryNextUpload("uploadStatus IN(?,?)", selectionArgs);
                    } else {
                        // process each upload
                        while (!c.isAfterLast()) {
                            // Each candidate is made current before isWorkOrderReady, which reads
                            // it, and a rejected candidate is cleared again.
                            currentUpload = UploadsProvider.fromCursor(c);
                            // Check whether the work order has uploaded, or this is it
                            if (isWorkOrderReady(currentUpload.key1)) {
                                break;
                            } else {
                                currentUpload = null;
                                c.moveToNext();
                            }
                        }
                        c.close();
                    }
                }
            } catch (SQLiteBlobTooBigException | IllegalStateException e) {
                // Either exception leads to queryNextUpload, which examines only the lowest _id
                // row.
                currentUpload = queryNextUpload("uploadStatus IN(?,?)", selectionArgs);
            }

            //Update Remaining Count
            countPendingUploads(false);

            // if there are no additional waiting uploads
            if (currentUpload == null) {
                finishIdle(params);
                return; // There's nothing left to do.
            } else if (currentUpload.dependencyId != null && !dependenciesSatisfied(currentUpload)) {
                currentUpload = null;
                stopWithError(jobParams, "Dependent Upload Failure");
                return; // Stop when the dependency has not been uploaded.
            }

            // Notifications are logged only on each tenth success: successCount 20 logs, while 21
            // through 29 stay quiet.
            quietNotifications = (successCount % 10) != 0;

            // Notify the user that we are uploading
            showUploadNotification();

            // An unvalidated or missing creator fails the row at the limit of 3, so it is not
            // retried, and the search restarts with currentUpload cleared.
            if (hasUnvalidatedUser()) {
                String msgFormat = "Upload: File contained UNVALIDATED USER! createdBy: %s prefs.createdBy: %s createdBySubUser: %s prefs.createdBySubUser: %s";
                String message = String.format(msgFormat, currentUpload.createdBy, prefs.getString("created_by", "(blank)"), currentUpload.createdBySubUser, prefs.getString("created_by_subuser", "(blank)"));
                DbLogger.logError(LOG_TAG, message);
                failCurrentUpload(message);
                currentUpload = null;
                processNextUpload(params);
            } else {
                statusMessage = "Working";
                // Run the upload in an AsyncTask
                UploadTask task = new UploadTask(getApplicationContext(), currentUpload, "", "", "", this);
                // Only a weak reference is kept; the task reports back through onResult on this
                // service.
                currentTask = new WeakReference<>(task);
                task.execute();
            }
        }
        else {
            DbLogger.logDebug(LOG_TAG, "**** _currentUpload still in progress ****");
        }
    }

    /**
     * Marks the current upload failed with the failure limit of 3. It is taken off the remaining
     * count at once, clamped at 0, because it will not be retried automatically.
     */
    private void failCurrentUpload(String message) {
        currentUpload.uploadStatus = "UPLOAD_ERROR";
        remainingCount = Math.max(remainingCount - 1, 0);
        reportFailures(message);
        updateUploadRecord(currentUpload, 3, message);
    }

    /**
     * Examines only the lowest _id row that matches selection. The row is made current so that
     * isWorkOrderReady can judge it. If its work order is not ready, null is returned even when
     * later rows could be sent. Otherwise its surveyAnswerJSON is read in a second query through
     * the URI with the id appended.
     */
    private UploadVO queryNextUpload(String selection, ArrayList<String> selectionArgs) {
        ContentResolver resolver = appContext.getContentResolver();
        UploadVO upload = null;
        Cursor c;
        c = resolver.query(UploadsProvider.contentUri, UploadsProvider.getColumns(),
                selection, selectionArgs.toArray(new String[selectionArgs.size()]), "_id ASC LIMIT 1");
        if (c != null) {
            if (c.moveToFirst()) {
                upload = UploadsProvider.fromCursor(c);
                c.close();
                currentUpload = upload;
                if (isWorkOrderReady(upload.key1)) {
                    c = resolver.query(Uri.withAppendedPath(UploadsProvider.contentUri,
                            String.valueOf(upload._id)), new String[]{"surveyAnswerJSON"},
                            selection, selectionArgs.toArray(new String[selectionArgs.size()]), "_id ASC LIMIT 1");
                    if (c != null) {
                        if (c.moveToFirst()) {
                            upload.surveyAnswerJson = c.getString(0);
                        }
                        c.close();
                    }
                } else {
                    upload = null;
                }
            } else {
                c.close();
            }
        }
        return upload;
    }

    /**
     * @return Number of uploads that are neither complete nor failed, tracking excluded
     */
    private int countPendingUploads(boolean details) {
        // Reloads failures first, so the subtraction below uses the current UPLOAD_ERROR rows.
        // With 12 non-complete, non-tracking rows of which 2 failed, remainingCount becomes 10.
        // With details set, it also logs the per-status counts and the progress counts.
        loadFailedUploads();
        ContentResolver resolver = getApplicationContext().getContentResolver();
        String selection = "uploadStatus!=? AND fileType!=?";
        String[] selectionArgs = {"UPLOAD_COMPLETE", "tracking"};
        Cursor c = resolver.query(UploadsProvider.contentUri, new String[]{"_id","uploadStatus"}, selection, selectionArgs, null);
        if (c != null) {
            HashMap<String, Long> countMap = new HashMap<>();
            int statusCol = c.getColumnIndex("uploadStatus");
            while (c.moveToNext()) {
                String status = c.getString(statusCol);

                if (status != null) {
                    Long l = countMap.get(status);
                    if (l != null) {
                        countMap.put(status, ++l);
                    } else {
                        countMap.put(status, 1L);
                    }
                }
            }
            if (c.getCount() > 0 && details) {
                StringBuilder details_msg = new StringBuilder("\n<br>Pending counts:\n<br>");
                for (String s : countMap.keySet()) {
                    details_msg.append(s).append(": ").append(countMap.get(s)).append("\n<br>");
                }
                // Drops the final character before logging.
                DbLogger.logInfo(LOG_TAG, details_msg.substring(0, details_msg.length() - 1));
            }
            if (details) logProgress(progressCounts);
            remainingCount = Math.max(c.getCount() - failedUploadMessages.size(), 0);
            c.close();
        }
        return remainingCount;
    }

    /**
     * Reached through UploadServiceBroadcastReceiver on a web service error. The running task is
     * cancelled, and the user is told which network is awaited according to the wifi_only
     * preference. The job then ends with that status and is not rescheduled.
     */
    private void handleNetworkLost() {
        if (currentTask != null) {
            UploadTask task = currentTask.get();
            if (task != null)
                task.cancel(true);
        }
        if (prefs.getBoolean("wifi_only", false)) {
            notifyUser("Waiting for WiFi network connectivity...", "Uploads paused until WiFi network is restored.", 1);
            statusMessage = "Waiting for WiFi";
        } else {
            notifyUser("Waiting for network connectivity...", "Uploads paused until network is restored.", 1);
            statusMessage = "Waiting for connectivity";
        }
        stopWithError(jobParams, statusMessage);
    }

    /**
     * Ends the job without a reschedule, after publishing the error as both the statusStore error
     * and the broadcast status.
     */
    private void stopWithError(JobParameters params, String error) {
        statusMessage = error;
        pushStatus(error);
        finishJob(params);
    }

    /**
     * The order matters here: action names must exist before the receivers are registered, and
     * both receivers and notifications must be ready before any upload work. Rows left in
     * UPLOAD_RUNNING are reset each time the service is created.
     */
    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        statusStore = UploadScheduler.getInstance(appContext);
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        uploadScheduler = new PushRegistrationManager(appContext);
        initActionNames();
        registerReceivers();
        initNotifications();
        resetInterruptedUploads();

        // Runs once per upgrade, clearing "gcm_regid" and the "upgraded" flag together.
        if (prefs.getBoolean("upgraded", false)) {
            prefs.edit()
                    .putString("gcm_regid", "")
                    .putBoolean("upgraded", false)
                    .apply();
        }
        serverClock = CertifiedLocationManager.getInstance(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // Unregisters the five receivers from registerReceivers, then logs the progress counts
        // gathered so far.
        unregisterReceiver(webServiceErrorReceiver);
        unregisterReceiver(pauseReceiver);
        unregisterReceiver(serverTimeReceiver);
        unregisterReceiver(cancelReceiver);
        unregisterReceiver(connectivityReceiver);
        serverClock.stopUpdates();
        logProgress(progressCounts);
        DbLogger.logDebug(LOG_TAG, "ScheduledUploadService destroyed");
        super.onDestroy();
    }

    /**
     * Publishes this instance and its parameters to the static fields, then starts a TaskStarter
     * with this service as listener; uploads begin only from onPingResult. Returning true keeps
     * the job active until jobFinished is called.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        instance = this;
        jobParams = params;
        running = true;

        pinger = new TaskStarter(this, this);
        pinger.startTask();

        statusStore.setRunning(running);
        return running;
    }

    /**
     * The system calls this to stop the job early. A job that was still running asks for a
     * reschedule, through both jobFinished and the return value.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        DbLogger.logDebug(LOG_TAG, "Job cancelled before being completed.");
        stopRequested = true;
        boolean needsReschedule = running;
        running = false;
        statusStore.setRunning(false);

        jobFinished(params, needsReschedule);
        return needsReschedule;
    }

    @Override
    public void onPingResult(Boolean result) {
        // A failed ping ends the job at once, with a status the upload list can show.
        if (result) {
            startUploads();
        } else {
            DbLogger.logWarning(LOG_TAG, "Ping failed. Stopping upload job.");
            stopWithError(jobParams, "Can't Connect to Server");
        }
    }

    /**
     * Runs on the worker thread. If an upload is already in flight, the job is finished here
     * instead of a second upload being started.
     */
    private void resumeOrProcess(JobParameters params) {
        if (currentUpload == null)
            processNextUpload(params);
        else
            finishJob(params);
    }

    /**
     * Unlike onResult, this does not call processNextUpload.
     */
    @Override
    public void onComplete() {
        currentUpload = null;
        statusMessage = null;
    }

    /**
     * Passes false to jobFinished, so the system does not reschedule this run.
     */
    private void finishJob(JobParameters params) {
        DbLogger.logDebug(LOG_TAG, "Job finished!");
        running = false;
        statusStore.setRunning(false);
        jobFinished(params, false);
    }

    // Stops the job when network connectivity is lost.
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlike handleNetworkLost, this leaves the running task alone and only ends the job.
            boolean connectivityLost = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (connectivityLost) {
                Log.v("ACME_NETWORK", "ScheduledUploadService.onReceive connectivity: " + connectivityLost);
                stopWithError(jobParams, "Waiting for Connectivity");
            }
        }
    }

    /**
     * Rebuilds failedUploadMessages from the provider's UPLOAD_ERROR rows, in the same text layout
     * reportFailures uses. It then refreshes or cancels notification 3 from the result.
     */
    void loadFailedUploads() {
        failedUploadMessages.clear();
        String[] columns = {"_id", "errorMsg", "fileType", "key2", "key4", "evidenceType"};
        Cursor c = appContext.getContentResolver().query(UploadsProvider.contentUri,
                columns, "uploadStatus=?", new String[]{"UPLOAD_ERROR"}, null);
        if (c != null) {
            int idCol = c.getColumnIndex("_id");
            int msgCol = c.getColumnIndex("errorMsg");
            int typeCol = c.getColumnIndex("fileType");
            int k2Col = c.getColumnIndex("key2");
            int k4Col = c.getColumnIndex("key4");
            int eCol = c.getColumnIndex("evidenceType");
            StringBuilder failMsg;
            while (c.moveToNext()) {
                if (c.isAfterLast()) break;
                failMsg = new StringBuilder();
                failMsg.append(EvidenceTypeMapper.getLabel(c.getString(typeCol))).append(": ")
                        .append(c.getString(k2Col)).append(" / ")
                        .append(c.getString(k4Col)).append(" / ")
                        .append(c.getString(eCol))
                        .append("\nError: ").append(c.getString(msgCol));
                failedUploadMessages.put(c.getLong(idCol), failMsg.toString());
            }
            c.close();
        }
        reportFailures(null); // This handles including the error messages in the notification icon
    }

    /**
     * @return Whether the counts were reset before counting the current upload
     */
    private boolean updateProgressCounts() {
        // The key2 counter drives resets. When counts exist and the current key2 has not been
        // seen, every field starts over; e.g. counts for key2 A followed by an upload with key2 B
        // leave only B: 1. Each listed field is read from UploadVO by reflection, so it must be a
        // public String field. Empty values are not counted, and a failed lookup skips the field.
        boolean reset = false;
        String[] fields = {"key2", "key4", "evidenceType", "fileType"};

        HashMap<String, Integer> fieldCounts = progressCounts.get("key2");
        // First field is what we measure for progress
        if (fieldCounts != null && fieldCounts.get(currentUpload.key2) == null) {
            reset = true;
            // A new key2 value starts a new set of counts
            progressCounts.clear();
        }

        String data;
        for (String field : fields) {
            try {
                data = (String) UploadVO.class.getField(field).get(currentUpload);
                if (!TextUtils.isEmpty(data)) {
                    HashMap<String, Integer> counter = progressCounts.get(field);
                    // Inner maps are created on first use and put back each time, which also
                    // restores them after a reset.
                    if (counter == null)
                        counter = new HashMap<>();
                    Integer l = counter.get(data);
                    if (l == null)
                        counter.put(data, 1);
                    else
                        counter.put(data, ++l);
                    progressCounts.put(field, counter);
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
            }
        }
        return reset;
    }

    /**
     * @return Whether the upload's creator or sub-user is missing or unvalidated
     */
    private boolean hasUnvalidatedUser() {
        if (currentUpload == null) return false;
        return currentUpload.createdBy == null
                || currentUpload.createdBy.equals("UNVALIDATED USER")
                || currentUpload.createdBySubUser == null
                || currentUpload.createdBySubUser.equals("UNVALIDATED USER");
    }

    /**
     * Writes to the row with this upload's _id: failureCount clamped to 0 through 3, the status
     * (PENDING_UPLOAD when none is set), the managed path and, when given, the error message. A
     * null managed path, as left by deleteManagedFile, is written too. Any result other than one
     * updated row is logged as a warning.
     */
    private void updateUploadRecord(UploadVO upload, int errorCount, String errorMessage) {
        if (upload == null) return;
        if (errorCount < 0) errorCount = 0;
        else if (errorCount > 3)
            errorCount = 3;
        Uri uri = ContentUris.withAppendedId(UploadsProvider.contentUri, upload._id);
        ContentResolver cr = getApplicationContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("failureCount", errorCount);
        if (upload.uploadStatus == null) upload.uploadStatus = "PENDING_UPLOAD";
        values.put("uploadStatus", upload.uploadStatus);
        values.put("managed_path", upload.getManagedPath());
        if (errorMessage != null)
            values.put("errorMsg", errorMessage);
        int updateResult = cr.update(uri, values, null, null);
        if (updateResult != 1) {
            DbLogger.logWarning(LOG_TAG, "Failed to update " + currentUpload.getUUID());
        }
    }

    /**
     * The channel id must match the one showNotification builds with; importance 2 is
     * NotificationManagerCompat.IMPORTANCE_LOW.
     */
    private void createNotificationChannel() {
        androidx.core.app.NotificationChannelCompat channel = new androidx.core.app.NotificationChannelCompat.Builder("uploadNotifications", 2)
                .setName("Acme Screen Capturer Channel").build();
        if (notificationManager != null) notificationManager.createNotificationChannel(channel);
        else
            DbLogger.logError(LOG_TAG, "Unable to acquire notification manager service");
    }

    /**
     * Starts true so that the first due check can request server time; see requestServerTime.
     */
    private boolean timeSyncPending = true;

    /**
     * Called after a successful upload. Removes the local managed file if present, and clears the
     * path whether or not the delete worked, so the following updateUploadRecord stores no path. A
     * failed delete is only logged.
     */
    private void deleteManagedFile() {
        if (currentUpload == null)
            return;

        String managedPath = currentUpload.getManagedPath();
        if (!TextUtils.isEmpty(managedPath)) {
            File managedFile = new File(managedPath);
            if (managedFile.exists() && !managedFile.delete()) {
                DbLogger.logNotice(LOG_TAG, "Failed to delete managed file: " + managedFile.getAbsolutePath());
            }
            currentUpload.setManagedPath(null);
        }
    }


    /**
     * Reaches the running service through the static instance set by onStartJob, so it depends on
     * a job having started; any other action is ignored.
     */
    public static class UploadServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(webServiceErrorAction)) {
                instance.handleNetworkLost();
            }
        }
    }
}
