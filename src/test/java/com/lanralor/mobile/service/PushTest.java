/*
 * Drives one push data message through FCMService and NotificationService and checks its effects.
 * The KeepingJobScheduler shadow records each JobWorkItem that FCMService enqueues. push() hands
 * the recorded item's intent straight to a new NotificationService, then returns the single
 * notification posted. A local broadcast receiver registered before each test counts
 * WORK_ORDERS_UPDATED broadcasts into updates, and the tests check that count together with the
 * WORKORDERS_DIRTY preference.
 */
package com.lanralor.mobile.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

import static com.lanralor.mobile.SignInSteps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 20: a data message handed to FCMService as the Firebase host hands it (the MESSAGING_EVENT
 * intent) is enqueued for NotificationService, which marks the work orders dirty, tells the lists
 * (WORK_ORDERS_UPDATED) and posts the notification; a message with broken JSON changes nothing but
 * is still shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.KeepingJobScheduler.class)
public class PushTest {

    /** Robolectric's JobScheduler, keeping the work items that it otherwise drops. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class KeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static because Robolectric creates the shadow instance itself, so it is shared across
         * tests and listen() has to clear it. Items are kept in enqueue order.
         */
        static final List<JobWorkItem> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Recorded before delegating, so the item is kept whatever the superclass does with
            // it; the superclass result is passed through unchanged.
            work.add(item);
            return super.enqueue(job, item);
        }
    }

    private Application app;
    /**
     * Number of WORK_ORDERS_UPDATED broadcasts received; JUnit builds a new test instance per
     * method, so each test starts at zero.
     */
    private int updates;

    @Before
    public void listen() {
        app = ApplicationProvider.getApplicationContext();
        // Cleared so that push() sees only this test's item; its size check of exactly 1 depends
        // on it.
        KeepingJobScheduler.work.clear();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { updates++; }
        }, new IntentFilter("WORK_ORDERS_UPDATED"));
    }

    /** The message reaches FCMService; the enqueued work then runs in NotificationService as the job would. */
    private Notification push(String json, String message) {
        // The message id is derived from the JSON's hash, so the two tests send different ids; the
        // json and message extras carry what the service parses and shows.
        Intent event = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "m-" + json.hashCode())
                .putExtra("from", "000000000000")
                .putExtra("json", json)
                .putExtra("message", message);
        // handleIntent is called directly with the delivery intent and must enqueue exactly one
        // work item.
        Robolectric.buildService(FCMService.class).create().get().handleIntent(event);
        assertEquals(1, KeepingJobScheduler.work.size());
        ServiceController<NotificationService> job = Robolectric.buildService(NotificationService.class).create();
        // The work runs synchronously here rather than through the scheduler, and the service is
        // destroyed before idling so its lifecycle has ended when the results are read.
        job.get().onHandleWork(KeepingJobScheduler.work.get(0).getIntent());
        job.destroy();
        idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification is expected for both valid and broken JSON.
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    @Test
    public void workOrderUpdateMarksDirtyAndNotifies() {
        // The count of 2 in the JSON is what the notification's number must show below.
        Notification shown = push("{\"timestamp\":1797000000,\"count\":2}", "WO-5001 was rescheduled");

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("WORKORDERS_DIRTY", false));
        assertEquals(1, updates);
        assertEquals("LANRALOR: Project Update", shadowOf(shown).getContentTitle().toString());
        assertEquals("WO-5001 was rescheduled", shadowOf(shown).getContentText().toString());
        assertEquals(2, shown.number);
    }

    @Test
    public void brokenJsonLeavesWorkOrdersAlone() {
        // Truncated JSON: the dirty flag must stay at its default false and no broadcast may be
        // sent, yet the message text is still shown.
        Notification shown = push("{\"timestamp\":", "Garbled update");

        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("WORKORDERS_DIRTY", false));
        assertEquals(0, updates);
        assertEquals("Garbled update", shadowOf(shown).getContentText().toString());
    }
}
