package com.lanralor.mobile.util;

import android.os.AsyncTask;

/**
 * Async task that computes a string in the background and passes it to a callback
 */
public class StringTask extends AsyncTask<String, Void, String> {
    private Callback callback;

    public interface Callback {
        void onResult(String result);
    }

    @Override // android.os.AsyncTask
    protected String doInBackground(String... values) {
        return CryptoUtils.hashPassword(values[0]);
    }

    public StringTask(Callback callback) {
        this.callback = callback;
    }

    @Override // android.os.AsyncTask
    protected void onPostExecute(String result) {
        // Runs on the main thread; the callback must be non-null.
        this.callback.onResult(result);
    }
}
