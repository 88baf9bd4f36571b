/*
 * Keeps one shared object per process that queues the background upload job and gathers the status
 * the upload service reports into two LiveData streams for the UI. schedule talks to JobScheduler.
 * The setters and refresh feed the private fields that updateSubtitle folds into one banner line,
 * while pendingCount is posted directly. Every update goes through postValue, so callers may
 * report from worker threads.
 */
package com.lanralor.mobile.service;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.lanralor.mobile.data.DataStore;

/**
 * Schedules ScheduledUploadService through JobScheduler and holds the upload status that the
 * service reports, for the home screen's upload banner.
 */
public class UploadScheduler {
    // JobIntentService ids 1 (NotificationService) and 100 (ServerTimeService) share the app's
    // JobScheduler id space.
    static final int UPLOAD_JOB_ID = 10;
    /**
     * Created lazily under the class lock and holding only the application context, so it never
     * keeps an Activity alive.
     */
    private static UploadScheduler instance;

    private final Context context;
    private final MutableLiveData<String> subtitle = new MutableLiveData<>();
    /**
     * Starts at 0 so observers see a number before the first refresh or setRemaining.
     */
    private final MutableLiveData<Integer> pendingCount = new MutableLiveData<>(0);
    private String lastError;
    private boolean running;
    private int failedCount;

    private UploadScheduler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UploadScheduler getInstance(Context context) {
        if (instance == null)
            instance = new UploadScheduler(context);
        return instance;
    }

    /**
     * Queues the upload job unless it is already queued or running; with pref wifi_only it waits
     * for an unmetered network.
     */
    public void schedule() {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // When a job with this id is already scheduled the request is dropped, so that job keeps
        // the network rule it was built with even if wifi_only has changed since.
        if (jobScheduler.getPendingJob(UPLOAD_JOB_ID) != null)
            return;
        // Read at each schedule call: true limits the job to unmetered networks, and false lets
        // any connected network start it.
        boolean wifiOnly = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wifi_only", false);
        JobInfo job = new JobInfo.Builder(UPLOAD_JOB_ID, new ComponentName(context, ScheduledUploadService.class))
                .setRequiredNetworkType(wifiOnly ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
                .build();
        jobScheduler.schedule(job);
    }

    /** Recounts the uploads still pending. */
    public void refresh() {
        pendingCount.postValue(DataStore.Companion.getInstance(context).getCount());
        updateSubtitle();
    }

    public LiveData<String> getSubtitle() {
        return subtitle;
    }

    public LiveData<Integer> getPendingCount() {
        return pendingCount;
    }

    public void setLastError(String error) {
        lastError = error;
        updateSubtitle();
    }

    public void setRemaining(int remaining) {
        pendingCount.postValue(remaining);
    }

    public void setRunning(boolean running) {
        this.running = running;
        updateSubtitle();
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
        updateSubtitle();
    }

    private void updateSubtitle() {
        // Precedence is a non-empty last error, then a failure count, then the running flag. For
        // example, lastError null, failedCount 2 and running true give "2 failed". With none of
        // them set, null is posted.
        String text = null;
        if (!TextUtils.isEmpty(lastError))
            text = lastError;
        else if (failedCount > 0)
            text = failedCount + " failed";
        else if (running)
            text = "Uploading";
        // postValue delivers on the main thread, and if several posts land before it runs,
        // observers see only the last text.
        subtitle.postValue(text);
    }
}
