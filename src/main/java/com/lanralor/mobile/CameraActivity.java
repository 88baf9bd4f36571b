/*
 * Runs the still-photo screen for one work order. onCreate reads the launching bundle, finds the
 * work order, wires the views and the import launcher, and creates the CameraDelegate that owns
 * the hardware; onResume and the SurfaceHolder callbacks open, preview and release the camera
 * through it. A shutter press passes takePhoto's gates before setMetadata hands the shared
 * picMetaData to the delegate, whose PhotoCaptureListener callbacks restart the preview and let
 * onPhotoSaved count the photo against maxPhotos and show a thumbnail. Static helpers cache camera
 * photo sizes in preferences and strip HTML.
 */
package com.lanralor.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.fragment.AlertDialogFragment;
import com.lanralor.mobile.fragment.EmptyDialogResponseListener;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.StringIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.DeviceUtils;
import com.lanralor.mobile.util.DialogHelper;
import com.lanralor.mobile.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The default camera (the legacyCamera setting picks LegacyCameraActivity instead). It takes still
 * photos for the work order and service of its BUSINESS_DATA bundle through GenericCameraDelegate,
 * which saves each one with TimestampPhotoTask as an upload. Before each shot it checks the battery,
 * the photo limit (MAX_PHOTOS), certified time and mock location, as LegacyCameraActivity does. With
 * the CAMERA_BASIC flag it returns its one photo to the caller, with the extras LegacyCameraActivity
 * returns.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback,
		PhotoCaptureListener, ImportFragment.ImportCallback {

	private static final String TAG = "CameraActivity";

	// dialog ids, the same as LegacyCameraActivity's
	private static final int MAX_PHOTOS_REACHED = 18;
	/**
	 * Only LOW_BATTERY_DIALOG and INCORRECT_DATE_DIALOG are created with dialogCallbacks, so
	 * DialogCallbacks reacts to these two ids alone.
	 */
	private static final int LOW_BATTERY_DIALOG = 20;
	private static final int INCORRECT_DATE_DIALOG = 24;
	private static final int SPOOF_ENABLED = 26;

	private static final int PERMISSIONS_CAMERA = 2;

	private CameraDelegate camera;
	/**
	 * Metadata for every photo; takePhoto replaces picLocation before each shot, and
	 * ImportFragment reads the same object through getPicMetaData.
	 */
	private PicMetaData picMetaData;
	private WorkOrder workOrder;
	private DialogHelper dialogManager;
	private DialogCallbacks dialogCallbacks;
	private SurfaceView surfaceView;
	private SurfaceHolder previewHolder;
	private ImageView thumbnailView;
	private TextView photoCountView;
	private ActivityResultLauncher<Intent> importPhotosLauncher;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume and onCaptureStopped start the
	 * preview only while it holds, since the preview needs a live surface.
	 */
	private boolean surfaceReady = false;
	/**
	 * Set when CAMERA_FLAGS has CAMERA_BASIC; onPhotoSaved then returns the first saved photo and
	 * finishes.
	 */
	private boolean cameraBasic = false;
	/**
	 * When true, takePhoto lets a shot through even if csrCertifiedTime is 0.
	 */
	private boolean permissiveCertTime = false;
	/**
	 * Only keeps the low-battery toast from repeating; the flash is set off on every low check
	 * regardless.
	 */
	private boolean flashDisabled = false;
	private int cameraId = 0;
	private int maxPhotos = -1; // photo limit, negative when unlimited
	/**
	 * Seeded from the bundle, replaced by the saved state on recreation, and raised by one in
	 * onPhotoSaved.
	 */
	private int photosTaken = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// DialogHelper gets savedInstanceState, the counterpart of saveState in
		// onSaveInstanceState, and is built before the early finish paths.
		dialogCallbacks = new DialogCallbacks();
		dialogManager = new DialogHelper(getSupportFragmentManager(), savedInstanceState,
				dialogCallbacks);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		permissiveCertTime = prefs.getBoolean(
				LanralorConfig.ConfigKey.certified_time_permissive.name(), false);

		// Finishing here returns before setContentView, so Android skips onStart and onResume,
		// whose code needs the views and camera set up below.
		if (!readBundleExtras(prefs)) {
			finish();
			return;
		}
		workOrder = WorkOrderProvider.findWorkOrderByNumber(picMetaData.getKey2(), this);
		if (workOrder == null) {
			Toast.makeText(this, "Unable to start camera. Please exit and try again.",
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		picMetaData.getUploadVO().lastCertifiedTime = TimeUtil.getServerTime(getApplicationContext());
		// A saved count overrides the bundle's PHOTOS_TAKEN, so recreation keeps photos taken
		// here; the current value is the default if the key is missing.
		if (savedInstanceState != null) {
			photosTaken = savedInstanceState.getInt("PHOTOS_TAKEN", photosTaken);
		}

		setContentView(LayoutIds.cameraActivity);
		TextView woLabel = (TextView) findViewById(ViewIds.workOrderLabel);
		woLabel.setText(picMetaData.getKey2());
		photoCountView = (TextView) findViewById(ViewIds.photoCount);
		thumbnailView = (ImageView) findViewById(ViewIds.thumbnail);
		surfaceView = (SurfaceView) findViewById(ViewIds.surfaceView);
		previewHolder = surfaceView.getHolder();
		previewHolder.addCallback(this);
		ImageButton shutterButton = (ImageButton) findViewById(ViewIds.shutter);
		shutterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		Button importButton = (Button) findViewById(ViewIds.importPhotos);
		Bundle businessData = getIntent().getBundleExtra("BUSINESS_DATA");
		if (businessData.getBoolean("photo_import")) {
			importButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPicker();
				}
			});
		} else {
			importButton.setVisibility(View.GONE);
		}
		// Registered in onCreate because the Activity Result API requires registration before the
		// activity is started; cancelled picks and picks without data are ignored.
		importPhotosLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
							importPhotos(result.getData());
						}
					}
				});
		updatePhotoCount();

		// the delegate opens the camera in onResume and saves each photo through TimestampPhotoTask
		camera = new GenericCameraDelegate(this, this, businessData.getString("photo_timestamp"),
				false, cameraId, false);
	}

	/**
	 * Reads BUSINESS_DATA into picMetaData and the photo limit, and CAMERA_FLAGS; false when the
	 * bundle is missing or lacks the required keys.
	 */
	private boolean readBundleExtras(SharedPreferences prefs) {
		Bundle extras = getIntent().getExtras();
		Bundle businessData = extras == null ? null : extras.getBundle("BUSINESS_DATA");
		picMetaData = PicMetaData.fromBundle(businessData);
		// A null result or a bundleErrorMsg aborts, and the toast shows the bundle's own message
		// when there is one.
		if (picMetaData == null || picMetaData.bundleErrorMsg != null) {
			Toast.makeText(getApplicationContext(), picMetaData == null
							? "Error, missing BUSINESS_DATA bundle." : picMetaData.bundleErrorMsg,
					Toast.LENGTH_LONG).show();
			return false;
		}
		// PHOTOS_TAKEN is read only with MAX_PHOTOS, and without it the limit stays -1 and the
		// count 0; for example MAX_PHOTOS 10 with PHOTOS_TAKEN 4 leaves 6 shots.
		if (businessData.containsKey("MAX_PHOTOS")) {
			maxPhotos = businessData.getInt("MAX_PHOTOS");
			photosTaken = businessData.getInt("PHOTOS_TAKEN", 0);
		}
		Bundle cameraFlags = extras.getBundle("CAMERA_FLAGS");
		boolean showEvidenceTypes = cameraFlags == null
				|| cameraFlags.getBoolean("SHOW_EVIDENCE_TYPES", true);
		if (cameraFlags != null) {
			// CAMERA_BASIC counts by presence alone, so any value under that key enables it.
			cameraBasic = cameraFlags.containsKey("CAMERA_BASIC");
			// CAMERA_FACING 1 takes the stored front camera id, defaulting to -1; any other value
			// takes the stored back id, defaulting to 0.
			if (cameraFlags.getInt("CAMERA_FACING", 0) == 1) {
				cameraId = prefs.getInt("CAMERA_FACING_FRONT", -1);
			} else {
				cameraId = prefs.getInt("CAMERA_FACING_BACK", 0);
			}
		}
		// the photos take the evidence type of the preselected LIST_2 entry, as the evidence
		// selector of LegacyCameraActivity applies it
		ArrayList<HashMap<String, Object>> evidenceEntries = picMetaData.list2ValueMap;
		int index = picMetaData.list2InitialSelectedIndex;
		// The preselected entry applies only if the list exists, the index is below its size and
		// the entry carries an EVIDENCE_TYPE; otherwise the upload's evidence type is left as it
		// was.
		if (showEvidenceTypes && evidenceEntries != null && index < evidenceEntries.size()
				&& evidenceEntries.get(index).get("EVIDENCE_TYPE") != null) {
			picMetaData.getUploadVO().evidenceType = (String) evidenceEntries.get(index).get("EVIDENCE_TYPE");
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without the camera permission nothing else runs; the permission dialog pauses the
		// activity, so the next onResume repeats this check.
		if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
			EasyPermissions.requestPermissions(this, getString(StringIds.cameraRationale),
					PERMISSIONS_CAMERA, Manifest.permission.CAMERA);
			return;
		}
		UserInfo.ensureSessionActive(this);
		dialogManager.processQueues();
		// Re-read on every resume, so enabling automatic time in the settings opened from
		// INCORRECT_DATE_DIALOG counts once the user returns.
		picMetaData.getUploadVO().csrCertifiedTime = TimeUtil.isAutoTimeEnabled(getApplicationContext());
		// The result is ignored here, so a critical battery shows its dialog without stopping the
		// camera setup.
		checkBattery();
		// GenericCameraDelegate opens the camera in applyParameters
		camera.applyParameters();
		// When the surface is not ready yet, surfaceCreated starts the preview instead.
		if (surfaceReady) {
			startPreview();
		}
	}

	@Override
	public void onPause() {
		UserInfo.cancelTimeout();
		super.onPause();
		// GenericCameraDelegate releases the camera in flushStatistics
		if (camera != null) {
			camera.flushStatistics();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("PHOTOS_TAKEN", photosTaken);
		dialogManager.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * Uses the surface's current size and the display rotation, so it is called only while
	 * surfaceReady is set.
	 */
	private void startPreview() {
		// applies the camera defaults and the preview size (GenericCameraDelegate.setFocusArea),
		// attaches the surface (startPreview) and starts the preview (stopPreview)
		camera.setFocusArea(surfaceView.getWidth(), surfaceView.getHeight(),
				getWindowManager().getDefaultDisplay().getRotation());
		try {
			// A failure here is only logged, and the call after the catch still runs.
			camera.startPreview(previewHolder);
		} catch (IOException e) {
			DbLogger.logError(TAG, "Exception in setPreviewDisplay(): " + e.getMessage());
		}
		camera.stopPreview();
	}

	/**
	 * The checks run in LegacyCameraActivity's order: a capture already running, critical battery,
	 * the photo limit, untrusted time; a mock location is dropped from the photo.
	 */
	private void takePhoto() {
		// A press while a capture runs is dropped, so each shot completes before the next starts.
		if (camera == null || camera.isCapturing()) {
			return;
		}
		if (!checkBattery()) {
			return;
		}
		// A negative limit means unlimited, and a limit of 0 shows the no-photos wording instead;
		// for example, maxPhotos 10 with photosTaken 10 refuses the shot.
		if (maxPhotos >= 0 && photosTaken >= maxPhotos) {
			dialogManager.setDialog(AlertDialogFragment.newMessageDialog(MAX_PHOTOS_REACHED,
					getString(maxPhotos == 0 ? StringIds.noPhotosMessage : StringIds.maxPhotosMessage),
					getString(maxPhotos == 0 ? StringIds.noPhotosTitle : StringIds.maxPhotosTitle),
					null)).showRequestedDialog();
			return;
		}
		// csrCertifiedTime holds isAutoTimeEnabled's value from the last resume; dismissing this
		// dialog opens the date settings through DialogCallbacks.
		if (!permissiveCertTime && picMetaData.getUploadVO().csrCertifiedTime == 0) {
			dialogManager.setDialog(AlertDialogFragment.newConfirmDialog(INCORRECT_DATE_DIALOG,
					getString(StringIds.incorrectDateMessage), getString(StringIds.incorrectDateTitle),
					getString(StringIds.configureDateTime), getString(StringIds.close), dialogCallbacks))
					.showRequestedDialog();
			return;
		}
		picMetaData.picLocation = CertifiedLocationManager.getInstance(getApplicationContext())
				.getCurrentLocation();
		// Unlike the checks above, a mock location does not stop the shot; the photo is taken
		// without location.
		if (LegacyCameraActivity.isMockLocationEnabled(getContentResolver(), picMetaData.picLocation)) {
			// a mock fix is not stored with the photo
			picMetaData.picLocation = null;
			dialogManager.setDialog(AlertDialogFragment.newMessageDialog(SPOOF_ENABLED,
					"Your current GPS location is fake. Turn off mock locations to receive location-certified results.",
					"Mock location being used.", null)).showRequestedDialog();
		} else if (picMetaData.picLocation == null) {
			Toast.makeText(this, "Warning: Photo taken without location data.",
					Toast.LENGTH_SHORT).show();
		}
		// GenericCameraDelegate focuses and takes the picture in setMetadata
		camera.setMetadata(picMetaData);
	}

	/**
	 * Charging always passes. At 5% or less capture is refused; at 15% or less the flash is turned
	 * off, with a warning shown once.
	 */
	private boolean checkBattery() {
		if (DeviceUtils.isPluggedIn(this)) {
			return true;
		}
		int level = DeviceUtils.getBatteryLevel(this);
		if (level <= 5) {
			dialogManager.setDialog(AlertDialogFragment.newMessageDialog(LOW_BATTERY_DIALOG,
					"Your battery is dangerously low. Please connect a charger or shut down to avoid losing your work.",
					"Critical Battery", dialogCallbacks)
					.setOkText("Exit Camera")).showRequestedDialog();
			return false;
		}
		// For example, at 12% the first check shows the toast and sets the flash off, and later
		// checks at that level only set it off again.
		if (level <= 15) {
			if (!flashDisabled) {
				flashDisabled = true;
				Toast.makeText(this, "The flash has been temporarily disabled. Please connect a charger soon.",
						Toast.LENGTH_LONG).show();
			}
			// GenericCameraDelegate sets the flash mode in setAutoExposure
			camera.setAutoExposure("off", true);
		}
		return true;
	}

	private void updatePhotoCount() {
		// For example, 3 photos with a limit of 10 shows 3/10, and with no limit just 3.
		photoCountView.setText(maxPhotos >= 0 ? photosTaken + "/" + maxPhotos : String.valueOf(photosTaken));
	}

	/**
	 * Dismissing the incorrect-date dialog opens the system date settings, and the clear action of
	 * the low-battery dialog ends the activity; other ids and actions do nothing.
	 */
	private class DialogCallbacks extends EmptyDialogResponseListener {
		@Override
		public void onItemDismissed(int id) {
			if (id == INCORRECT_DATE_DIALOG) {
				startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
			}
		}

		@Override
		public void onClearClicked(int id) {
			if (id == LOW_BATTERY_DIALOG) {
				finish();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared first so neither onResume nor onCaptureStopped starts a preview on the destroyed
		// surface.
		surfaceReady = false;
		// GenericCameraDelegate stops the preview in releaseCamera
		camera.releaseCamera();
	}

	@Override
	public void onPhotoData(byte[] data) {
		camera.savePhoto(data);
	}

	@Override
	public void onCaptureStopped() {
		if (surfaceReady) {
			startPreview();
		}
	}

	@Override
	public void onCaptureStarted() {
	}

	@Override
	public void onPhotoSaved(Boolean success, long photoTimestamp, Bitmap bitmap, byte[] data, File outputImageFile) {
		photosTaken++;
		updatePhotoCount();
		// the first saved photo moves the work order to "in process"
		if (!"in process".equals(workOrder.fieldStatus)) {
			EvidenceHandlerRegistry.getInstance().onMediaSaved("in process", true,
					getApplicationContext(), workOrder);
		}
		// Without a supplied bitmap a thumbnail is decoded from the photo bytes at one eighth per
		// side, so 4000x3000 becomes 500x375, keeping memory small.
		if (bitmap == null && data != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 8;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}
		if (bitmap != null) {
			thumbnailView.setImageBitmap(bitmap);
			thumbnailView.setVisibility(View.VISIBLE);
		}
		// In basic mode the first saved photo ends the activity, returning the file, the upload's
		// UUID and ids copied from the launching intent.
		if (cameraBasic) {
			Intent startingIntent = getIntent();
			Intent resultIntent = new Intent();
			resultIntent.putExtra("EXTRA_FILE_PATH", outputImageFile);
			resultIntent.putExtra("EXTRA_PHOTO_UUID", picMetaData.getUploadVO().getUUID());
			resultIntent.putExtra("EXTRA_RECORD_ID", startingIntent.getStringExtra("EXTRA_RECORD_ID"));
			resultIntent.putExtra("BADGE_ID", startingIntent.getStringExtra("BADGE_ID"));
			resultIntent.putExtra("EXTRA_ORG_PHOTO_UUID", startingIntent.getStringExtra("EXTRA_ORG_PHOTO_UUID"));
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
	}

	private void openPicker() {
		// Asks for openable JPEG content with multi-select allowed; the pick returns to
		// importPhotosLauncher's callback.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/jpeg");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		importPhotosLauncher.launch(intent);
	}

	// picked photos are saved by ImportFragment through getMediaSaveCallback and getPicMetaData
	private void importPhotos(Intent data) {
		// Multi-select results arrive as ClipData, while a single pick may come only as getData,
		// so it is wrapped in a one-item ClipData to give ImportFragment one input form.
		ClipData clipData = data.getClipData();
		if (clipData == null && data.getData() != null) {
			clipData = ClipData.newRawUri("", data.getData());
		}
		if (clipData != null) {
			getSupportFragmentManager().beginTransaction()
					.add(ImportFragment.newInstance(clipData), "import_photos_fragment").commit();
		}
	}

	@Override
	public void onImportStarted(int numImages) {
		Toast.makeText(this, "Importing " + numImages + " photos.", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onImportComplete(String msg) {
		Fragment f = getSupportFragmentManager().findFragmentByTag("import_photos_fragment");
		if (f != null) {
			getSupportFragmentManager().beginTransaction().remove(f).commit();
		}
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public MediaSaveCallback getMediaSaveCallback() {
		return camera;
	}

	public PicMetaData getPicMetaData() {
		return picMetaData;
	}

	/**
	 * True when no resolution set is cached or it was cached by another app version.
	 */
	public static boolean needsResolutionRefresh(Context context) {
		// If the version name cannot be read, null is compared, and TextUtils.equals treats two
		// nulls as equal, so a null version from cacheResolutions also reads back as a match.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String version = null;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			DbLogger.logWarning(TAG, "Package info not available");
		}
		return !prefs.contains("photo_resolution_set")
				|| !TextUtils.equals(version, prefs.getString("photo_resolution_version", null));
	}

	/**
	 * Caches the photo sizes of a camera as LegacyCameraActivity.cacheCameraResolutions does: the
	 * sizes from 640x480 up to 21 Mp close to 4:3 or 3:2, one per width, the size names small,
	 * medium, large and xtraLarge mapped both ways, and 640x480 added as emulated when missing.
	 */
	public static void cacheResolutions(Context context, List<Size> sizes) {
		ArrayList<Size> kept = new ArrayList<Size>();
		for (Size s : sizes) {
			double ratio = (double) s.getWidth() / s.getHeight();
			// ref is 1.0 for 4000x3000 and 3000x2000, about 0.84 for 1920x1080 and 0.75 for a
			// square, and only values of 0.995 or more pass.
			double ref = ratio > 4.0 / 3.0 ? Math.max(4.0 / 3.0 / ratio, 3.0 / 2.0 / ratio) : ratio / (4.0 / 3.0);
			// A size whose width is already kept is skipped, so of two equal-width sizes the one
			// listed first wins.
			boolean sameWidth = false;
			for (Size k : kept) {
				sameWidth |= k.getWidth() == s.getWidth();
			}
			// The area is multiplied as long so large sensor sizes cannot overflow int.
			if (s.getWidth() >= 640 && s.getHeight() >= 480 && ref >= .995
					&& (long) s.getWidth() * s.getHeight() <= 21000000 && !sameWidth) {
				kept.add(s);
			}
		}
		Collections.sort(kept, new Comparator<Size>() {
			@Override
			public int compare(Size lhs, Size rhs) {
				return lhs.getWidth() - rhs.getWidth();
			}
		});
		JSONObject supportedResIndex = new JSONObject();
		JSONArray photoResolutions = new JSONArray();
		JSONArray emulated = new JSONArray();
		try {
			JSONObject map = new JSONObject();
			for (Size s : kept) {
				double size = (double) s.getWidth() * s.getHeight();
				String resolution = s.getWidth() + "x" + s.getHeight();
				photoResolutions.put(resolution);
				// Sizes are bucketed by pixel count and the list ascends, so a later size
				// overwrites the bucket and each name gets the largest of its range; for example
				// 1600x1200 is medium, 2048x1536 large, 4000x3000 xtraLarge, and 640x480 none.
				if (900000 <= size && size < 3000000) {
					map.put("medium", resolution);
				} else if (3000000 <= size && size < 5100000) {
					map.put("large", resolution);
				} else if (5100000 <= size && size < 21000000) {
					map.put("xtraLarge", resolution);
				}
			}
			// If the smallest kept size is not 640x480, it is put first and listed as emulated; an
			// empty list becomes just 640x480.
			if (photoResolutions.length() == 0 || !photoResolutions.getString(0).equals("640x480")) {
				emulated.put("640x480");
				JSONArray withVga = new JSONArray().put("640x480");
				for (int i = 0; i < photoResolutions.length(); i++) {
					withVga.put(photoResolutions.get(i));
				}
				photoResolutions = withVga;
			}
			map.put("small", photoResolutions.getString(0));
			// Each missing name falls back to the next smaller one, so with only 640x480 all four
			// names map to it.
			if (!map.has("medium")) map.put("medium", map.getString("small"));
			if (!map.has("large")) map.put("large", map.get("medium"));
			if (!map.has("xtraLarge")) map.put("xtraLarge", map.get("large"));
			// names() is taken before the loop, so only the four size names are walked; each
			// resolution then maps back to a name, and where names share a resolution the one
			// walked last wins.
			JSONArray keys = map.names();
			for (int i = 0; i < keys.length(); i++) {
				String key = keys.get(i).toString();
				map.put(map.get(key).toString(), key);
			}
			supportedResIndex.put("photo_resolution_set", photoResolutions);
			supportedResIndex.put("photo_size", map);
		} catch (JSONException e) {
			DbLogger.logWarning(TAG, "JSON error: " + e);
		}
		String version = null;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			DbLogger.logWarning(TAG, "Package info not available");
		}
		PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
				.putString("photo_resolution_set", supportedResIndex.toString())
				.putString("emulated_resolution_set", emulated.toString())
				.putString("photo_resolution_version", version).apply();
	}

	/**
	 * The text of an HTML fragment, e.g. a survey question, without its tags.
	 */
	public static String stripHtml(String html) {
		// Html.fromHtml with flags needs API 24; trim drops the whitespace that block tags leave
		// at the ends.
		return html == null ? null : Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
	}
}
