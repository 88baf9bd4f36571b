/*
 * Runs CryptoUtils.verifyPassword on a background thread with the first two strings passed to
 * execute and delivers the boolean to the listener on the main thread.
 */
package com.lanralor.mobile.util;

import android.os.AsyncTask;

/**
 * Async task for getting boolean from a string task
 */
public class BooleanTask extends AsyncTask<String, Void, Boolean> {
    private Listener listener;

    public interface Listener {
        void onResult(boolean result);
    }

    public BooleanTask(Listener listener) {
        this.listener = listener;
    }

    @Override // android.os.AsyncTask
    protected Boolean doInBackground(String... strValue) {
        // Needs at least two arguments; fewer throw ArrayIndexOutOfBoundsException.
        return CryptoUtils.verifyPassword(strValue[0], strValue[1]);
    }

    @Override // android.os.AsyncTask
    protected void onPostExecute(Boolean result) {
        this.listener.onResult(result.booleanValue());
    }
}
