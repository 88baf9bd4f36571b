/*
 * Application entry point that sets up logging, the evidence handler, configuration and crash
 * reporting, then holds onCreate until the AWS mobile client finishes initializing. DbLogger is
 * configured and initialized first so the later steps can log through it.
 */
package com.lanralor.mobile3.direct;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.lanralor.mobile.EvidenceHandlerRegistry;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.service.CrashReporter;
import com.lanralor.mobile.util.DbLogger;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;

import java.util.concurrent.CountDownLatch;

public class LanralorApp extends MultiDexApplication {

    private static final String logTag = LanralorApp.class.getSimpleName();

    CrashReporter service;
    @Override
    public void onCreate() {
        super.onCreate();

        // Debug logging follows the build: it is on only when the app is marked debuggable.
        DbLogger.setDebugEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE);
        DbLogger.init(getApplicationContext().getContentResolver());
        DbLogger.logDebug("app", "Debug enabled");



        // LanralorExtensionDirect.onEvidenceSaved reads this instance back through getInstance.
        EvidenceHandlerRegistry.setInstance(new LanralorExtensionDirect());

        LanralorConfig.loadConfig(getApplicationContext(), Boolean.TRUE);

        service = new CrashReporter();

        // The count is one and each callback counts down, so await returns after a success or an
        // error alike.
        final CountDownLatch latch = new CountDownLatch(1);

        // Blocks until the mobile client reports its initialization result
        AWSMobileClient.getInstance().initialize(getApplicationContext(), new Callback<UserStateDetails>() {
            @Override
            public void onError(Exception exception) {
                Log.e(logTag, "onError: Initialization error of the mobile client", exception);
                latch.countDown();
            }

            @Override
            public void onResult(UserStateDetails userState) {
                Log.d(logTag, "onResult: user state: " + userState.getUserState());
                latch.countDown();
            }
        });

        try {
            // If the wait is interrupted, the stack trace is printed and onCreate returns without
            // waiting further.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
}
