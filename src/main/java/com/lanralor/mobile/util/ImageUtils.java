/*
 * Decides whether a path string names readable image data, either a content URI opened through the
 * ContentResolver or a local file, picks a readable path for an upload and computes a power-of-two
 * decode sample size.
 */
package com.lanralor.mobile.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.lanralor.mobile.model.UploadVO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utils for checking access to image files and content uris
 */
public class ImageUtils {
    public static boolean canReadPath(String path, Context context) {
        Uri uri = Uri.parse(path);
        if (uri == null) {
            return false;
        }
        if (isContentUri(uri)) {
            return canOpenUri(uri, context);
        }
        // Uri.fromFile always yields the file scheme, so every non-content path reaches the
        // File.canRead check.
        if (isFileUri(path)) {
            return canReadFile(path);
        }
        return false;
    }

    public static boolean isFileUri(String path) {
        Uri uri = Uri.fromFile(new File(path));
        if (uri == null) {
            return false;
        }
        return uri.getScheme() != null && uri.getScheme().equals("file");
    }

    public static boolean canOpenUri(Uri uri, Context context) {
        boolean canOpen = false;
        try {
            // The stream is opened only to test access and closed at once; a null stream or any
            // IOException counts as unreadable.
            InputStream stream = context.getContentResolver().openInputStream(uri);
            if (stream != null) {
                canOpen = true;
                stream.close();
            }
        } catch (FileNotFoundException ignored) {
        } catch (IOException ignored) {
        }
        return canOpen;
    }

    public static boolean isContentUri(Uri uri) {
        return uri.getScheme() != null && uri.getScheme().equals("content");
    }

    public static boolean canReadFile(String path) {
        File file = new File(path);
        try {
            return file.canRead();
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Doubles the factor while halfHeight/s and halfWidth/s both still exceed the request, so
        // when s ends above 1 both decoded sides stay above the request; 4000x3000 into 1000x1000
        // gives halves 2000x1500, s becomes 2, then 750 stops the loop, decoding at 2000x1500.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (true) {
                if (halfHeight / inSampleSize <= reqHeight || halfWidth / inSampleSize <= reqWidth) {
                    break;
                }
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static String getReadablePath(UploadVO upload) {
        String filePath = upload.filePath;
        String managedPath = upload.getManagedPath();
        // The managed copy is preferred, but only when it exists and is readable.
        if (managedPath == null || !new File(managedPath).exists() || !new File(managedPath).canRead()) {
            managedPath = null;
        }
        if (managedPath == null && filePath != null) {
            try {
                File file = new File(filePath);
                if (file.exists() && file.canRead()) {
                    managedPath = filePath;
                } else {
                    Uri uri = Uri.parse(filePath);
                    // A content URI string is accepted without opening it, unlike canReadPath.
                    if (uri != null && isContentUri(uri)) {
                        managedPath = filePath;
                    }
                }
            } catch (SecurityException ignored) {
                // A SecurityException is logged and leaves the result null.
                DbLogger.logWarning("ImageUtil", "Attempting to read inaccessible file " + filePath);
            }
        }
        return managedPath;
    }
}
