/*
 * Callback interface through which VideoRecorder reports recording start, stop, progress and
 * errors.
 */
package com.lanralor.mobile;

public interface RecorderListener {

    void onRecordingStarted(String path);

    void onRecordingStopped(String path);

    void onProgress(long millis);

    void onError(Throwable e);

}
