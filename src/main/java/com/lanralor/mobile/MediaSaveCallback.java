/*
 * Receives the result of a media save: either an error message, or the saved record's id,
 * thumbnail, bytes and file.
 */
package com.lanralor.mobile;

import android.graphics.Bitmap;

import java.io.File;

public interface MediaSaveCallback {

    public void onError2(String errorMessage);
    public void onSuccess(long recordId, Bitmap thumbnail, byte[] imageData, String errorMessage, File bundleFile);

}
