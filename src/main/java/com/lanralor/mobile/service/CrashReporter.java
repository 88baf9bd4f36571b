/*
 * Installs itself as the process's default uncaught-exception handler, logs each crash through
 * DbLogger, then passes the exception to the handler that was installed before it.
 */
package com.lanralor.mobile.service;

import android.util.Log;

import com.lanralor.mobile.util.DbLogger;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter() {
        // Saved before replacement, so each new instance chains to whatever handler was current
        // when it was built.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }


    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {

        // Guarded so a failure inside DbLogger still reaches the previous handler.
        try {
            DbLogger.logCritical("QA", "\n<br>########## Crash detected ##########\n" +
                    throwable +
                    "\n<br>############# End of report #############");
        } catch (Throwable fatal) {
            Log.e("QA", fatal.toString());
        }
        defaultHandler.uncaughtException(thread, throwable);
    }
}
