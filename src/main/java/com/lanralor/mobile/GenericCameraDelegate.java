/*
 * Drives one legacy android.hardware.Camera for a photo screen: it opens and releases the device,
 * configures preview size, picture size, flash, focus, exposure and zoom, and runs each capture.
 * loadParameters reads Camera.Parameters once into cachedParameters, the setters edit that object
 * in place, and applyParameters(params) pushes it back. A capture starts in setMetadata, may wait
 * for autofocus, then doCapture2 calls takePicture, and onPictureTaken restarts the preview and
 * hands the JPEG on. The busy flag marks a preview ready for capture, capturing blocks overlapping
 * requests, and handler-posted timeouts recover stalled focus or capture.
 */
package com.lanralor.mobile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.util.DbLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * CameraDelegate implementation built on the legacy android.hardware.Camera API.
 */
public final class GenericCameraDelegate extends CameraDelegate implements
        Camera.AutoFocusCallback, Camera.PictureCallback {
    private static final  String TAG = "CameraDelegateGeneric";


    /**
     * The open device, or null before applyParameters() succeeds and after flushStatistics
     * releases it. Every method here checks it, directly or through loadParameters, before
     * touching the hardware.
     */
    public Camera camera;
    /**
     * Shared parameter cache. loadParameters fills it lazily, flushStatistics clears it, and
     * applyParameters(params) replaces it. Callers edit the returned object, so their changes are
     * in the cache even before they are applied.
     */
    private Camera.Parameters cachedParameters;
    /**
     * Passed as the shutter callback to takePicture. The constructor sets it to null when the
     * ringer is silent or on vibrate.
     */
    private SilentShutterCallback shutterCallback = new SilentShutterCallback();
    /**
     * One reusable instance, so handler.removeCallbacks can cancel the pending autofocus timeout
     * from doCapture2 or onPictureTaken.
     */
    private AutoFocusTimeoutTask autoFocusTimeout = new AutoFocusTimeoutTask();
    /**
     * Created for each capture on quirky devices and cleared in onPictureTaken once image data
     * arrives.
     */
    private PictureTimeoutTask pictureTimeout;
    private RotationHelper orientationHelper;
    /**
     * Recorded in applyParameters() from the camera's smooth-zoom support.
     */
    private boolean smoothZoomSupported;

    /**
     * Shutter callback with an empty body, used only so that a non-null callback reaches
     * takePicture.
     */
    public class SilentShutterCallback implements Camera.ShutterCallback
    {
        @Override
        public void onShutter() {};
    }

    /**
     * Posted by setMetadata before autoFocus. If focusing has not finished when it fires, it
     * cancels focusing and forces the capture.
     */
    private class AutoFocusTimeoutTask implements Runnable
    {
        @Override
        public void run()
        {
            // cancelAutoFocus clears capturing, but doCapture2 sets it again straight away, so the
            // forced capture still runs.
            cancelAutoFocus();
            doCapture2(photoMetadata);
            DbLogger.logNotice(TAG, "autofocus timed out");
        }
    }

    /**
     * Scheduled by doCapture2 on quirky devices after burstDelayMs. It restarts the preview and
     * resets capture state when no image data has arrived in time.
     */
    private class PictureTimeoutTask implements Runnable
    {
        @Override
        public void run()
        {
            stopPreview();
            // Passing null image data makes onPictureTaken stop early: it shows a dialog when
            // metadata is missing and otherwise returns at once.
            onPictureTaken(null, camera);
            capturing = false;
            Toast.makeText(context, "Picture Not Taken", Toast.LENGTH_SHORT)
                    .show();
            DbLogger.logNotice(
                    TAG,
                    "Picture Not Taken"
                            + ": capture timed out; resetting");
        }
    }

    /**
     * setZoom reads enabled as a gate, and this listener sets it false while a smooth zoom is
     * moving and true when it stops. It also records the zoom index the camera reports in
     * previewFormat.
     */
    private Camera.OnZoomChangeListener zoomChangeListener = new Camera.OnZoomChangeListener()
    {

        @Override
        public void onZoomChange(int zoomValue, boolean stopped, Camera camera)
        {
            previewFormat = zoomValue;
            enabled = stopped;
        }
    };

    /**
     * Used only by takePicture() for a focus-only request. It clears capturing whatever the focus
     * result, so a new focus or capture can start.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback()
    {
        @Override
        public void onAutoFocus(boolean success, Camera camera)
        {
            capturing = false;
        }
    };

    /**
     * Registered as a one-shot callback in stopPreview, so it runs on the first frame after each
     * preview restart. It marks the delegate ready (busy), resets capture state, and reapplies
     * flash and focus workarounds.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
    {
        @Override
        public void onPreviewFrame(byte callbackBuffer[], Camera camera)
        {
            // doCapture2 refuses to shoot while busy is false. This first frame is what allows the
            // next capture.
            busy = true;
            capturing = false;
            photoSaver.onCaptureStarted();

            // Stops any autofocus still running from before the preview restart. This also clears
            // capturing again.
            cancelAutoFocus();

            Camera.Parameters params = loadParameters();
            if (params != null)
            {
                String flashMode = params.getFlashMode();
                String focusMode = params.getFocusMode();

                // Lengthens the picture timeout that doCapture2 posts on quirky devices to 8000 ms
                // whenever flash may fire or the camera must focus before it shoots.
                if (flashMode != null && (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)
                                || flashMode.equals(Camera.Parameters.FLASH_MODE_RED_EYE)
                                || flashMode.equals(Camera.Parameters.FLASH_MODE_ON)
                                || focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
                                || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)))
                {
                    burstDelayMs = 8000;
                }

                // On quirky devices in auto-flash mode, it cycles the flash through torch and off
                // and parks focus at infinity. It then restores the original flash mode
                // (persisted, because test is false) and the original focus mode.
                if (deviceQuirk && (GenericCameraDelegate.this.camera != null && flashMode != null && flashMode
                        .equals(Camera.Parameters.FLASH_MODE_AUTO)))
                {
                    GenericCameraDelegate.this.camera.cancelAutoFocus();
                    setAutoExposure(Camera.Parameters.FLASH_MODE_TORCH, true);
                    setAutoExposure(Camera.Parameters.FLASH_MODE_OFF, true);
                    setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                    setAutoExposure(flashMode, false);
                    setFocusMode(focusMode);
                }

                // When the flash is left in torch mode, setting it off and then back to torch
                // makes the torch take effect again on the new preview.
                if (torchFix)
                {
                    if (flashMode != null && flashMode
                            .equals(Camera.Parameters.FLASH_MODE_TORCH))
                    {
                        setAutoExposure(Camera.Parameters.FLASH_MODE_OFF, true);
                        setAutoExposure(flashMode, true);
                    }
                }
            }
        }
    };

    /**
     * Installed by doCapture2 just before takePicture. When the media server dies, it releases the
     * camera and opens it again so later captures have a live device.
     */
    private Camera.ErrorCallback errorCallback = new Camera.ErrorCallback()
    {
        @Override
        public void onError(int error, Camera camera)
        {
            StringBuilder errorString = new StringBuilder("Camera error: ");
            if (error == Camera.CAMERA_ERROR_SERVER_DIED)
            {
                // Try to restart the camera
                flushStatistics();

                applyParameters();
                photoSaver.onCaptureStopped();
                errorString.append("media server died.");
            }
            else
            {
                errorString.append(
                        "undefined error: " + error);
            }
            DbLogger.logError(GenericCameraDelegate.TAG,
                    errorString.toString());
            // Clears capturing after any error, so setMetadata and takePicture accept new
            // requests.
            capturing = false;
        }
    };

    /**
     * Reads the ringer mode once at construction, so a later ringer change does not alter the
     * shutter callback. The orientation listener is created here but enabled only in
     * applyParameters() for back-facing cameras.
     */
    public GenericCameraDelegate(Context cntxt, PhotoCaptureListener listener,
            String fxn, boolean supportedHeartbeat,
            int cameraSerial, boolean inAppPreview)
    {
        super(cntxt, listener, fxn, supportedHeartbeat, cameraSerial,
                inAppPreview);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
        {
            shutterCallback = null;
        }
        orientationListener = new OrientationListener(context,
                SensorManager.SENSOR_DELAY_NORMAL);
        orientationHelper = RotationHelper.create();
        DbLogger.logInfo(TAG, ": using generic implementation");
    }

    /**
     * Returns the cached parameters and fetches them from the camera only when the cache is empty.
     * If getParameters throws, it releases and reopens the camera, notifies photoSaver that
     * capture stopped, and tries once more on the new instance. It returns null when there is no
     * camera.
     */
    private Camera.Parameters loadParameters()
    {
        if (camera != null && cachedParameters == null)
        {
            try
            {
                cachedParameters = camera.getParameters();
            }
            catch (RuntimeException e)
            {
                // flushStatistics also nulls cachedParameters, so the retry below reads from the
                // reopened device.
                flushStatistics();
                applyParameters();
                photoSaver.onCaptureStopped();
                if (camera != null)
                {
                    cachedParameters = camera.getParameters();
                }
            }
        }
        return cachedParameters;
    }

    /**
     * Sets the picture size on params and returns false only when no size can be found. A saved
     * photoWidth/photoHeight of at least 640x480 wins. Otherwise it picks from getPhotoSizes using
     * the configured default resolution and saves the choice, so later calls take the saved path.
     */
    private boolean pickPhotoResolution(Camera.Parameters params)
    {
        Camera.Size closestSize, smallestSize;
        double targetAR;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int savedWidth = prefs.getInt("photoWidth", 0);
        int savedHeight = prefs.getInt("photoHeight", 0);
        // Saved sizes below 640x480, including the unset value 0, fall through to the
        // default-resolution search.
        if (savedWidth >= 640 && savedHeight >= 480)
        {
            Log.i(TAG, "Chose saved resolution: " + savedWidth
                    + " " + savedHeight);
            // Forces override mode for a saved 640x480 on quirky devices or one specific device
            // model. Once sizeOverride is set, it stays set until the fallback below clears it.
            sizeOverride = (savedWidth == 640 && savedHeight == 480
                    && (deviceQuirk || Build.MODEL.equals("Nexus 7")))
                    || sizeOverride;
            if (sizeOverride)
            {
                String res = "";
                boolean emulateAllModes = prefs.getBoolean(
                        "emulateAllModes", false);

                // With emulateAllModes, only the maximum resolution is tried. Without it,
                // getNextResolution walks the list starting from the saved size.
                if (emulateAllModes)
                {
                    res = getMaxResolution();
                }
                else
                {
                    res += savedWidth + "x" + savedHeight;
                }

                int curWidth = 0, curHeight = 0;
                double curAR = 0.0;
                targetAR = (double) savedWidth / savedHeight;
                // Loops until getNextResolution yields a size whose aspect ratio is within 0.01 of
                // the saved one, and gives up with no size when the list runs out. Example: saved
                // 640x480 gives 1.333, so 1280x960 matches and 1280x720 (1.778) does not.
                do
                {
                    if (!emulateAllModes)
                    {
                        res = getNextResolution(res);
                    }
                    if (res != null)
                    {
                        String[] dimensions = res.split("x");
                        curWidth = Integer.valueOf(dimensions[0]);
                        curHeight = Integer.valueOf(dimensions[1]);
                        curAR = (double) curWidth / curHeight;
                    }
                    if (res == null || (emulateAllModes && Math.abs(curAR - targetAR) > .01))
                    {
                        curWidth = 0;
                        curHeight = 0;
                        break;
                    }
                }
                while (Math.abs(curAR - targetAR) > .01);
                // Uses the found size only when both its width and height differ from the saved
                // ones. Any other outcome falls through to the saved size with a warning toast.
                if (curWidth != 0 && curHeight != 0 && (savedWidth != curWidth
                        && savedHeight != curHeight))
                {
                    params.setPictureSize(curWidth, curHeight);
                    return true;
                }
                else
                {
                    params.setPictureSize(savedWidth, savedHeight);
                    // Clears override mode, so onPictureTaken does not request output dimensions
                    // for this size.
                    sizeOverride = false;
                    Toast.makeText(context,
                            "Photo size " + savedWidth + "x" + savedHeight + " is not "
                                    + "supported. Taking pictures may not work correctly.",
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                params.setPictureSize(savedWidth, savedHeight);
            }
            // Reached on every saved-size path, including the unsupported-size warning, so the
            // caller does not show a second error.
            return true;
        }
        // The configured default acts as a minimum. A default of 0x0 lets any listed size qualify.
        int defaultWidth = prefs.getInt(
                LanralorConfig.ConfigKey.default_photo_res_width.toString(),
                0);
        int defaultHeight = prefs.getInt(
                LanralorConfig.ConfigKey.default_photo_res_height.toString(),
                0);

        Log.d(TAG, "Default resolution is: " + defaultWidth + " "+ defaultHeight);

        // Returns an empty array when the parameters cannot be read, and then neither pick below
        // is set and the method returns false.
        Camera.Size[] sizes = getPhotoSizes();
        if (sizes == null)
        {
            return false;
        }

        closestSize = null;
        smallestSize = null;

        for (Camera.Size s : sizes)
        {
            // Keeps the first size that meets the minimum in both dimensions, then replaces it
            // with any qualifying size that is smaller in width or height. With sizes 640x480,
            // 1280x960, 2048x1536 and a default of 1000x700, 640x480 fails the minimum, 1280x960
            // is taken, and 2048x1536 is not smaller, so 1280x960 wins.
            if (s.width >= defaultWidth && s.height >= defaultHeight && (
                    closestSize == null || s.width < closestSize.width
                            || s.height < closestSize.height))
            {
                closestSize = s;
            }
            // Fallback when nothing meets the default. It starts with the first size and moves to
            // any size at least 640 wide that is narrower, or that replaces a pick under 640 wide.
            if (smallestSize == null || (s.width >= 640
                    && (s.width < smallestSize.width || smallestSize.width < 640)))
            {
                smallestSize = s;
            }
        }

        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(
                context).edit();

        if (closestSize != null)
        {
            Log.i(TAG, "Chose closest resolution: " + closestSize.width + " "
                    + closestSize.height);
            params.setPictureSize(closestSize.width, closestSize.height);
            // Saving the pick makes the next call use the saved-size branch instead of searching
            // again.
            e.putInt("photoWidth", closestSize.width).commit();
            e.putInt("photoHeight", closestSize.height).commit();
        }
        else if (smallestSize != null)
        {
            Log.i(TAG, "Chose smallest resolution: " + smallestSize.width + " "
                    + smallestSize.height);
            params.setPictureSize(smallestSize.width, smallestSize.height);
            e.putInt("photoWidth", smallestSize.width).commit();
            e.putInt("photoHeight", smallestSize.height).commit();
        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * Picks the largest supported preview size whose aspect ratio is within 10% of the requested
     * one and that fits inside the requested dimensions. Requested width and height are first put
     * in long/short order. It always returns true.
     */
    private boolean choosePreviewSize(int width, int height,
            Camera.Parameters params)
    {
        int targetWidth = 0, targetHeight = 0;
        float targetAspectRatio;

        int requestedLongDim = width;
        int requestedShortDim = height;

        // Example: 1080x1920 in portrait gives a target ratio of 1.778, compared as a long side of
        // 1920 and a short side of 1080.
        if (width > height)
        {
            targetAspectRatio = (float) width / height;
        }
        else
        {
            targetAspectRatio = (float) height / width;

            // swap components for comparison.
            requestedLongDim = height;
            requestedShortDim = width;
        }

        Camera.Size maxSize = null;
        List<Camera.Size> preferredSizes = params.getSupportedPreviewSizes();
        if (preferredSizes != null)
        {
            for (Camera.Size size : preferredSizes)
            {
                int w = size.width;
                int h = size.height;

                float ar = (float) w / h;
                double arTemp = targetAspectRatio / ar;
                // Rejects sizes whose ratio differs from the target by more than 10%. For a 1.778
                // target, 1280x720 gives 1.0 and is kept, while 640x480 gives 1.333 and is
                // skipped.
                if (arTemp > 1.1 || arTemp < 0.9)
                {
                    continue;
                }

                // Skips sizes larger than the requested area on either side.
                if (h > requestedShortDim || w > requestedLongDim)
                {
                    continue;
                }

                // Replaces the current pick only with a size at least as large in both dimensions.
                // The result therefore depends on the order the camera lists its sizes.
                if (maxSize == null
                        || (h >= targetHeight && w >= targetWidth))
                {
                    maxSize = size;
                    targetWidth = w;
                    targetHeight = h;
                }
            }

            // When no supported size qualifies, it falls back to the requested width and height
            // exactly as passed, without the long/short swap.
            if (maxSize == null)
            {
                targetWidth = width;
                targetHeight = height;
            }
        }

        params.setPreviewSize(targetWidth, targetHeight);

        return true;
    }

    /**
     * Changes a vendor key only when the camera already reports a value for it that differs,
     * ignoring case. Unknown keys are left alone, so unsupported cameras never receive them.
     */
    private void setUndocumentedParameter(String key, String desiredValue,
            Camera.Parameters params)
    {
        String value; // Will be null if parameter isn't supported.

        value = params.get(key);
        if (params.get(key) != null && !value.equalsIgnoreCase(desiredValue))
        {
            DbLogger.logInfo(
                    TAG, "Found undocumented parameter: " + key
                            + "; value: " + value + "->" + desiredValue);
            params.set(key, desiredValue);
        }
    }

    /**
     * Stores params as the cache before sending them. If the camera rejects them, the error is
     * logged and not rethrown, and the cache still holds the rejected values.
     */
    private void applyParameters(Camera.Parameters params)
    {
        cachedParameters = params;
        if (camera != null)
        {
            try
            {
                camera.setParameters(params);
            }
            catch (RuntimeException e)
            {
                String msg = e.getMessage();
                if (!TextUtils.isEmpty(msg))
                {
                    DbLogger.logWarning(
                            TAG, "Error setting camera params: " + msg);
                }
                else
                {
                    DbLogger
                            .logWarning(TAG, "Error setting camera params");
                }
            }
        }
    }

    /**
     * Checks the mode against the camera's supported focus modes. It returns false when parameters
     * or the mode list are unavailable, and warns the user with a toast in the second case.
     */
    private boolean isFocusModeSupported(String mode)
    {
        loadParameters();
        if (cachedParameters != null)
        {
            List<String> modes = cachedParameters.getSupportedFocusModes();
            if (modes != null)
            {
                return modes.contains(mode);
            }
            else
            {
                DbLogger.logWarning(TAG, "failed to get focus modes");
                try
                {
                    // The toast can fail with BadTokenException when the window is gone, and that
                    // failure is swallowed so the check still returns false.
                    Toast.makeText(context,
                            "The camera may not work correctly. " + "Try exiting "
                                    + "and restarting this task.", Toast.LENGTH_LONG)
                            .show();
                }
                catch (WindowManager.BadTokenException e)
                {
                    // Ignored.
                }
            }
        }
        return false;
    }

    /**
     * Opens the camera for cameraId, reads its parameters, and records exposure and zoom
     * capabilities. On open failure it logs, shows a toast and returns, leaving camera unchanged.
     * It is also called to reopen the device after errors.
     */
    @Override
    public void applyParameters()
    {
        try
        {
            camera = Camera.open(cameraId);
            // Only back-facing cameras track the device orientation continuously. Front-facing
            // orientation is computed once in setFocusArea. Priming with 0 sets an initial picture
            // orientation before the first sensor event.
            if (!frontFacing)
            {
                orientationListener.onOrientationChanged(0);
                orientationListener.enable();
            }
        }
        catch (Exception e)
        {
            DbLogger.logError(TAG, "Camera.open() failed: " + e.getMessage());
            Toast.makeText(context, "Unable to start camera. Please restart your device.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (camera != null)
        {
            try
            {
                loadParameters();
            }
            catch (RuntimeException e)
            {
                // Needs the context to be an Activity: it finishes it and restarts it with its own
                // launch intent.
                DbLogger.logWarning(TAG, "Camera getParameters() failed: " + e.getMessage());
                // Restart the hosting activity
                ((Activity) context).finish();
                Intent intent = ((Activity) context).getIntent();
                context.startActivity(intent);
            }
            Camera.Parameters params = cachedParameters;
            if (params == null)
            {
                DbLogger.logWarning(TAG, "Cannot check zoom support: cannot get camera params!");
                mirrored = false;
                smoothZoomSupported = false;
            }
            else
            {
                // mirrored records zoom support, and setZoom requires it before changing zoom.
                mirrored = params.isZoomSupported();
                smoothZoomSupported = cachedParameters.isSmoothZoomSupported();
                // maxZoom and minZoom hold the exposure-compensation index range, and zoomScale
                // holds the EV value of one step. setZoomScale and getZoomLevel convert between EV
                // and index with them.
                maxZoom = cachedParameters.getMaxExposureCompensation();
                minZoom = cachedParameters.getMinExposureCompensation();
                // A range of 0 to 0 means no exposure compensation, and zoomScale is left as it
                // was.
                if (maxZoom - minZoom != 0)
                {
                    zoomScale = cachedParameters.getExposureCompensationStep();
                    // Snap a step of roughly one third to exactly 0.3333
                    if (Math.abs(zoomScale - 0.3333f) < 0.01f)
                    {
                        zoomScale = 0.3333f;
                    }
                }
            }
            camera.setZoomChangeListener(zoomChangeListener);
        }
    }

    /**
     * Releases the camera and clears the parameter cache, so the next loadParameters reads from
     * whatever device is opened next. The orientation listener is disabled even when no camera is
     * open.
     */
    @Override
    public void flushStatistics()
    {
        if (camera != null)
        {
            camera.release();
            camera = null;
            cachedParameters = null;
        }
        orientationListener.disable();
        super.flushStatistics();
    }

    /**
     * Builds the full capture configuration in one parameter object and applies it once at the
     * end. It restores saved flash, focus and exposure settings, chooses preview and picture
     * sizes, and computes display and picture orientation for the given display rotation.
     */
    @Override
    public void setFocusArea(int cameraWidth, int cameraHeight,
            int orientation)
    {
        if (camera == null)
        {
            Log.e(TAG, "mCamera is NULL, cannot setParameters()!");
            return;
        }

        Camera.Parameters params = loadParameters();
        if (params == null)
        {
            DbLogger.logWarning(
                    TAG, "Cannot set default params: cannot get camera params!");
            return;
        }

        // Disable the EXIF thumbnail
        params.setJpegThumbnailSize(0, 0);

        params.setPictureFormat(ImageFormat.JPEG);
        // JPEG quality is 100 unless timestampFormat is exactly "off", in which case it is 80.
        if (!timestampFormat.equals("off"))
        {
            params.setJpegQuality(100);
        }
        else
        {
            params.setJpegQuality(80);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The "zsl" key is changed only on cameras that already expose it (see
        // setUndocumentedParameter).
        if (prefs.getBoolean("noZsl", false))
        {
            setUndocumentedParameter("zsl", "off", params);
        }
        else
        {
            setUndocumentedParameter("zsl", "on", params);
        }

        String flashMode = prefs.getString("flashMode", null);
        // A saved flash mode is applied only when the camera lists at least one flash mode
        // (isZoomSupported). With no saved mode, the camera's current mode is saved so later
        // sessions restore it.
        if (flashMode != null)
        {
            if (isZoomSupported())
            {
                params.setFlashMode(flashMode);
            }
        }
        else
        {
            flashMode = params.getFlashMode();
            if (flashMode != null)
            {
                prefs.edit().putString("flashMode", flashMode).apply();
            }
        }

        String focusMode = prefs.getString("focus_mode", null);
        // A saved focus mode is applied only when supported. With none saved, auto focus is chosen
        // when isFlashSupported reports auto focus support.
        if (focusMode != null)
        {
            if (isFocusModeSupported(focusMode))
            {
                params.setFocusMode(focusMode);
            }
        }
        else
        {
            if (isFlashSupported())
            {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
        // Saves whatever focus mode ended up in params, so the choice made here is what later
        // sessions restore.
        focusMode = params.getFocusMode();
        if (focusMode != null)
        {
            prefs.edit().putString("focus_mode", focusMode).apply();
        }

        float cameraEv = prefs.getFloat("CAMERA_EV", 0);

        // Skipped when the exposure range is 0 to 0. Example: a saved CAMERA_EV of 1.0 with a step
        // of 0.3333 gives round(3.0003) = index 3.
        if (maxZoom != 0 || minZoom != 0)
        {
            params.setExposureCompensation(Math.round(cameraEv / zoomScale));
        }

        choosePreviewSize(cameraWidth, cameraHeight, params);
        if (!pickPhotoResolution(params))
        {
            DbLogger.logWarning(TAG, "pickPhotoResolution returned false");
            Toast.makeText(context, "Could not pick a valid camera resolution",
                    Toast.LENGTH_LONG).show();
        }

        // Display orientation is set on the camera for both facings. The picture orientation held
        // in jpegQuality is recomputed here only for front-facing cameras.
        orientationHelper.computeDisplayOrientation(orientation, cameraId,
                camera);
        if (frontFacing)
        {
            int frontOrientation = 0;
            // Surface.ROTATION_0 to ROTATION_270 are 0 to 3. The orientation argument is matched
            // against them and converted to 360 minus the degrees: ROTATION_90 gives 270. Any
            // other value gives 361.
            switch (orientation)
            {
                case Surface.ROTATION_0:
                    frontOrientation = 360 - 0;
                    break;
                case Surface.ROTATION_90:
                    frontOrientation = 360 - 90;
                    break;
                case Surface.ROTATION_180:
                    frontOrientation = 360 - 180;
                    break;
                case Surface.ROTATION_270:
                    frontOrientation = 360 - 270;
                    break;
                default:
                    frontOrientation = 360 - (-1);
            }

            jpegQuality = orientationHelper
                    .computePictureOrientation(frontOrientation, cameraId,
                            camera);
        }

        try
        {
            applyParameters(params);
        }
        catch (RuntimeException e)
        {
            DbLogger.logError(TAG,
                    "Invalid camera parameter, " + "MESSAGE: " + e.getMessage()
                            + ", CAUSE: " + e.getCause());
        }
    }

    /**
     * Ignored while a focus or capture is in progress, so the display orientation does not change
     * during a shot.
     */
    @Override
    public void setRotation(int orientation)
    {
        if (camera == null || capturing)
        {
            return;
        }
        orientationHelper.computeDisplayOrientation(orientation, cameraId,
                camera);
    }

    /**
     * Only attaches the surface. The preview itself is started by stopPreview.
     */
    @Override
    public void startPreview(SurfaceHolder holder) throws IOException
    {
        if (camera != null && holder != null)
        {
            camera.setPreviewDisplay(holder);
        }
    }

    /**
     * Changes the zoom index only when zoom is supported, no smooth zoom is running, and the value
     * is within 0 to getMaxZoom. Out-of-range values are dropped without a message, and any
     * exception is logged.
     */
    @Override
    public void setZoom(int zoomValue)
    {
        try
        {
            Camera.Parameters params = loadParameters();
            if (params == null)
            {
                DbLogger.logWarning("CameraDelegateGeneric", "Cannot set zoom: cannot get camera params!");
            }
            else if (enabled && mirrored && zoomValue <= params.getMaxZoom() && zoomValue >= 0)
            {
                // Cancels any focus in progress before zooming.
                camera.cancelAutoFocus();
                previewFormat = zoomValue;
                params.setZoom(previewFormat);
                applyParameters(params);
            }
        }
        catch (Exception e)
        {
            DbLogger.logWarning("CameraDelegateGeneric", "Camera zoomIn failed: " + e.getMessage());
        }
    }

    /**
     * Takes an exposure compensation in EV, clamps it to the camera's range, applies the nearest
     * step, and saves the clamped EV as CAMERA_EV for setFocusArea to restore. Example: range −6
     * to 6 with step 0.3333 gives ±1.9998 EV, so 2.5 is clamped and becomes index 6.
     */
    @Override
    public void setZoomScale(float zoomValue)
    {
        // With a 0-to-0 range, both bounds are 0 and any input clamps to 0.
        if (zoomValue > maxZoom * zoomScale)
        {
            zoomValue = maxZoom * zoomScale;
        }
        if (zoomValue < minZoom * zoomScale)
        {
            zoomValue = minZoom * zoomScale;
        }

        Camera.Parameters params = loadParameters();
        if (params == null)
        {
            DbLogger.logWarning("CameraDelegateGeneric", "Cannot set exposure compensation: cannot get camera params!");
            return;
        }
        params.setExposureCompensation(
                Math.round(zoomValue / zoomScale));
        applyParameters(params);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putFloat("CAMERA_EV", zoomValue).commit();
    }

    /**
     * Restarts the preview. It stops it first only when stopBeforeStart is set, then registers the
     * one-shot frame callback before starting, so the first new frame sets busy and allows the
     * next capture. Failures are logged and shown as a toast.
     */
    @Override
    public void stopPreview()
    {
        try
        {
            if (camera != null)
            {
                if (stopBeforeStart)
                {
                    camera.stopPreview();
                }
                camera.setOneShotPreviewCallback(previewCallback);
                camera.startPreview();
            }
        }
        catch (Exception e)
        {
            DbLogger.logError(TAG,
                    "Could not start camera preview: "
                            + e.toString());
            Toast.makeText(context,
                    "Could not start the camera preview.  You may need to "
                            + "disable the notification bar in the Fieldsnap preferences.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops the preview but keeps the camera open, and clears busy so no capture starts until the
     * preview is restarted.
     */
    @Override
    public void releaseCamera()
    {
        if (camera != null)
        {
            camera.stopPreview();
        }
        busy = false;
    }

    /**
     * Starts a capture with the given metadata. The metadata and shutter start time are recorded
     * even when the request is ignored because there is no camera or a capture is already in
     * progress. Focus modes that need focusing go through autoFocus first, and all others capture
     * at once.
     */
    @Override
    public void setMetadata(PicMetaData metadata)
    {
        shutterTime = SystemClock.elapsedRealtime();

        photoMetadata = metadata;
        if (camera == null || capturing)
        {
            return;
        }

        Camera.Parameters params = loadParameters();
        String focusMode = null;

        if (params == null)
        {
            DbLogger.logWarning("CameraDelegateGeneric", "takePhoto(): cannot get camera params!");
        }
        else
        {
            focusMode = params.getFocusMode();
            if (focusMode == null)
            {
                DbLogger.logWarning(TAG,
                        "CameraDelegate.takePhoto() " + "params.getFocusMode() returned null");
            }
        }

        capturing = true;
        // Continuous-picture mode also runs autoFocus here, so the camera locks focus before
        // shooting. onAutoFocus, called with this delegate as the callback, proceeds to
        // doCapture2.
        if (focusMode != null && (
                focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
                        focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO) ||
                        focusMode
                                .equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)))
        {
            capturing = true;
            try
            {
                // 1000 * 10 = 10000 ms. If no picture arrives within 10 s, AutoFocusTimeoutTask
                // cancels focusing and captures anyway. onPictureTaken removes this task once image
                // data arrives, and doCapture2 removes it when it refuses an unready capture.
                handler.postDelayed(autoFocusTimeout, 1000 * 10);
                camera.autoFocus(this);
            }
            catch (Exception e)
            {
                DbLogger.logWarning("CameraDelegateGeneric",
                        "Auto focus failed while taking photo.");
                e.printStackTrace();
                // If autoFocus throws, the capture goes ahead without focusing. The 10 s timeout
                // posted above is then removed in onPictureTaken or doCapture2.
                doCapture2(photoMetadata);
            }
        }
        else
        {
            capturing = true;
            doCapture2(photoMetadata);
        }
    }

    /**
     * Clears capturing only when a camera exists. onAutoFocus then skips capture for a focus it
     * sees as cancelled.
     */
    public void cancelAutoFocus()
    {
        if (camera != null)
        {
            camera.cancelAutoFocus();
            capturing = false;
        }
    }

    /**
     * Takes the picture once the preview is ready. It tags the parameters with GPS data from the
     * metadata, installs the error callback, arms the picture timeout on quirky devices, and calls
     * takePicture with this delegate as both the raw and the JPEG callback.
     */
    protected void doCapture2(PicMetaData photoMetadata)
    {
        capturing = true;

        if (camera == null)
        {
            DbLogger.logError(TAG, "mCamera is NULL, could not takePic");
            Toast.makeText(context,
                    "Could not access camera, you may need to restart the application.",
                    Toast.LENGTH_LONG).show();
            capturing = false;
            return;
        }

        // busy is set by the first preview frame and cleared after every takePicture. A request
        // before the preview restarts is refused, and the pending autofocus timeout is removed so
        // it does not retry.
        if (!busy)
        {
            Toast.makeText(context, "Please wait for the preview to initialize.",
                    Toast.LENGTH_SHORT).show();
            DbLogger.logNotice(TAG, "capture requested while unready");
            if (handler != null)
            {
                handler.removeCallbacks(autoFocusTimeout);
            }
            capturing = false;
            return;
        }

        Camera.Parameters params = loadParameters();

        if (params == null)
        {
            DbLogger.logWarning("CameraDelegateGeneric", "doCapture(): cannot get camera params!");
            return;
        }

        // GPS EXIF tags are written only when the metadata carries a location. The timestamp is
        // taken from the current wall-clock time.
        if (photoMetadata != null && photoMetadata.picLocation != null)
        {
            params.setGpsLatitude(photoMetadata.picLocation.getLatitude());
            params.setGpsLongitude(photoMetadata.picLocation.getLongitude());
            params.setGpsAltitude(photoMetadata.picLocation.getAltitude());
            params.setGpsTimestamp(
                    System.currentTimeMillis());
            params.setGpsProcessingMethod("");
        }
        applyParameters(params);


        this.photoMetadata = photoMetadata;


        camera.setErrorCallback(errorCallback);
        if (deviceQuirk)
        {
            pictureTimeout = new PictureTimeoutTask();
            handler.postDelayed(pictureTimeout, burstDelayMs);
        }
        // onPictureTaken receives the raw callback, whose data may be null, and then the JPEG
        // callback, and it ignores null data.
        camera.takePicture(shutterCallback, this, this);
        // Requires a fresh preview frame before the next capture.
        busy = false;
    }

    /**
     * Returns the picture sizes offered to the user: 640x480 first, then the largest supported 4:3
     * size in each of the 1M, 3M and 5M pixel bands, if present. With resolution selection
     * disabled in settings, only 640x480 is returned.
     */
    public Camera.Size[] getPhotoSizes()
    {
        ArrayList<Camera.Size> rList, sList;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(
                context);

        if (!settings.getBoolean(
                LanralorConfig.ConfigKey.enable_photo_res_selection.toString(), false))
        {
            return new Camera.Size[] { camera.new Size(640, 480) };
        }

        if (camera != null)
        {
            Camera.Parameters params = loadParameters();
            if (params == null)
            {
                DbLogger.logWarning(
                        "CameraDelegateGeneric", "Cannot get photo sizes: cannot get camera params!");
                return new Camera.Size[0];
            }
            List<Camera.Size> sizes = params.getSupportedPictureSizes();

            rList = new ArrayList<>();
            sList = new ArrayList<>();
            for (Camera.Size s : sizes)
            {
                // Sizes below 640x480 are dropped, and rList is filled but not used further.
                if (s.width >= 640 && s.height >= 480)
                {
                    rList.add(s);
                    double ar = (double) s.width / s.height;
                    double arTarget = 4.0 / 3.0;

                    // Folds the ratio so that 1.0 means exact 4:3. For example, 1280x720 scores
                    // 1.333/1.778 = 0.75 and is rejected, while 2592x1944 scores 1.0.
                    double arTemp = ar > arTarget ? arTarget / ar : ar / arTarget;

                    if (arTemp >= .995 && s.width * s.height <= 5100000)
                    {
                        sList.add(s);
                        Log.i(
                                TAG, "Found 4:3 resolution (VGA - 5M): "
                                        + s.width + " x " + s.height + " ("
                                        + s.width * s.height + ")");
                    }
                }
            }

            // VGA is added even if the camera does not list it, and empty bands stay 0x0 and are
            // left out below.
            Camera.Size minVGASize = camera.new Size(640, 480);
            Camera.Size max1MSize = camera.new Size(0, 0);
            Camera.Size max3MSize = camera.new Size(0, 0);
            Camera.Size max5MSize = camera.new Size(0, 0);

            for (Camera.Size s : sList)
            {
                double a = (double) s.width * s.height;

                // Bands are 0.9–2.0M, 2.9–4.0M and 4.9–5.1M pixels: 1280x960 (1,228,800) is 1M,
                // 2048x1536 (3,145,728) is 3M, and 2592x1944 (5,038,848) is 5M. Sizes in the gaps
                // between bands are discarded.
                if (900000 <= a && a < 2000000)
                {
                    if (a > max1MSize.width * max1MSize.height)
                    {
                        max1MSize = s;
                    }
                }
                else if (2900000 <= a && a < 4000000)
                {
                    if (a > max3MSize.width * max3MSize.height)
                    {
                        max3MSize = s;
                    }
                }
                else if (4900000 <= a && a < 5100000)
                {
                    if (a > max5MSize.width * max5MSize.height)
                    {
                        max5MSize = s;
                    }
                }
            }

            Log.i(
                    TAG, "4:3 sizes: 1M = "
                            + max1MSize.width + " x " + max1MSize.height + " ("
                            + max1MSize.width * max1MSize.height + "), 3M = "
                            + max3MSize.width + " x " + max3MSize.height + " ("
                            + max3MSize.width * max3MSize.height + "), 5M = "
                            + max5MSize.width + " x " + max5MSize.height + " ("
                            + max5MSize.width * max5MSize.height + ")");

            sList = new ArrayList<>();
            sList.add(minVGASize);
            if (max1MSize.width > 0 && max1MSize.height > 0)
            {
                sList.add(max1MSize);
            }
            if (max3MSize.width > 0 && max3MSize.height > 0)
            {
                sList.add(max3MSize);
            }
            if (max5MSize.width > 0 && max5MSize.height > 0)
            {
                sList.add(max5MSize);
            }

            return sList.toArray(new Camera.Size[sList.size()]);
        }

        return new Camera.Size[0];
    }

    /**
     * Updates the picture orientation stored in jpegQuality on every sensor change while enabled.
     * That is only for back-facing cameras, between applyParameters() and flushStatistics.
     */
    private class OrientationListener extends OrientationEventListener
    {

        public OrientationListener(Context context, int rate)
        {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation)
        {
            jpegQuality = orientationHelper.computePictureOrientation(
                    orientation, cameraId, camera);
        }
    }

    /**
     * Focus-only request: it runs autoFocus for auto or macro focus and does nothing in other
     * modes. capturing stays set until autoFocusCallback clears it, which blocks setMetadata and
     * setRotation meanwhile.
     */
    @Override
    public void takePicture()
    {
        try
        {
            if (camera == null || capturing)
            {
                return;
            }
            Camera.Parameters params = loadParameters();
            if (params == null)
            {
                DbLogger.logWarning("CameraDelegateGeneric",
                        "Cannot focus camera: cannot get camera params!");
            }
            else
            {
                String mode = params.getFocusMode();
                if (mode == null)
                {
                    DbLogger.logWarning(TAG,
                            "focus() " + "params.getFocusMode() returned null");
                    return;
                }
                if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
                        mode.equals(Camera.Parameters.FOCUS_MODE_MACRO))
                {
                    capturing = true;
                    camera.autoFocus(autoFocusCallback);
                }
            }
        }
        catch (Exception e)
        {
            DbLogger.logWarning(TAG,
                    "focus()"
                            + " exception: " + e.getMessage());
        }
    }

    @Override
    public Camera getCamera()
    {
        return camera;
    }

    /**
     * Returns the current exposure compensation in EV: index times step, rounded by
     * roundToHundredths. Example: index 3 with a step of 0.3333 passes 0.9999. It returns 0
     * without a camera or parameters.
     */
    @Override
    public float getZoomLevel()
    {
        if (camera != null)
        {
            Camera.Parameters params = loadParameters();
            if (params == null)
            {
                DbLogger.logWarning("CameraDelegateGeneric",
                        "Cannot get exposure compensation: cannot get camera params!");
                return 0.0f;
            }
            return roundToHundredths(
                    params.getExposureCompensation() * zoomScale);
        }
        return 0.0f;
    }

    @Override
    public String getFlashMode()
    {
        if (null != camera)
        {
            Camera.Parameters params = loadParameters();
            if (params == null)
            {
                DbLogger.logWarning("CameraDelegateGeneric", "Cannot get flash mode: cannot get camera params!");
                return null;
            }
            return params.getFlashMode();
        }

        return null;
    }

    /**
     * Returns the camera's flash modes, or an empty array when parameters or the list are
     * unavailable or an exception occurs.
     */
    @Override
    public String[] getSupportedFlashModes()
    {
        String[] flashOptions = { };

        try
        {
            Camera.Parameters params = loadParameters();
            if (params == null)
            {
                DbLogger.logWarning("CameraDelegateGeneric", "Cannot get flash options: cannot get camera params!");
                return flashOptions;
            }
            List<?> lFlashOptions = params.getSupportedFlashModes();
            if (lFlashOptions != null)
            {
                flashOptions = lFlashOptions
                        .toArray(new String[lFlashOptions.size()]);
            }
        }
        catch (Exception e)
        {
            DbLogger.logWarning(TAG,
                    "getFlashOptions() exception: " + e.getMessage());
        }

        return flashOptions;
    }

    /**
     * Returns the current focus mode, or null when there is no camera, no parameters, or no mode
     * reported.
     */
    @Override
    public String getWhiteBalance()
    {
        if (camera != null)
        {
            Camera.Parameters params = loadParameters();
            if (params == null)
            {
                DbLogger.logWarning("CameraDelegateGeneric",
                        "Cannot get focus mode: cannot get camera params!");
                return null;
            }
            String mode = params.getFocusMode();
            if (mode == null)
            {
                DbLogger.logWarning(TAG,
                        "getFocusMode() " + "params.getFocusMode() returned null");
            }
            return mode;
        }

        return null;
    }

    /**
     * Returns the supported focus modes that are in a fixed set: auto, edof, fixed, infinity and
     * macro, in that order. Continuous modes are never offered, and failures give an empty array.
     */
    @Override
    public String[] getSupportedWhiteBalances()
    {
        String[] focusOptions = { };
        Camera.Parameters params;

        try
        {

            params = loadParameters();
            if (params == null)
            {
                DbLogger.logWarning("CameraDelegateGeneric",
                        "Cannot get focus options: cannot get camera params!");
                return new String[0];
            }
            List<String> lFocusOptions = params.getSupportedFocusModes();

            if (lFocusOptions == null)
            {
                DbLogger.logWarning(TAG,
                        "getFocusOptions() "
                                + "params.getSupportedFocusModes() returned null");
                return new String[0];
            }

            List<String> filteredFocusOptions = new ArrayList<>();
            if (lFocusOptions.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            {
                filteredFocusOptions.add(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            if (lFocusOptions.contains(Camera.Parameters.FOCUS_MODE_EDOF))
            {
                filteredFocusOptions.add(Camera.Parameters.FOCUS_MODE_EDOF);
            }

            if (lFocusOptions.contains(Camera.Parameters.FOCUS_MODE_FIXED))
            {
                filteredFocusOptions.add(Camera.Parameters.FOCUS_MODE_FIXED);
            }

            if (lFocusOptions.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
            {
                filteredFocusOptions.add(Camera.Parameters.FOCUS_MODE_INFINITY);
            }

            if (lFocusOptions.contains(Camera.Parameters.FOCUS_MODE_MACRO))
            {
                filteredFocusOptions.add(Camera.Parameters.FOCUS_MODE_MACRO);
            }

            focusOptions = filteredFocusOptions
                    .toArray(new String[filteredFocusOptions.size()]);
        }
        catch (Exception e)
        {
            DbLogger.logWarning(TAG,
                    "getFocusOptions() exception: " + e.getMessage());
        }

        return focusOptions;
    }

    /**
     * Returns the camera's maximum zoom index, or 0 when there is no camera or no parameters.
     */
    @Override
    public int getOrientation()
    {
        if (camera != null)
        {
            Camera.Parameters params = loadParameters();
            if (params == null)
            {
                DbLogger.logWarning("CameraDelegateGeneric", "Cannot set flash mode: cannot get camera params!");
                return 0;
            }
            return params.getMaxZoom();
        }

        return 0;
    }

    /**
     * Focus completion for setMetadata captures, called whether or not focus succeeded. Quirky
     * devices cancel autofocus first. The capture runs only if capturing is still set, so a focus
     * already cancelled through cancelAutoFocus does not shoot.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera)
    {
        if (deviceQuirk)
        {
            this.camera.cancelAutoFocus();
        }
        if (capturing)
        {
            doCapture2(photoMetadata);
        }
    }

    // Called when the camera has a picture ready
    @Override
    public void onPictureTaken(byte[] rawImage, Camera camera)
    {
        // Missing metadata makes the image unsaveable, so the user is told and capture state is
        // reset before any data is used.
        if (photoMetadata == null)
        {
            Log.e(TAG, "Could not save picture, missing metadata.");
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Could not save picture, missing key1 metadata");
            builder.show();
            capturing = false;
            return;
        }

        // Null data comes from the raw-image callback or from PictureTimeoutTask. Only the JPEG
        // callback carries data to save.
        if (rawImage == null)
            return;

        // Image data arrived, so the autofocus timeout must not force a second capture.
        if (autoFocusTimeout != null && handler != null)
        {
            handler.removeCallbacks(autoFocusTimeout);
        }

        // Records the time from the shutter start set in setMetadata to image arrival, then resets
        // the start point for the preview measurement below.
        shutterTimes.add(
                SystemClock.elapsedRealtime() - shutterTime);
        shutterTime = SystemClock.elapsedRealtime();

        if (pictureTimeout != null && handler != null)
        {
            handler.removeCallbacks(pictureTimeout);
            pictureTimeout = null;
        }

        // Restarts the preview, which re-arms the one-shot frame callback so the next capture can
        // become ready.
        stopPreview();
        capturing = false;

        previewTimes.add(
                SystemClock.elapsedRealtime() - shutterTime);

        // Statistics are logged once ten or more preview times have built up.
        if (previewTimes.size() >= 10)
        {
            logStatistics();
        }

        // With statistics off, the JPEG goes to TimestampPhotoTask on the thread pool and the work
        // order is marked unpublished. With statistics on, the bytes go to photoSaver instead.
        if (!statsEnabled)
        {
            TimestampPhotoTask timestamper = new TimestampPhotoTask(this,
                    context, true);
            timestamper.setImageData(rawImage);
            timestamper.setTimestampFormat(timestampFormat);

            TimestampPhotoTask.ImageSpecs.Dimensions dimensions = null;
            // Output dimensions are requested only in override mode, using the size last given to
            // setResolution.
            if (sizeOverride)
            {
                dimensions = new TimestampPhotoTask.ImageSpecs.Dimensions(previewWidth, previewHeight);
            }
            timestamper.setImageSpecs(
                    new TimestampPhotoTask.ImageSpecs(dimensions, jpegQuality, TimestampPhotoTask.JpegQuality.NORMAL)
            );

            timestamper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    photoMetadata);

            // Sets unpublished to 1 on the work-order row whose workOrderId equals the metadata's
            // key1.
            ContentValues cV = new ContentValues();
            cV.put("unpublished", 1);
            context.getContentResolver()
                    .update(WorkOrderProvider.contentUri, cV, "workOrderId=?",
                            new String[] { photoMetadata.getKey1() });

        }
        else
        {
            photoSaver.onPhotoData(rawImage);
        }
    }

    /**
     * Reports whether auto focus is among the supported focus modes. It returns false without a
     * camera or parameters.
     */
    @Override
    public boolean isFlashSupported()
    {
        if (camera != null)
        {
            Camera.Parameters params = loadParameters();
            if (params == null)
            {
                DbLogger.logWarning("CameraDelegateGeneric", "Cannot check for auto focus support: cannot get camera params!");
                return false;
            }
            List<String> focusModes = params.getSupportedFocusModes();
            return focusModes != null && focusModes
                    .contains(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        return false;
    }

    /**
     * Reports whether the camera lists at least one flash mode. setFocusArea uses it to decide
     * whether a saved flash mode is applied.
     */
    @Override
    public boolean isZoomSupported()
    {
        if (camera != null)
        {
            Camera.Parameters params = loadParameters();
            if (params == null)
            {
                DbLogger.logWarning("CameraDelegateGeneric",
                        "Cannot check for auto focus support: cannot get camera params!");
                return false;
            }
            List<String> flashModes = params.getSupportedFlashModes();
            return flashModes != null && flashModes.size() > 0;
        }

        return false;
    }

    /**
     * Applies and saves the focus mode, then cancels any focus in progress so the new mode takes
     * effect. The mode is not checked against the supported list here.
     */
    @Override
    public void setFocusMode(String focusMode)
    {
        if (camera != null)
        {
            Camera.Parameters params = loadParameters();

            if (params == null)
            {
                DbLogger.logWarning("CameraDelegateGeneric", "Cannot set focus mode: cannot get camera params!");
                return;
            }
            params.setFocusMode(focusMode);
            applyParameters(params);
            PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putString("focus_mode", focusMode)
                            .commit();
            camera.cancelAutoFocus();
        }
    }

    /**
     * Sets the flash mode. It is saved to preferences only when test is false, so internal
     * toggling, as in the preview callback, leaves the user's choice unchanged.
     */
    @Override
    public void setAutoExposure(String flashMode, boolean test)
    {
        if (camera != null)
        {
            Camera.Parameters params = loadParameters();
            if (params == null)
            {
                DbLogger.logWarning("CameraDelegateGeneric", "Cannot set flash mode: cannot get camera params!");
                return;
            }
            // The nested call edits the same cached parameter object, so torch is applied only
            // after off has been sent to the camera.
            if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH))
            {
                // Switch the flash off before enabling torch mode
                setAutoExposure(Camera.Parameters.FLASH_MODE_OFF, true);
            }
            params.setFlashMode(flashMode);
            applyParameters(params);
            if (!test)
            {
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putString("flashMode", flashMode)
                        .commit();
            }
        }
    }

    /**
     * Sets the picture size and saves it as photoWidth/photoHeight, which pickPhotoResolution
     * prefers next time. With override mode on, either from the argument or emulateAllModes,
     * onPictureTaken asks for this size as output.
     */
    @Override
    public void setResolution(int width, int height, boolean override)
    {
        if (camera != null)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Camera.Parameters params = loadParameters();
            if (params == null)
            {
                DbLogger.logWarning(
                        "CameraDelegateGeneric", "Cannot set photo size: cannot get camera params!");
                return;
            }
            sizeOverride = override || prefs.getBoolean("emulateAllModes", false);
            params.setPictureSize(width, height);
            applyParameters(params);
            SharedPreferences.Editor e = prefs.edit();
            e.putInt("photoWidth", width).commit();
            e.putInt("photoHeight", height).commit();
            // previewWidth/previewHeight are the dimensions onPictureTaken passes to the timestamp
            // task in override mode.
            previewWidth = width;
            previewHeight = height;
        }
    }

}
