/*
 * Callback interface for photo capture: start and stop notices, raw picture bytes, and the
 * saved-photo result with its bitmap and output file.
 */
package com.lanralor.mobile;

import android.graphics.Bitmap;

import java.io.File;

public interface PhotoCaptureListener {
    void onPhotoData(final byte[] data);
    void onCaptureStopped();
    void onPhotoSaved(Boolean success, long photoTimestamp, Bitmap bitmap, byte[] data, File outputImageFile);
    void onCaptureStarted();
}
