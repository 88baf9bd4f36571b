/*
 * Base class for camera implementations: subclasses supply the camera operations declared abstract
 * here, while this class handles the work shared by all of them. Captured JPEG bytes go into
 * savePhoto, which starts a TimestampPhotoTask with this object as its MediaSaveCallback. The
 * task's result comes back through onSuccess or onError2, which show any error and pass the saved
 * photo on to the PhotoCaptureListener. Shared state includes a cached list of zoom ratios,
 * resolution lookups from a JSON list kept in the default preferences, and shutter and preview
 * timing samples that are logged and cleared together.
 */
package com.lanralor.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.SampleStats;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CameraDelegate implements MediaSaveCallback {

	protected boolean busy = false;
	/**
	 * Set by subclasses and cleared by savePhoto once the captured bytes have been handed off;
	 * read through isCapturing.
	 */
	protected boolean capturing = false;
	protected boolean enabled = true;

	protected Context context;
	protected SharedPreferences preferences;
	protected String timestampFormat = "datetime";

	protected PhotoCaptureListener photoSaver;
	protected AudioManager audioManager;
	protected Handler handler;

	/**
	 * Passed unchanged into the ImageSpecs of every save; it stays 0 unless a subclass sets it.
	 */
	protected int jpegQuality = 0;
	protected int cameraId = 0;
	protected int previewFormat = 0;
	protected float zoomScale = (float)1.0;

	protected boolean frontFacing;

	/**
	 * When true, savePhoto asks the save task for output at previewWidth by previewHeight instead
	 * of leaving the dimensions null.
	 */
	protected boolean sizeOverride = false;

	protected int previewWidth = 0;
	protected int previewHeight = 0;

	protected int maxZoom;
	protected int minZoom;
	/**
	 * Filled once by getZoomRatios and returned as is on every later call.
	 */
	protected ArrayList<Float> zoomRatios = new ArrayList<Float>();

	protected int burstDelayMs = 2000;

	protected boolean mirrored = false;
	protected boolean paused = false;

	/**
	 * Timing samples that logStatistics summarises and then clears, together with previewTimes.
	 */
	protected ArrayList<Long> shutterTimes;
	protected ArrayList<Long> previewTimes;

	protected long shutterTime;
	protected PicMetaData photoMetadata;

	protected boolean statsEnabled;
	protected boolean stopBeforeStart;
	protected boolean torchFix;
	protected boolean deviceQuirk;
	protected OrientationEventListener orientationListener;

	public CameraDelegate(Context context, PhotoCaptureListener photoSaver, String timestampFormat, boolean frontFacing, int cameraId, boolean statsEnabled) {
		this.context = context;
		this.photoSaver = photoSaver;

		this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// The no-argument Handler binds to the Looper of the thread that builds this delegate.
		this.handler = new Handler();

		this.timestampFormat = timestampFormat;
		this.frontFacing = frontFacing;
		this.shutterTimes = new ArrayList<Long>();
		this.previewTimes = new ArrayList<Long>();
		this.cameraId = cameraId;
		this.statsEnabled = statsEnabled;

		String deviceModel = android.os.Build.MODEL;
		// The first two model names must match exactly, while the rest only need to appear
		// somewhere in the model string.
		this.deviceQuirk = (
				deviceModel.equals("GT-I9500") ||
						deviceModel.equals("GT-I9505") ||
						deviceModel.contains("SCH-I545") ||
						deviceModel.contains("SGH-I337") ||
						deviceModel.contains("SGH-M919") ||
						deviceModel.contains("SPH-L720") ||
						deviceModel.contains("SCH-R970")
		);
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Both flags are read once here, so a later preference change has no effect on an existing
		// delegate.
		this.stopBeforeStart = preferences.getBoolean("stopBeforeStart", false);
		this.torchFix = preferences.getBoolean("torchFix", false);
	}

	public void setOrientationEnabled(boolean enabled) {
		if(enabled) {
			orientationListener.disable();
		} else {
			orientationListener.enable();
		}
	}

	public void setTimestampFormat(String format) {
		timestampFormat = format;
	}

	protected float roundToHundredths(float value) {
		// Rounds to two decimals; for example 1.2345 becomes round(123.45) = 123, then 123 / 100 =
		// 1.23.
		return Math.round(value * 100) / (float)100;
	}

	/**
	 * Bytes that are null start no save, but the preview is still stopped and capturing cleared
	 * below.
	 */
	public void savePhoto(byte[] imageData) {
		if(imageData != null){
			// when an image is taken the capture task asynchronously saves the photo in a background
			// thread with the provided new photo data

			TimestampPhotoTask saveTask = new TimestampPhotoTask(this, context, true);
			saveTask.setImageData(imageData);

			// get the custom photo dimensions if they are being manually overridden
			TimestampPhotoTask.ImageSpecs.Dimensions targetDimensions = null;
			if (sizeOverride) {
				targetDimensions= new TimestampPhotoTask.ImageSpecs.Dimensions(this.previewWidth, this.previewHeight);
			}

			// set the rest of the image specs
			TimestampPhotoTask.ImageSpecs imageSpecs = new TimestampPhotoTask.ImageSpecs(
					targetDimensions, this.jpegQuality, TimestampPhotoTask.JpegQuality.NORMAL);
			saveTask.setImageSpecs(imageSpecs);

			saveTask.setTimestampFormat(timestampFormat);
			// The current photoMetadata is handed to the background task at this point, so it must
			// be set before the picture is taken.
			saveTask.execute(photoMetadata);
		}
		stopPreview();
		capturing = false;
	}

	@Override
	public void onSuccess(long timestamp, Bitmap processingImg, byte[] imageData, String err, File picFile) {
		// An error is shown to the user, but the photo is still passed on to photoSaver below.
		if (err != null){

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(err);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
				}
			});

			try{
				builder.show();

			}catch (WindowManager.BadTokenException e){
				Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
			}

		}
		// The first argument is true whether or not err was set.
		photoSaver.onPhotoSaved(true, timestamp, processingImg, imageData, picFile);
	}

	public abstract void startPreview(SurfaceHolder holder) throws IOException;
	public abstract void stopPreview();
	public abstract void releaseCamera();
	public abstract void setMetadata(PicMetaData metaData);
	public abstract void takePicture();
	public abstract void setResolution(int w, int h, boolean forced);
	public abstract Camera getCamera();

	public abstract void setRotation(int rotation);
	public abstract void setAutoExposure(String type, boolean enable);
	public abstract float getZoomLevel();
	public abstract void setZoom(int level);
	public abstract String getFlashMode();
	public abstract String[] getSupportedFlashModes();
	public abstract String getWhiteBalance();
	public abstract String[] getSupportedWhiteBalances();
	public abstract void setFocusMode(String t);
	public abstract void setFocusArea(int x, int y, int size);
	public abstract boolean isFlashSupported();
	public abstract boolean isZoomSupported();
	public abstract int getOrientation();

	public abstract void setZoomScale(float scale);
	protected abstract void applyParameters();

	public int getJpegQuality() { return jpegQuality; }

	/**
	 * Builds evenly spaced ratios from minZoom*zoomScale to maxZoom*zoomScale, using steps of 1/2
	 * when the rounded scaled maximum is even and about 1/3 when it is odd. Example: minZoom 0,
	 * maxZoom 4 and scale 1 give the nine values 0, 0.5, 1.0 up to 4.0.
	 */
	public ArrayList<Float> getZoomRatios() {

		// A range of zero, or a list that was already built, returns the cached list without
		// recomputing, even if zoomScale has changed since.
		if(maxZoom - minZoom == 0 || zoomRatios.size() > 0) {
			return zoomRatios;
		}

		float min = ((float)minZoom * zoomScale);
		float max = ((float)maxZoom * zoomScale);
		float increment = (float)0.5;

		// if odd set at 1/3, if even set at 1/2
		if((Math.round(zoomScale * (float)maxZoom) % 2) != 0) {
			increment = (float)0.3333;
		}

		// step down from zero until below the minimum, then step up from the
		// first increment until past the maximum
		float i = 0;
		while (i <= max) {
			if(i >= min) {
				zoomRatios.add(roundToHundredths(i));
			}
			// Trace with min 0: i = 0 is added, then i drops to -0.5, which is below min and
			// negative, so it jumps to +increment and climbs until it passes max.
			if (i < min && i < 0) {
				i = increment;
			} else if (i <= 0) {
				i -= increment;
			} else {
				i += increment;
			}
		}

		// Values below zero are added in descending order, so sorting puts them ahead of the
		// ascending positive values.
		Collections.sort(zoomRatios);
		return zoomRatios;
	}

	@Override
	public void onError2(String err){
		if (err != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(err);

			try{
				builder.show();
			}catch (WindowManager.BadTokenException e){
				Toast.makeText(context, err, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Reads a JSON object whose "photo_resolution_set" array lists resolutions, and returns the
	 * last entry; returns null if the preference is missing, cannot be parsed or lacks the array.
	 */
	protected String getMaxResolution() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String photoRezSub = null;
		JSONObject json;
		JSONArray array;

		try {
			json = new JSONObject(sharedPref.getString("photo_resolution_set", "{}"));
			array= json.getJSONArray("photo_resolution_set");

			// For an empty array the index is -1, so getString throws JSONException and the method
			// returns null.
			return array.getString(array.length() - 1);

		} catch (JSONException e) {};

		return photoRezSub;
	}

	/**
	 * Returns the entry that follows checkRez in the same preference array, or null when checkRez
	 * is absent, is the last entry, or the JSON cannot be read.
	 */
	protected String getNextResolution(String checkRez) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String photoRezSub = null;
		JSONObject json;
		JSONArray array;

		try {
			json = new JSONObject(sharedPref.getString("photo_resolution_set","{}"));
			array = json.getJSONArray("photo_resolution_set");

			for (int x = 0; x < array.length(); x++) {
				// The x < length - 1 test stops a match on the final entry from reading past the
				// end.
				if (array.get(x).equals(checkRez) && x < array.length() - 1) {
					return (String)array.get(x + 1);
				}
			}

		} catch (JSONException e) {}

		return photoRezSub;
	}

	public boolean isCapturing() { return capturing; }
	public boolean isMirrored() { return this.mirrored; }

	/**
	 * Both sample lists are cleared once they have been summarised, so each log line covers only
	 * the samples taken since the previous one.
	 */
	public void logStatistics() {
		String shutterStatsLabel = "Shutter statistics: ";
		String previewStatsLabel = "Preview Statistics: ";

		String shutterStats = shutterStatsLabel + new SampleStats(shutterTimes).toString();
		String previewStats = previewStatsLabel + new SampleStats(previewTimes).toString();

		shutterTimes.clear();
		previewTimes.clear();

		String msg = shutterStats + "\n" + previewStats;
		DbLogger.logInfo("CameraDelegate",msg);
	}

	public void flushStatistics() {
		// Logs only when shutter samples exist; preview samples alone stay queued.
		if (shutterTimes.size() > 0) {
			logStatistics();
		}
	}

	/**
	 * Returns false with no change when idx is greater than the number of cameras reported.
	 */
	public boolean selectCamera(int idx) {
		if (Camera.getNumberOfCameras() < idx) {
			return false;
		}

		cameraId = idx;
		// The old camera is released and its statistics flushed before applyParameters runs for
		// the new cameraId, and the listener is then told that capture has stopped.
		releaseCamera();
		flushStatistics();
		applyParameters();

		photoSaver.onCaptureStopped();
		return true;
	}
}
