/*
 * Callback that receives progress as a whole-number percentage complete.
 */
package com.lanralor.mobile.model;

public interface ProgressListener {
    void onProgress(int percentComplete);
}
