/*
 * Runs a camera screen that captures photos and short videos for a work order and tags each
 * capture with the metadata held in picMetaData. onCreate reads the launching intent's
 * BUSINESS_DATA and CAMERA_FLAGS bundles and loads the work order. It then builds selector buttons
 * for services, evidence types or survey photo questions, and registers dialogs with the
 * DialogHelper. onResume checks permissions, applies camera parameters, starts location tracking
 * and schedules the preview setup. Most shutter, key and broadcast presses go through takePhoto,
 * and saved captures come back through onPhotoSaved, which updates counts and the thumbnail.
 * Location, time certification, the photo limit and battery level gate capture and drive the
 * status icon and dialogs.
 */
package com.lanralor.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ITvoutService;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.zxing.integration.android.IntentIntegrator;

import com.lanralor.customer.model.OptionsBase;
import com.lanralor.customer.model.Service;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.fragment.AlertDialogFragment;
import com.lanralor.mobile.fragment.CameraSettingsDialogFragment;
import com.lanralor.mobile.fragment.EmptyDialogResponseListener;
import com.lanralor.mobile.fragment.HtmlDialogFragment;
import com.lanralor.mobile.fragment.SeekBarDialogFragment;
import com.lanralor.mobile.fragment.TextInputDialogFragment;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.res.ArrayIds;
import com.lanralor.mobile.res.AttrIds;
import com.lanralor.mobile.res.DrawableIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.StringIds;
import com.lanralor.mobile.res.StyleIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.service.LocationChangeListener;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.DeviceUtils;
import com.lanralor.mobile.util.DialogHelper;
import com.lanralor.mobile.util.EvidenceTypeMapper;
import com.lanralor.mobile.util.ImageUtils;
import com.lanralor.mobile.util.TimeUtil;
import com.lanralor.mobile.view.CameraFrameLayout;
import com.lanralor.mobile.view.CameraPresentation;
import com.lanralor.mobile.view.CounterDrawable;
import com.lanralor.mobile.view.DimensionListener;
import com.lanralor.mobile.view.PhotoViewPagerActivity;
import com.lanralor.mobile.view.PhotoCountView;
import com.lanralor.mobile.view.UploadListActivity;
import com.lanralor.mobile.view.WorkOrderDetailsActivity;
import com.lanralor.mobile.view.WorkOrderMapActivity;
import com.lanralor.mobile.webapp.survey.PRVSurveyPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

@SuppressWarnings("deprecation")
public class LegacyCameraActivity extends AppCompatActivity implements
		SurfaceHolder.Callback, LocationChangeListener, TextToSpeech.OnInitListener,
		PhotoCaptureListener, DimensionListener, EasyPermissions.PermissionCallbacks,
		ImportFragment.ImportCallback {

	private final static String TAG = "LegacyCameraActivity";

	private static final int MENU_ACTIONBAR_HOME = 0;

	/**
	 * Dialog ids passed to _showDialog and the DialogHelper; locationStatusCode holds one of them
	 * so a tap on the status icon opens the matching dialog. The values 9, 10, 17, 19, 21, 22 and
	 * 23 also serve as the _id column of the popup option rows built in buildOptionsCursor, so a
	 * row click can hand its id straight to _showDialog or to a dialog factory.
	 */
	private static final int STATUS_DIALOG_LOCATION_CERTIFIED = 1;
	private static final int STATUS_DIALOG_LOCATION_TOO_FAR_FROM_ADDRESS = 2;
	private static final int STATUS_DIALOG_LOCATION_NOT_FOUND = 3;
	private static final int STATUS_DIALOG_GPS_SETUP = 4;
	private static final int STATUS_DIALOG_NEW_NOTE = 5;
	private static final int STATUS_DIALOG_ENABLE_LOCATION_SERVICES = 6;
	private static final int FLASH_DIALOG = 9;
	private static final int FOCUS_DIALOG = 10;
	private static final int PHOTO_INSTRUCTIONS = 15;
	private static final int AUTO_TIME_DISABLED_DIALOG = 16;
	private static final int SETUP_TIMER = 17;
	private static final int MAX_PHOTOS_REACHED = 18;
	private static final int DARKEN_DIALOG = 19;
	private static final int LOW_BATTERY_DIALOG = 20;
	private static final int PHOTO_SIZE_DIALOG = 21;
	private static final int ORIENTATION_DIALOG = 22;
	private static final int PHOTO_TIMESTAMP_DIALOG = 23;
	private static final int INCORRECT_DATE_DIALOG = 24;
	private static final int IMPORTING_PHOTO = 25;
	private static final int SPOOF_ENABLED = 26;

	/**
	 * Request codes handled in onActivityResult; REQUEST_PHOTO_IMPORT results go through
	 * handleImportIntent, the same path used by results from importPhotosLauncher.
	 */
	private static final int REQUEST_LOCATION_SETTINGS = 3;
	private static final int REQUEST_PHOTO_IMPORT = 4;
	// request code used by the barcode scanner integration
	private static final int REQUEST_QR_SCAN = 49374;

	private static final int PERMISSIONS_LOCATION = 0;
	private static final int PERMISSIONS_STORAGE = 1;
	private static final int PERMISSIONS_CAMERA = 2;
	private static final int PERMISSIONS_RECORD_AUDIO = 4;

	/**
	 * Length of a timed recording, and also the maximum of recordProgress, so the elapsed
	 * milliseconds reported by onProgress map directly to bar position, e.g. 7500 ms fills half
	 * the bar.
	 */
	private static final int MAX_VIDEO_DURATION_MS = 15000;

	/**
	 * Keys of the result intent returned from onPhotoSaved in camera-basic mode; EXTRA_RECORD_ID
	 * and EXTRA_ORG_PHOTO_UUID are copied over from the launching intent.
	 */
	private static final String EXTRA_FILE_PATH = "EXTRA_FILE_PATH";
	private static final String EXTRA_ORG_PHOTO_UUID = "EXTRA_ORG_PHOTO_UUID";
	private static final String EXTRA_RECORD_ID = "EXTRA_RECORD_ID";

	private SensorManager sensorManager;
	/**
	 * Binder interface to the external viewfinder service; stays null unless registerTvoutEvf
	 * finds the service, and onResume registers the proximity listener only when it is set.
	 */
	private ITvoutService tvoutService;

	/**
	 * When true, an uncertified device time only downgrades the location status to a warning and
	 * does not block takePhoto; loaded in loadPreferences.
	 */
	private boolean permissiveCertTime = false;
	private DisplayManager.DisplayListener displayListener;

	/**
	 * Result of the last isMockLocationEnabled check made in updateLocationStatus; onResume shows
	 * the SPOOF_ENABLED dialog when it is set.
	 */
	private Boolean mockLocation = Boolean.FALSE;

	private EmptyDialogResponseListener dialogCallbacks;

	/**
	 * Set when fine location was permanently denied, so startLocationTracking stops asking again
	 * and goes on with whatever providers are available.
	 */
	private boolean fineLocationDenied;

	/**
	 * Set by both permission callbacks for PERMISSIONS_RECORD_AUDIO; onResume then starts a timed
	 * recording and clears it. On denial the recorder first gets setAudioEnabled(false).
	 */
	private boolean pendingLocationRetry;

	private enum CaptureMode {
		STILL, VIDEO
	};

	/**
	 * Stays null until the first showPopupMenu, so refreshCursor does nothing before the popup has
	 * been opened.
	 */
	private androidx.cursoradapter.widget.ResourceCursorAdapter cursorAdapter; // describes the current state of the options popup

	private Boolean showEvidenceTypes;
	/**
	 * Both flags start true through the chained assignment; readBundleExtras may overwrite them
	 * from CAMERA_FLAGS, and rebuildSelectors uses them to decide which selector buttons to
	 * attach.
	 */
	private Boolean showServices = showEvidenceTypes = Boolean.TRUE;
	private String instructionServiceText = "";
	private String instructionsText = "";
	private PicMetaData picMetaData;
	private WorkOrder workOrder = null;
	/**
	 * Flipped between 0 and 1 by toggleCamera, read from preferences when CAMERA_FLAGS names a
	 * facing, forced to the front-facing id in camera-basic mode, and saved across recreation
	 * under CAMERA_ID.
	 */
	private int cameraId = 0; // the current camera
	private VideoRecorder videoRecorder;
	private CaptureMode captureMode = CaptureMode.STILL;
	private SurfaceView surfaceView = null;
	private SurfaceHolder previewHolder = null;
	/**
	 * Set when CAMERA_FLAGS contains a CAMERA_BASIC key, whatever its value. Enables the review
	 * screen after capture, the camera switch button on multi-camera devices, and returning the
	 * saved file as the activity result; it also skips the service checks in onCreate and
	 * onResume.
	 */
	private boolean cameraBasic;
	/**
	 * Toggled by a long press on the shutter; while set, onCaptureStarted immediately calls
	 * takePhoto again.
	 */
	private boolean continuousCapture = false;
	/**
	 * Format is WIDTHxHEIGHT; applyResolution splits it on 'x'. readBundleExtras and saved state
	 * overwrite this default.
	 */
	private String photoSize = "640x480"; // the desired resolution
	private String photoTimestamp;
	private String[] timestampLabels;
	private String[] timestampValues;
	private String[] orientationLabels;
	private String[] orientationValues;
	private FrameLayout.LayoutParams previewLayoutParams;
	private CountDownTimer countDownTimer;
	private TextView timerView;
	private String locationMessage = "";
	private boolean hideCompleteChecked;
	private String cameraOrientation;
	private DisplayManager displayManager;
	private MediaRouter mediaRouter;
	private CameraPresentation secondaryPresentation;
	private HashSet<String> shownInstructions = new HashSet<String>();
	private HashMap<String, Service> serviceCache = new HashMap<String, Service>();
	private boolean photoImport;
	private PhotoCountView evidenceSelector;
	private PhotoCountView serviceSelector;
	private JSONArray surveyRequirements;
	private TextView photoCountView;
	private String totalExposuresLabel;

	private DialogHelper dialogManager;
	private Animation fadeOutAnimation;
	private Animation fadeInAnimation;
	private BroadcastReceiver workOrderReceiver;
	private BroadcastReceiver uploadsReceiver;
	private JSONArray emulatedResolutions;
	/**
	 * Display rotation captured in initCameraPreview; passed to focus-area setup, to the specs of
	 * imported photos and to camera.setRotation when the external viewfinder is dismissed.
	 */
	private int previewRotation = 1;
	private ImageButton shutterButton;
	private ProgressBar recordProgress; // used to display remaining record time
	private ImageView thumbnailView;
	private CameraButtonReceiver cameraButtonReceiver;
	private SensorEventListener proximityListener;
	private boolean previewActive = false;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume restarts the preview only when
	 * set, and showPreviewAfterDelay rebuilds the preview only when it is not.
	 */
	private boolean surfaceReady = false;
	private Button importButton;
	private Button startPreviewButton;
	/**
	 * Set by applyOrientation when a fixed landscape or portrait orientation is requested;
	 * takePhoto pins the current orientation only when this is false.
	 */
	private boolean orientationLocked = false;
	private TextView notesView;
	private String[] flashModes;
	private String[] flashLabels;
	private String[] focusModes;
	private String[] focusLabels;
	/**
	 * Set by the negative action of the low-battery dialog so checkBattery stops showing it again;
	 * the flash is still switched off on every check at 15% or below.
	 */
	private boolean flashDisabled = false;
	private Handler uiHandler;
	/**
	 * Created with the activity object, before onCreate; used for the display listener and the
	 * one-second preview check in onResume, while uiHandler carries the shot timer and action-bar
	 * hiding.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Dialog id chosen by updateLocationStatus for the current location and time state;
	 * showStatusDialog refreshes it and opens that dialog.
	 */
	private int locationStatusCode = 1;
	private String[] sizeLabels;
	private String[] sizeValues;
	private ImageView modeToggle;
	private View.OnClickListener videoClickListener;
	private View.OnClickListener stillClickListener;
	private ImageView recordIcon;
	private FrameLayout reviewContainer;
	/**
	 * Read from BUSINESS_DATA; each becomes the enabled column of its option row, so a false value
	 * greys out that row in the popup.
	 */
	private boolean orientationAllowed = false;
	private boolean timestampAllowed = false;
	private boolean resolutionAllowed = false;
	private ImageView switchCameraButton;
	private ImageView menuButton;
	private String[] darkenLabels;
	private boolean focusKeyDown = false;

	private String woLabel;
	private String serviceLabel;
	private File uploadsDir;
	private boolean videoEnabled = true;
	private boolean timerEnabled = false; // is the interval timer enabled
	/**
	 * Posted to uiHandler once per timed shot; recreated whenever the timer is switched on, and
	 * removed from the handler to cancel a run.
	 */
	private ShotTimerTask shotTimer;
	private int timerInterval; // in seconds
	private int timerExposures; // number of shots for an exposure set
	private boolean captureEnabled;
	/**
	 * False while a timed run is in progress; a shutter press then cancels the run instead of
	 * taking a photo, and onCaptureStarted posts the next timed step.
	 */
	private boolean timerIdle = true;
	/**
	 * Shots left in the current timed run, -1 meaning unlimited; reset from timerExposures when a
	 * run starts with no shots taken.
	 */
	private int remainingTimedShots;
	private int timedShotsTaken = 0; // number of timed shots done
	/**
	 * Set from BUSINESS_DATA MAX_PHOTOS or from the MAX_PHOTOS value of the selected evidence
	 * entry; rebuildSelectors resets it to -1 before reapplying the evidence selection. Zero shows
	 * the no-photos version of the limit dialog.
	 */
	private int maxPhotos = -1; // photo limit, negative when unlimited
	private int photosTaken = 0; // total shots taken
	private CameraDelegate camera;
	private ViewGroup overlayContainer;
	private SharedPreferences prefs;
	/**
	 * Selected position per selector kind, indexed by the APP_STATE values (0 service, 1 evidence,
	 * 2 survey question). onCreate seeds three entries, the last two from the same list2 initial
	 * index, and the list is saved across recreation.
	 */
	private ArrayList<Integer> selectedIndexes = new ArrayList<Integer>();
	private TextToSpeech textToSpeech;
	private String lastSpeech = "";
	/**
	 * lastSpeech holds the newest requested message and lastSpokenMessage the last one the engine
	 * accepted; speak calls the engine only when they differ, so a repeated status is announced
	 * once.
	 */
	private String lastSpokenMessage = "";
	private boolean ttsReadyFlag = false;
	private ImageView pictureNotesButton;
	private ViewGroup questionContainer;
	private ImageView reviewImage;
	/**
	 * JPEG bytes of the capture awaiting review in camera-basic mode; accept passes them to
	 * savePhoto, retake and discard clear them.
	 */
	private byte[] pendingPhotoBytes;
	private ImageView instructionsButton;
	private CameraFrameLayout cameraFrame;
	private ImportFragment importFragment;
	private FragmentManager fragmentManager;
	private ActivityResultLauncher<Intent> importPhotosLauncher;
	private ImageView locationIcon;
	private ListPopupWindow popupWindow;
	private SeekBar zoomBar;
	/**
	 * Bounds for count badges on selector buttons and chooser rows, computed in
	 * computeTextPadding; must be set before any selector is created.
	 */
	private Rect badgeBounds;

	/**
	 * Receives video recorder events. Start disables the mode toggle and selectors and shows the
	 * progress bar, progress advances the bar, stop hands the file and picMetaData to a
	 * TimestampPhotoTask on the thread pool, and an error logs and toasts. Stop and error both
	 * restore the controls through resetControls.
	 */
	private RecorderListener recordingCallback = new RecorderListener() {
		@Override
		public void onProgress(long elapsedMs) {
			recordProgress.setProgress((int) elapsedMs);
		}

		@Override
		public void onRecordingStopped(String path) {
			TimestampPhotoTask task = new TimestampPhotoTask(camera,
					getApplicationContext(), true);
			task.setVideoFile(new File(path));
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, picMetaData);
			resetControls();
		}

		@Override
		public void onRecordingStarted(String path) {
			recordProgress.setMax(MAX_VIDEO_DURATION_MS);
			recordProgress.setVisibility(View.VISIBLE);
			// Stores the recording path on the upload record inside picMetaData, the same object
			// the stop handler's TimestampPhotoTask receives.
			picMetaData.getUploadVO().setManagedPath(path);
			if (modeToggle != null) {
				modeToggle.setEnabled(false);
			}
			if (evidenceSelector != null) {
				evidenceSelector.setEnabled(false);
			}
			if (serviceSelector != null) {
				serviceSelector.setEnabled(false);
			}
		}

		@Override
		public void onError(Throwable e) {
			DbLogger.logWarning(TAG, "Video Recording failed: " + e.toString());
			Activity activity = LegacyCameraActivity.this;
			Toast.makeText(activity,
					activity.getString(StringIds.videoRecordingFailed),
					Toast.LENGTH_SHORT).show();
			resetControls();
		}

		// Fades the record icon out, swaps it back to the start image when the fade ends and fades
		// it in. The listener is set on the shared fadeOutAnimation, replacing whatever listener
		// it had.
		public void resetControls() {
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					recordIcon.setImageDrawable(getResources().getDrawable(
							DrawableIds.recordStart));
					recordIcon.startAnimation(fadeInAnimation);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			recordIcon.startAnimation(fadeOutAnimation);
			modeToggle.setEnabled(true);
			recordProgress.setVisibility(View.GONE);
			if (evidenceSelector != null) {
				evidenceSelector.setEnabled(true);
			}
			if (serviceSelector != null) {
				serviceSelector.setEnabled(true);
			}
		}
	};

	/**
	 * Closes the activity when external media is unmounted; registered in onResume with a "file"
	 * data scheme and unregistered in onPause.
	 */
	private BroadcastReceiver sdCardReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				DbLogger.logInfo(TAG, "SD Card Unmounted, exiting application.");
				finish();
			}
		}
	};

	/**
	 * On airplane-mode changes, rereads the auto-time flag into the upload record and recomputes
	 * the location status.
	 */
	private BroadcastReceiver airplaneModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateCsrTime();
			updateLocationStatus();
		}
	};

	/**
	 * Posted three seconds after a preview tap to hide the action bar again; the tap removes any
	 * earlier post first, so repeated taps restart the delay.
	 */
	private Runnable hideActionBarTask = new Runnable() {
		@Override
		public void run() {
			getSupportActionBar().hide();
		}
	};

	/**
	 * Builds sizeLabels and sizeValues from the photo_resolution_set preference written by
	 * cacheCameraResolutions; a missing or unparsable preference falls back to one 640x480 entry.
	 * Labels read like "L 2048 x 1536 (3.1 Mp)": 2048*1536 = 3145728, divided by 100000 and
	 * floored gives 31, divided by 10 gives 3.1, and the leading letter comes from the reverse
	 * entry mapping that size to its size class in photo_size.
	 */
	private void airplaneModeRecv() {
		// configure photo sizes
		JSONObject photoResolutions;
		// The NullPointerException branch covers the null default when the preference was never
		// written.
		try {
			photoResolutions = new JSONObject(
					prefs.getString("photo_resolution_set", null));
		} catch (JSONException e) {
			photoResolutions = new JSONObject();
		} catch (NullPointerException e) {
			photoResolutions = new JSONObject();
		}
		JSONArray photoSizes = new JSONArray();
		JSONObject photoResolutionsExtras = new JSONObject();
		if (photoResolutions.has("photo_resolution_set")) {
			try {
				photoSizes = photoResolutions
						.getJSONArray("photo_resolution_set");
				photoResolutionsExtras = photoResolutions
						.getJSONObject("photo_size");
			} catch (JSONException e) {
			}

		}

		// Guarantees at least one selectable size.
		if (photoSizes.length() == 0)
			photoSizes.put("640x480");

		// generate readable text to describe the resolutions
		sizeLabels = new String[photoSizes.length()];
		sizeValues = new String[photoSizes.length()];
		for (int j = 0; j < photoSizes.length(); j++) {
			String sizeStr = "";
			try {
				sizeStr = photoSizes.getString(j);
			} catch (JSONException e) {
				// A non-string entry is skipped, leaving null at that index in both arrays.
				continue;
			}
			String[] resolution = sizeStr.split("x");
			double resMp = Math.floor(Double.valueOf(resolution[0])
					* Double.valueOf(resolution[1]) / 100000) / 10;
			String resDescriptor = "";
			if (photoResolutionsExtras.has(sizeStr)) {
				try {
					resDescriptor = photoResolutionsExtras.getString(sizeStr)
							.substring(0, 1).toUpperCase(Locale.ENGLISH)
							+ " ";
				} catch (JSONException e) {
				}
			}
			sizeLabels[j] = resDescriptor + resolution[0] + " x "
					+ resolution[1] + " (" + resMp + " Mp)";
			sizeValues[j] = sizeStr;
		}
	}

	/**
	 * Picks a background and text color from the button text: BEFORE and AFTER, compared
	 * case-insensitively, get their own drawables, and any other text gets the default.
	 */
	private void updateSelectorStyle(PhotoCountView selectorButton) {
		String selectorText = selectorButton.getText().toString();
		if (selectorText.equalsIgnoreCase("BEFORE")) {
			selectorButton.setBackgroundDrawable(getResources().getDrawable(
					DrawableIds.selectorBefore));
			selectorButton.setTextColor(Color.WHITE);
		} else if (selectorText.equalsIgnoreCase("AFTER")) {
			selectorButton.setBackgroundDrawable(getResources().getDrawable(
					DrawableIds.selectorAfter));
			selectorButton.setTextColor(Color.BLACK);
		} else {
			selectorButton.setBackgroundDrawable(getResources().getDrawable(
					DrawableIds.selectorDefault));
			selectorButton.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Looks a service up by name for the current work order, caching hits in serviceCache. An
	 * empty name or a miss returns null and is not cached, so a miss is queried again on the next
	 * call.
	 */
	private Service findService(String serviceName) {
		Service s = serviceCache.get(serviceName);
		if (s == null && !TextUtils.isEmpty(serviceName)) {
			s = ServiceProvider.findService(serviceName,
					workOrder.workOrderId, this.getApplicationContext());
			if (s != null) {
				serviceCache.put(serviceName, s);
			}
		}
		return s;
	}

	/**
	 * Splits photoSize such as "1600x1200" into width and height and passes them on with a flag
	 * telling whether the size is in the emulated set, the sizes cacheCameraResolutions added
	 * although the camera did not list them. A value that does not split into two parts falls back
	 * to 640x480, not emulated.
	 */
	private void applyResolution() {
		String[] resolution = this.photoSize.split("x");
		if (resolution.length == 2) {
			boolean isEmu = false;
			for (int i = 0; i < this.emulatedResolutions.length(); i++) {
				try {
					if (this.emulatedResolutions.getString(i).equals(
							this.photoSize)) {
						isEmu = true;
						break;
					}
				} catch (JSONException e) {
					continue;
				}
			}
			setPreviewSize(Integer.valueOf(resolution[0]),
					Integer.valueOf(resolution[1]), isEmu);
		} else {
			setPreviewSize(640, 480, false);
		}
	}

	/**
	 * Queries the instructions column of the service row matching the current work order key and
	 * the service name. An empty name, a null cursor or no matching row gives an empty string; a
	 * null column value is returned as null.
	 */
	private String loadInstructions(String serviceName) {
		String instructions = "";
		if (TextUtils.isEmpty(serviceName)) {
			return instructions;
		}
		String[] serviceProjection = new String[] { "instructions" };
		Cursor c = getContentResolver().query(ServiceProvider.contentUri,
				serviceProjection, "workOrderId=? AND serviceName=?",
				new String[] { picMetaData.getKey1(), serviceName }, null);
		if (c == null) {
			return "";
		}
		if (c.moveToFirst()) {
			instructions = c.getString(0);
		}
		c.close();
		return instructions;
	}

	/**
	 * Resolves video_enabled in three layers: the user setting (true when unset), overridden by
	 * the work order's value, overridden in turn by the service's value when a service is given.
	 * If video ends up disabled while in video mode, the capture mode goes back to still; then the
	 * mode toggle is shown or hidden and the resolution reapplied.
	 */
	private void applyServiceSettings(Service s) {

		this.videoEnabled = workOrder.getBoolean(
				OptionsBase.OptionKey.video_enabled.name(),
				UserInfo.getInstance(getApplicationContext()).getBoolean(
						OptionsBase.OptionKey.video_enabled.name(), true));
		if (s == null) {
			DbLogger.logWarning(TAG,
					"No task. Some settings may be ignored.");
		} else {
			this.videoEnabled = s.getBoolean(
					OptionsBase.OptionKey.video_enabled.name(),
					this.videoEnabled);
		}
		if (!this.videoEnabled && !CaptureMode.STILL.equals(this.captureMode)) {
			toggleCaptureMode();
			this.captureMode = CaptureMode.STILL;
		}

		modeToggle.setVisibility(this.videoEnabled ? View.VISIBLE : View.GONE);

		applyResolution();

	}

	// builds one row for each option shown in the popup menu
	// assumes the camera has been opened
	private MatrixCursor buildOptionsCursor() {

		// Columns are _id, name, value, enabled, checkable, checked and iconRes, read by index in
		// the popup's bindView. The _id values are dialog ids, so a row click maps straight to the
		// dialog that edits it. Only the self-timer row is checkable; it shows the stored interval
		// and exposure labels joined by " x ". Optional rows depend on the delegate:
		// Darken/Lighten needs a non-empty getZoomRatios list, Focus Mode is gated by
		// isFlashSupported and Flash Mode by isZoomSupported.
		String[] exposureVals = getResources().getStringArray(
				ArrayIds.timerExposureLabels);
		String[] intervalVals = getResources().getStringArray(
				ArrayIds.timerIntervalLabels);
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name",
				"value", "enabled", "checkable", "checked", "iconRes" }, 2);
		cursor.addRow(new Object[] {
				17,
				"Self Timer",
				intervalVals[prefs.getInt("CAMERA_INTERVAL", 0)]
						+ " x "
						+ exposureVals[prefs.getInt(
								"CAMERA_EXPOSURES", 0)], 1, 1,
				timerEnabled ? 1 : 0, DrawableIds.selfTimer });

		if (camera.getZoomRatios().size() > 0)
			cursor.addRow(new Object[] { 19, "Darken/Lighten",
					camera.getZoomLevel() + " \u203a", 1, 0, 0,
					DrawableIds.darkenLighten });

		if (camera.isFlashSupported()) {
			cursor.addRow(new Object[] { 10, "Focus Mode",
					focusLabel(camera.getWhiteBalance()), 1, 0, 0, null });
		}
		if (camera.isZoomSupported()) {
			cursor.addRow(new Object[] { 9, "Flash Mode",
					EvidenceTypeMapper.getLabel(camera.getFlashMode()), 1, 0, 0, null });
		}
		cursor.addRow(new Object[] {
				21,
				"Photo Resolution",
				this.photoSize + ' ' + '\u203a',
				resolutionAllowed ? 1 : 0,
				0,
				0,
				null
		});
		cursor.addRow(new Object[] {
				23,
				"Timestamp",
				this.timestampLabels[indexOfValue(timestampValues,
						photoTimestamp)]
						+ ' ' + '\u203a', timestampAllowed ? 1 : 0, 0, 0, null
		});
		cursor.addRow(new Object[] {
				22,
				"Orientation",
				this.orientationLabels[indexOfValue(orientationValues,
						cameraOrientation)]
						+ ' ' + '\u203a', orientationAllowed ? 1 : 0, 0, 0, null
		});

		return cursor;

	}

	/**
	 * Stores the note on picMetaData cut to its first 100 characters and displays it; the view is
	 * visible only while it shows some text, so null or an empty note hides it.
	 */
	private void setNotes(String notes) {
		picMetaData.notes = notes;
		if (notes != null && notes.length() > 100) {
			picMetaData.notes = picMetaData.notes.substring(0, 100);
		}
		notesView.setText(picMetaData.notes);
		if (notesView.getText().toString().length() > 0)
			notesView.setVisibility(View.VISIBLE);
		else
			notesView.setVisibility(View.INVISIBLE);
	}

	private void loadDisplayLabels() {
		timestampLabels = getResources().getStringArray(
				ArrayIds.timestampLabels);
		timestampValues = getResources().getStringArray(
				ArrayIds.timestampValues);
	}

	private void setPreviewSize(int width, int height, boolean isEmu) {
		camera.setResolution(width, height, isEmu);
	}

	/**
	 * Maps two flash mode keys to readable names before the EvidenceTypeMapper label lookup; any
	 * other mode goes to the lookup unchanged.
	 */
	private String flashLabel(String flashMode) {
		if (flashMode.equals("red-eye")) {
			flashMode = "Red-eye Reduction";
		} else if (flashMode.equals("torch")) {
			flashMode = "Flashlight";
		}
		return EvidenceTypeMapper.getLabel(flashMode);
	}

	/**
	 * Applies the choice at position for the button's kind, read from selectedIndex, which holds
	 * an APP_STATE value rather than a position. A service choice rebuilds the launching intent
	 * around that service's survey bundle, reruns readBundleExtras, orientation and service
	 * settings, and points the button at the new list1 data. Evidence and survey choices copy
	 * entry values into the upload record; a survey choice also sets RESULT_OK carrying the
	 * question name. An unknown service name throws IllegalStateException, which selectOption
	 * catches.
	 */
	private void applySelection(PhotoCountView buttonId, int position) {
		switch (buttonId.selectedIndex) {
		case APP_STATE.SERVICE_SELECTION:
			Service s = findService(buttonId.labels.get(position));
			if (s == null) {
				throw new IllegalStateException("selection not found: wo #: "
						+ picMetaData.getUploadVO().key2 + ", name: "
						+ buttonId.labels.get(position));
			}
			// build a camera intent with the bundle of the selected service
			Intent i = new Intent(LegacyCameraActivity.this,
					CameraActivity.class);
			Bundle businessData = EvidenceHandlerRegistry.getInstance()
					.buildSurveyBundle(this.getApplicationContext(),
							workOrder, s);

			i.putExtra("BUSINESS_DATA", businessData);
			i.putExtra("DEEP_LINK",
					getIntent().getBooleanExtra("DEEP_LINK", false));
			// Replacing the activity's intent makes readBundleExtras and every later getIntent
			// call see the selected service's data.
			setIntent(i);
			// carry over existing selections
			String currEvidenceType = picMetaData.getUploadVO().evidenceType;
			String notes = picMetaData.notes;
			readBundleExtras();
			applyOrientation();
			applyServiceSettings(s);
			buttonId.labels = picMetaData.list1;
			buttonId.entries = picMetaData.list1ValueMap;
			try {
				buttonId.updateCount(Integer.valueOf(buttonId.photoCountAt(position)),
						position);
			} catch (NumberFormatException e) {
			} catch (NullPointerException e) {
			} // means unlimited count
			picMetaData.getUploadVO().evidenceType = currEvidenceType;
			picMetaData.notes = notes;
			break;
		case APP_STATE.EVIDENCE_SELECTON:
			applySurveyAnswers(buttonId, position);
			break;
		case APP_STATE.SURVEY_QUESTION_SELECTON:
			applySurveyAnswers(buttonId, position);
			Intent resultIntent = new Intent();
			resultIntent.putExtra("QUESTION_NAME", picMetaData.getUploadVO().surveyQuestionId);
			setResult(RESULT_OK, resultIntent);
			break;
		}
	}

	private String focusLabel(String focusMode) {
		if (focusMode.equals("continuous-picture")) {
			focusMode = "Continuous";
		} else if (focusMode.equals("edof")) {
			focusMode = "Full (EDoF)";
		}
		return EvidenceTypeMapper.getLabel(focusMode);
	}

	/**
	 * Sets the focus area from the preview's layout size and rotation when both exist, then starts
	 * the preview on the holder if there is one. An IOException flushes camera statistics, logs,
	 * and shows the start-preview button so the user can retry; otherwise the button is hidden.
	 * The zoom bar is refreshed either way.
	 */
	private void startPreview() {
		if (camera != null && previewLayoutParams != null) {
			camera.setFocusArea(previewLayoutParams.width, previewLayoutParams.height,
					previewRotation);
		}
		try {
			if (previewHolder != null) {
				camera.startPreview(previewHolder);
			}
			startPreviewButton.setVisibility(View.INVISIBLE);
		} catch (IOException e) {
			if (camera != null) {
				camera.flushStatistics();
			}
			Log.e(TAG, "Exception in setPreviewDisplay()", e);
			DbLogger.logError(
					TAG,
					"Exception in setPreviewDisplay(): " + e.getMessage());
			startPreviewButton.setVisibility(View.VISIBLE);
		}
		updateZoomBar();
	}

	/**
	 * Imports one picked image: only image/jpeg URIs are decoded, while other types and a null URI
	 * show a toast. The bitmap is recompressed at quality 100 and given to a TimestampPhotoTask
	 * with the current preview rotation, no timestamp format and the mobile-source flag, running
	 * on the thread pool with picMetaData. A decode failure is logged and the import dropped.
	 */
	private void importPhoto(final Uri imageUri, final ContentResolver cr) {
		String mimetype = imageUri != null ? cr.getType(imageUri) : null;

		Bitmap bm = null;
		if (imageUri != null) {
			if ("image/jpeg".equals(mimetype)) {
				try {

					bm = MediaStore.Images.Media.getBitmap(cr, imageUri);

				} catch (Exception e) {
					DbLogger.logWarning(TAG,
							"selectImages: " + e.toString());
					return;
				}
			} else {
				Toast.makeText(this.getApplicationContext(),
						"Import Failed: Photo must be JPEG.", Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this.getApplicationContext(),
					"Import Failed: Photo URI invalid.", Toast.LENGTH_LONG)
					.show();
		}

		if (bm != null) {

			ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 100, byteOs);
			TimestampPhotoTask t = new TimestampPhotoTask(camera,
					this.getApplicationContext(), true);
			t.setImageData(byteOs.toByteArray());
			t.setImageSpecs(new TimestampPhotoTask.ImageSpecs(null, previewRotation,
					TimestampPhotoTask.JpegQuality.NORMAL));
			t.setTimestampFormat(null);
			t.setMobileSource(true);
			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, picMetaData);

		}
	}

	/**
	 * Fills the dialog's list from buildSelectionList using the current hide-complete setting;
	 * called again when the checkbox changes, so the list is rebuilt in place. A long press toasts
	 * the full label of the row.
	 */
	private void populateChoiceDialog(
			final AlertDialog dialog,
			final PhotoCountView buttonId) {

		final ListView listView = dialog.getListView();
		ArrayList<ChoiceItem> itemList = new ArrayList<ChoiceItem>();

		buildSelectionList(buttonId, this.hideCompleteChecked, itemList);
		listView.setAdapter(new ChoiceAdapter<ChoiceItem>(dialog.getContext(),
				LayoutIds.choiceListItem, itemList));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog.dismiss();
				// id is the item's index in the selector, which ChoiceAdapter reports instead of
				// the list position; e.g. with item 0 hidden, the first visible row has position 0
				// but id 1, so hidden rows do not shift the choice.
				selectOption(buttonId, (int) id);

			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				ChoiceItem thisItem = (ChoiceItem) parent.getAdapter().getItem(position);
				Toast toast = Toast.makeText(getApplicationContext(),
						thisItem.label, Toast.LENGTH_LONG);
				toast.show();
				return true;
			}

		});

	}

	// toggles between still photos and video
	private void toggleCaptureMode() {
		// Entering video mode creates the recorder on first use. Both directions fade the toggle
		// and record icon out on the shared fadeOutAnimation, swap their images when it ends and
		// fade them back in. The mode and the shutter's click listener change immediately, so a
		// press during the animation already uses the new mode.
		Animation.AnimationListener modeTransition;
		switch (captureMode) {
		case STILL:
			if (videoRecorder == null) {
				createVideoRecorder();
			}
			modeTransition = new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					recordIcon.setImageDrawable(getResources().getDrawable(
							DrawableIds.recordStart));
					recordIcon.startAnimation(fadeInAnimation);

					modeToggle.setImageDrawable(getResources().getDrawable(
							DrawableIds.modeSwitchStill));
					modeToggle.startAnimation(fadeInAnimation);
				}
			};
			fadeOutAnimation.setAnimationListener(modeTransition);

			modeToggle.startAnimation(fadeOutAnimation);
			recordIcon.startAnimation(fadeOutAnimation);

			captureMode = CaptureMode.VIDEO;
			shutterButton.setOnClickListener(videoClickListener);
			break;
		case VIDEO:

			modeTransition = new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					modeToggle.setImageDrawable(getResources().getDrawable(
							DrawableIds.modeSwitchVideo));
					modeToggle.startAnimation(fadeInAnimation);

					recordIcon.setImageDrawable(getResources().getDrawable(
							DrawableIds.shutterIcon));
					recordIcon.startAnimation(fadeInAnimation);

				}
			};
			fadeOutAnimation.setAnimationListener(modeTransition);

			modeToggle.startAnimation(fadeOutAnimation);
			recordIcon.startAnimation(fadeOutAnimation);

			captureMode = CaptureMode.STILL;
			shutterButton.setOnClickListener(stillClickListener);
			break;
		default:
			break;

		}
	}

	/**
	 * Acts as a toggle: a visible popup is dismissed, otherwise a new popup is built and anchored
	 * to the menu button, whichever view was clicked.
	 */
	private void showMenu(View v) {

		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			showPopupMenu(menuButton);
		}

	}

	// named with a leading underscore to avoid Activity's final showDialog(int)
	private void _showDialog(int id) {
		// Opens a dialog by id. Location status, spoof and max-photos dialogs are built fresh each
		// time so their text carries the current status; notes, flash, focus and darken have their
		// own setup; any other id shows a dialog registered in buildDialogs. The status message is
		// fetched for every id, used or not.
		final String msg = CertifiedLocationManager.getInstance(
				getApplicationContext()).getStatusMessage();

		switch (id) {
		case STATUS_DIALOG_LOCATION_CERTIFIED:

			dialogManager.setDialog(AlertDialogFragment.newConfirmDialog(1, "Your location has been verified and your photos will be certified."
					+ "\n\n" + msg, "Certified", "Location Status", "OK",
					dialogCallbacks)).showRequestedDialog();

			break;
		case STATUS_DIALOG_LOCATION_TOO_FAR_FROM_ADDRESS:
			dialogManager.setDialog(AlertDialogFragment.newConfirmDialog(2, "You are too far away from this address.\n"
					+ "Your photos will not be certified.\n\n" + msg,
					"Too Far From Address", "Improve Location", "OK",
					dialogCallbacks)).showRequestedDialog();
			break;

		case STATUS_DIALOG_GPS_SETUP:

			dialogManager.setDialog(AlertDialogFragment.newConfirmDialog(4,
					"If you are inside, try walking closer to a window or stepping outside so that your photos will be location certified!",
					locationMessage, "Improve Location", "OK",
					dialogCallbacks)).showRequestedDialog();

			break;

		case STATUS_DIALOG_NEW_NOTE:
			((TextInputDialogFragment) dialogManager.getDialog(STATUS_DIALOG_NEW_NOTE))
					.setInputText(notesView.getText());
			dialogManager.showDialog(STATUS_DIALOG_NEW_NOTE);
			break;

		case FLASH_DIALOG:

			showFlashDialog();
			break;

		case FOCUS_DIALOG:
			showFocusDialog();
			break;

		case SPOOF_ENABLED:

			dialogManager.setDialog(AlertDialogFragment.newConfirmDialog(SPOOF_ENABLED,
					"Your current GPS location is fake. Turn off mock locations to receive location-certified results.",
					locationMessage, null, "OK", dialogCallbacks)).showRequestedDialog();

			break;
		case DARKEN_DIALOG:
			showDarkenDialog();
			break;

		case MAX_PHOTOS_REACHED:

			if (evidenceSelector == null)
				return;
			// The positive button reads next question when an entry follows the shown label. With
			// labels [A, B, C] and B shown the index is 2 and 3 entries exceed it; with C shown
			// the index is 3 and the button reads finish. A label not in the list gives index 0.
			int currentEvidenceIndex = -1;
			CharSequence buttonText = evidenceSelector.getText();
			if (buttonText != null) {
				currentEvidenceIndex = evidenceSelector.labels.indexOf(buttonText.toString()) + 1;
			}
			String okBtnText;
			if (evidenceSelector.entries.size() > currentEvidenceIndex) {
				okBtnText = getResources().getString(StringIds.nextQuestion);
			} else {
				okBtnText = getResources().getString(StringIds.finish);
			}

			String message, title;
			// maxPhotos 0 means the current entry allows no photos at all, which gets its own
			// message and title.
			if (maxPhotos == 0) {
				message = getResources().getString(StringIds.noPhotosMessage);
				title = getResources().getString(StringIds.noPhotosTitle);
			} else {
				message = getResources().getString(StringIds.maxPhotosMessage);
				title = getResources().getString(StringIds.maxPhotosTitle);
			}

			dialogManager.setDialog(AlertDialogFragment.newConfirmDialog(MAX_PHOTOS_REACHED, message, title,
					"Edit Photos", okBtnText, dialogCallbacks))
					.showRequestedDialog();

			break;

		default:
			// dialogs prepared in buildDialogs()
			dialogManager.showDialog(id);
			break;
		}
	}

	/**
	 * Shows the zoom bar only when camera.isMirrored() reports true, with its maximum taken from
	 * camera.getOrientation(); otherwise hides it. Bar progress goes to camera.setZoom through
	 * setupSeekBar.
	 */
	private void updateZoomBar() {
		camera.isFlashSupported();
		if (camera.isMirrored()) {
			zoomBar.setVisibility(View.VISIBLE);
			zoomBar.setMax(camera.getOrientation());

		} else {
			zoomBar.setVisibility(View.INVISIBLE);
		}
	}

	private void onStatusIconClicked(View v) {
		showStatusDialog();
	}

	/**
	 * Update Location status and announce the state difference in speech
	 */
	private void updateLocationStatus() {
		// Chooses the icon and locationStatusCode by walking the checks in order: no fix, mock
		// location, unknown destination, out of range, uncertified time. It starts from the
		// certified state, so passing every check leaves it certified. No fix and mock location
		// return early; for all other outcomes a final accuracy check runs and, when it fails,
		// overrides the result with the GPS setup status.
		final CertifiedLocationManager locMngr = CertifiedLocationManager
				.getInstance(getApplicationContext());
		picMetaData.picLocation = locMngr.getCurrentLocation();

		mockLocation = isMockLocationEnabled(getContentResolver(),
				picMetaData.picLocation);
		locationIcon.setImageResource(DrawableIds.locationCertified);
		locationStatusCode = STATUS_DIALOG_LOCATION_CERTIFIED;

		if (picMetaData.picLocation == null) {
			locationIcon.setImageResource(DrawableIds.locationError);
			locationStatusCode = STATUS_DIALOG_GPS_SETUP;
			locationMessage = "Cannot Determine Current Location";
			speak("Could not acquire GPS fix.");
			return;
		}
		// Returns before the accuracy check, so the spoof status cannot be overridden.
		if (mockLocation) {
			// remove the location, for certified error calculations.
			picMetaData.picLocation = null;
			locationIcon.setImageResource(DrawableIds.locationError);
			locationStatusCode = SPOOF_ENABLED;
			locationMessage = "Mock location being used.";
			return;
		}
		if (picMetaData.destLocation == null) {
			speak("Cannot determine current location.");
			locationIcon.setImageResource(DrawableIds.locationWarning);
			locationStatusCode = STATUS_DIALOG_LOCATION_NOT_FOUND;
		} else if (!CertifiedLocationManager.getInstance(
				getApplicationContext()).isWithinRange(
				picMetaData.destLocation)) {
			speak("Out of certified range.");
			locationStatusCode = STATUS_DIALOG_LOCATION_TOO_FAR_FROM_ADDRESS;
			locationIcon.setImageResource(DrawableIds.locationWarning);
		} else if (picMetaData.getUploadVO().csrCertifiedTime != 1) {
			if (permissiveCertTime) {
				locationIcon.setImageResource(DrawableIds.locationWarning);
				locationStatusCode = AUTO_TIME_DISABLED_DIALOG;
				locationMessage = "Auto Time Disabled";
			} else {
				locationIcon.setImageResource(DrawableIds.locationError);
				locationStatusCode = INCORRECT_DATE_DIALOG;
			}
		}

		if (!CertifiedLocationManager.getInstance(getApplicationContext())
				.hasGoodAccuracy()) {
			speak("Not within certified location accuracy.");
			locationIcon.setImageResource(DrawableIds.locationError);
			locationMessage = "Insufficient Location Accuracy";
			locationStatusCode = STATUS_DIALOG_GPS_SETUP;
		}

	}

	/**
	 * With survey requirements, writes the current photo uuid list of each question into its
	 * results.photos and stores the updated JSON back under SURVEY_PHOTO_REQUIREMENTS in the
	 * intent's BUSINESS_DATA, where readBundleExtras and rebuildSelectors read it. Without a
	 * survey, counts the uploads with this parent id into photosTaken.
	 */
	private void refreshSurveyPhotoCounts() {

		if (surveyRequirements != null) {
			// update counts for each photoReq
			int surveyLen = surveyRequirements.length();
			JSONObject counts;
			try {
				counts = PRVSurveyPlugin.getSurveyPhotoUuids(picMetaData.getUploadVO().parentId,
						getContentResolver());
				for (int i = 0; i < surveyLen; i++) {
					try {
						JSONObject req = surveyRequirements
								.getJSONObject(i);
						String evidenceName = req.getString("name");
						JSONArray photos;
						if (counts.has(evidenceName)) {
							photos = counts
									.getJSONArray(evidenceName);
						} else {
							photos = new JSONArray();
						}
						JSONObject results;
						if (req.has("results")) {
							results = req
									.getJSONObject("results");
						} else {
							results = new JSONObject();
						}
						results.put("photos", photos);
						req.put("results", results);

					} catch (JSONException e1) {
						// A bad requirement only skips that entry; a failed lookup of the uuids
						// returns before anything is stored.
						DbLogger.logWarning(
								TAG,
								"updatePhotoCounts: " + e1.toString());

					}
				}
			} catch (JSONException e1) {
				DbLogger.logWarning(TAG,
						"updatePhotoCounts: " + e1.toString());
				return;
			}

			if (surveyLen > 0) {
				Bundle bd = getIntent().getBundleExtra("BUSINESS_DATA");
				bd.putString("SURVEY_PHOTO_REQUIREMENTS",
						surveyRequirements.toString());

				getIntent().getExtras().putBundle("BUSINESS_DATA", bd);
			}
		} else {
			// update counts for tasks
			Cursor c = getContentResolver()
					.query(UploadsProvider.contentUri,
							new String[] { "COUNT(_id) pics" }, "parentId=?",
							new String[] { picMetaData.getUploadVO().parentId },
							null);
			if (c != null) {
				if (c.moveToFirst()) {
					photosTaken = c.getInt(0);
				}
				c.close();
			}
		}

	}

	private void onNotesClicked(View v) {
		_showDialog(STATUS_DIALOG_NEW_NOTE);
	}

	/**
	 * Copies each key of the entry at position into the same-named field of the upload record
	 * through PicMetaData.findUploadField reflection, except four bookkeeping keys: MAX_PHOTOS and
	 * PHOTO_COUNT update maxPhotos and photosTaken instead, the other two are ignored. An unknown
	 * key is logged and ends the loop at that key.
	 */
	private void applySurveyAnswers(PhotoCountView buttonId, int position) {
		try {
			for (Map.Entry<String, Object> ent : buttonId.entries.get(position)
					.entrySet()) {
				if (ent.getKey().equals("PHOTO_COUNT")
						|| ent.getKey().equals("PHOTO_COUNT_MIN")
						|| ent.getKey().equals("MAX_PHOTOS")
						|| ent.getKey().equals("HIDE_COMPLETE_CHECKED")) {
					if (ent.getKey().equals("MAX_PHOTOS"))
						maxPhotos = (Integer) ent.getValue();
					if (ent.getKey().equals("PHOTO_COUNT"))
						photosTaken = (Integer) ent.getValue();
					// skip these specifically handled fields
					continue;
				}
				PicMetaData.findUploadField(ent.getKey()).set(
						picMetaData.getUploadVO(), ent.getValue());
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			DbLogger.logWarning(TAG,
					"PicMetaData NoSuchField: " + e.getMessage());
		} catch (IllegalAccessException e) {
			Log.d(TAG,
					"PicMetaData illegal field access: " + e.getMessage());
			DbLogger.logWarning(TAG,
					"Inaccessible field: " + e.getMessage());
		}

	}

	/**
	 * During an active timer run a press cancels the run: pending steps are removed from the
	 * handler and capture is re-enabled. Otherwise it takes a photo.
	 */
	private void onShutterClicked(View v) {
		if (timerEnabled && !timerIdle && shotTimer != null) {
			uiHandler.removeCallbacks(shotTimer);
			timerIdle = true;
			captureEnabled = true;
			shutterButton.setPressed(false);
		} else {
			takePhoto();
		}
	}

	/**
	 * Shutter handler in video mode: stops a running recording, or asks for audio permission and
	 * starts one. The record icon fades out, and if a recording is running when the fade ends it
	 * fades back in showing the stop image.
	 */
	private void onVideoToggleClicked(View v) {

		Animation.AnimationListener videoCaptureTransition = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				if (videoRecorder.isRecording()) {
					recordIcon.setImageDrawable(getResources().getDrawable(
							DrawableIds.recordStop));
					recordIcon.startAnimation(fadeInAnimation);
				}
			}
		};

		fadeOutAnimation.setAnimationListener(videoCaptureTransition);

		if (videoRecorder.isRecording()) { // if currently recording, stop
			videoRecorder.release();
		} else { // if not recording, then initiate recording
			requestRecordAudio();
		}
		recordIcon.startAnimation(fadeOutAnimation);

	}

	/**
	 * Opens the upload list in edit mode for this parent, and for the survey question when set,
	 * then registers uploadsReceiver for DELETED_ITEMS so deletions there refresh counts and
	 * selectors. Unregistering first keeps a single registration across repeated opens.
	 */
	private void openUploadList() {
		Intent uploadListIntent;
		uploadListIntent = new Intent(LegacyCameraActivity.this,
				UploadListActivity.class);

		uploadListIntent.putExtra("parentId", picMetaData.getUploadVO().parentId);
		if (picMetaData.getUploadVO().surveyQuestionId != null)
			uploadListIntent.putExtra("surveyQuestionId",
					picMetaData.getUploadVO().surveyQuestionId);
		try {
			uploadListIntent.putExtra("EDIT_MODE", true);
			uploadListIntent.putExtra("ALLOW_RETRY", false);
			startActivity(uploadListIntent);
			// refresh the counts when uploads are deleted
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
			lbm.unregisterReceiver(uploadsReceiver);
			lbm.registerReceiver(uploadsReceiver,
					new IntentFilter("DELETED_ITEMS"));

		} catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(),
					"Upload Manager Activity Not Found", Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Camera: when permanently denied, points the user to the app settings screen. Location:
	 * remembers a permanent denial so prompting stops. Audio: disables audio on an existing
	 * recorder and flags onResume to start the recording anyway.
	 */
	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		switch (requestCode) {
		case PERMISSIONS_CAMERA:
			if (EasyPermissions.permissionPermanentlyDenied(this, Manifest.permission.CAMERA)) {
				new AppSettingsDialog.Builder(this)
						.setRationale(StringIds.cameraRationale)
						.build().show();
			}
			break;

		case PERMISSIONS_LOCATION:
			fineLocationDenied = EasyPermissions.permissionPermanentlyDenied(this,
					Manifest.permission.ACCESS_FINE_LOCATION);
			break;
		case PERMISSIONS_RECORD_AUDIO:
			if (videoRecorder != null) {
				videoRecorder.setAudioEnabled(false);
				pendingLocationRetry = true;
			}
			break;
		}

	}

	/**
	 * Recording is not started here; the flag makes onResume start it.
	 */
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		switch (requestCode) {
		case PERMISSIONS_RECORD_AUDIO:
			pendingLocationRetry = true;
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions,
				grantResults, this);
	}

	/**
	 * Menu group 0, the work order details item, is visible only when the activity was launched
	 * with DEEP_LINK set.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.setGroupVisible(0, this.getIntent().getBooleanExtra("DEEP_LINK",
				false));
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * In still mode flips continuous capture, keeps the screen on while it is active, and takes a
	 * photo; in video mode the press is only consumed.
	 */
	private boolean onShutterLongClicked(View button) {
		if (CaptureMode.STILL.equals(captureMode)) {
			continuousCapture ^= true; // toggle continuous flag
			// keep screen on while in continuous capture mode
			if (continuousCapture) {
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			takePhoto();
		}
		return true; // indicate action handled so short press handler is not
						// invoked
	}

	// fills itemList and reports whether some, but not all, listed items are complete
	private boolean buildSelectionList(PhotoCountView selector,
			boolean hideComplete, ArrayList<ChoiceItem> itemList) {
		// A badge reads count/min until min is reached, then count/max; without both MAX_PHOTOS
		// and PHOTO_COUNT_MIN it shows the count alone and the item is never complete. E.g. count
		// 2, min 3, max 5 gives "2/3", incomplete; count 4 gives "4/5", complete. Hidden items,
		// and complete ones when hideComplete is set, are left out of itemList but still counted
		// as complete.
		int completeItems = 0;
		for (int i = 0; i < selector.labels.size(); i++) {
			final String evidenceType = selector.labels.get(i);
			HashMap<String, Object> counts = selector.entries.get(i);
			Integer photoCount = (Integer) counts.get("PHOTO_COUNT");
			Integer minPhotos = (Integer) counts.get("PHOTO_COUNT_MIN");
			Integer maxPhotoCount = (Integer) counts.get("MAX_PHOTOS");

			boolean hidden = false;
			if (counts.containsKey("HIDDEN"))
				hidden = (Boolean) (counts.get("HIDDEN"));
			boolean isComplete = false;
			StringBuilder sb = new StringBuilder();

			sb.append(photoCount);
			boolean useCounter = (maxPhotoCount != null && minPhotos != null);
			if (useCounter) {
				if (photoCount >= minPhotos) {
					isComplete = true;
				}
				sb.append("/");
				if (photoCount >= minPhotos) {
					// show the max count
					sb.append(maxPhotoCount);
				} else {
					// show min count
					sb.append(minPhotos);
				}

			}
			// skip completed items when requested, and hidden items
			if ((!hideComplete || (hideComplete && !isComplete)) && !hidden) {
				// the id holds the index of the item
				Drawable counter = null;
				if (photoCount != null) {
					counter = new CounterDrawable(sb.toString(), isComplete,
							getResources());
					counter.setBounds(this.badgeBounds);
				}
				itemList.add(new ChoiceItem(i, evidenceType, counter));
			}
			if (isComplete)
				completeItems++;
		}
		// The caller shows the hide-complete checkbox when this is true. Five listed items with
		// two complete return true; all five complete return false.
		return completeItems > 0 && completeItems < itemList.size();
	}

	/**
	 * One chooser row: label text, an optional count badge and the item's index in the selector,
	 * which ChoiceAdapter reports as the row id.
	 */
	private class ChoiceItem {

		private String label;
		private Drawable icon;
		private long itemId;

		public ChoiceItem(long itemId, String label, Drawable drawable) {
			this.label = label;
			this.icon = drawable;
			this.itemId = itemId;

		}

		public Drawable getIcon() {
			return icon;
		}

		public long getItemId2() {
			return itemId;
		}

		@Override
		public String toString() {
			return label;
		}

	}

	/**
	 * ArrayAdapter whose row ids are ChoiceItem indexes rather than list positions and whose rows
	 * show the badge at the right of the text; every item must be a ChoiceItem whatever T is.
	 */
	private class ChoiceAdapter<T> extends ArrayAdapter<T> {

		public ChoiceAdapter(Context context, int textViewResourceId,
				List<T> list) {
			super(context, textViewResourceId, list);
		}

		@Override
		public long getItemId(int position) {
			ChoiceItem item = (ChoiceItem) getItem(position);
			return item.getItemId2();
		}

		/**
		 * Inflates the custom row unless the recycled view is already a TextView, sets the label
		 * and badge, then hands the view to ArrayAdapter.getView.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {

			ChoiceItem item = (ChoiceItem) getItem(pos);

			if (!(convertView instanceof TextView)) {
				convertView = getLayoutInflater().inflate(LayoutIds.choiceRow,
						parent, false);
			}

			TextView text = (TextView) convertView;
			text.setText(item.toString());
			text.setCompoundDrawablesWithIntrinsicBounds(null, null,
					item.getIcon(), null);

			return super.getView(pos, convertView, parent);
		}

	};

	/**
	 * Registers dialogs that _showDialog later opens by id. The auto-time message is fixed here,
	 * so lastCertifiedTime must already be set. The tolerance is seconds turned into whole hours:
	 * 7200 gives 2, 5400 gives 1.
	 */
	private void buildDialogs() {
		dialogManager.registerDialog(CameraSettingsDialogFragment.newInstance(
				SETUP_TIMER, prefs, "OK", "Cancel",
				dialogCallbacks));

		dialogManager.registerDialog(TextInputDialogFragment.newInstance(
				STATUS_DIALOG_NEW_NOTE, "Picture Notes", "Save",
				"QR Code", dialogCallbacks));

		// informs user that location services is disabled, prompts to
		// reconfigure
		dialogManager.registerDialog(AlertDialogFragment.newConfirmDialog(
				STATUS_DIALOG_ENABLE_LOCATION_SERVICES,
				"Location services must be enabled to use SiteSnap.",
				null,
				"Configure Location Services", "Exit", dialogCallbacks));

		dialogManager.registerDialog(AlertDialogFragment.newConfirmDialog(
				IMPORTING_PHOTO, "Importing photos into SiteSnap...", null, null, null,
				dialogCallbacks));

		// auto time disabled
		int tolerance = prefs.getInt(
				LanralorConfig.ConfigKey.certified_time_difference.name(), 0);
		int hours = tolerance / 3600;

		// lastCertifiedTime is in seconds; multiplying by 1000L keeps the arithmetic in long so
		// large values cannot overflow int.
		long ms = picMetaData.getUploadVO().lastCertifiedTime * 1000L;

		Date d = new Date(ms);
		SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy H:mm",
				Locale.US);
		String dateStr = f.format(d);
		String msg = "Auto time is unavailable. Your photos will be certified if taken within "
				+ hours + " hours of " + dateStr + '.';
		dialogManager.registerDialog(AlertDialogFragment.newConfirmDialog(
				AUTO_TIME_DISABLED_DIALOG, msg, "Auto Time Disabled",
				"Configure Auto Time", "OK", dialogCallbacks));

		msg = "Cannot determine the location of this address.\n"
				+ "Your photos will only be certified if your GPS is locked and "
				+ "you are close to the address of record.";
		dialogManager.registerDialog(AlertDialogFragment.newConfirmDialog(
				STATUS_DIALOG_LOCATION_NOT_FOUND, msg, "Address Not Found",
				"Location Status", "OK", dialogCallbacks));

		// incorrect date/time settings
		AlertDialogFragment incorrectDateDialog = AlertDialogFragment.newConfirmDialog(
				INCORRECT_DATE_DIALOG,
				getResources().getString(StringIds.incorrectDateMessage),
				getResources().getString(StringIds.incorrectDateTitle),
				getResources().getString(StringIds.configureDateTime),
				getResources().getString(StringIds.close), dialogCallbacks);
		incorrectDateDialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialogManager.registerDialog(incorrectDateDialog);

		DialogFragment m = AlertDialogFragment.newConfirmDialog(MAX_PHOTOS_REACHED,
				getResources().getString(StringIds.maxPhotosMessage),
				"Maximum Photos Taken", "Edit Photos", "Next Question",
				dialogCallbacks);
		// This registered instance cannot be dismissed with back, so one of its two actions must
		// be chosen.
		m.setCancelable(false);
		dialogManager.registerDialog(m);

	}

	/**
	 * Recomputes the location status first so the dialog matches the current state rather than the
	 * last update.
	 */
	private void showStatusDialog() {
		updateLocationStatus();
		_showDialog(locationStatusCode);

	}

	// attaches a listener to the zoom seek bar
	private void setupSeekBar() {
		zoomBar = (SeekBar) findViewById(ViewIds.zoomBar);

		// Every progress change goes straight to camera.setZoom, including programmatic ones,
		// since fromUser is not checked.
		zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (null != camera) {
					camera.setZoom(progress);

				}
			}

		});

	}

	/**
	 * Stamps the upload record with the server time from TimeUtil; buildDialogs formats this value
	 * for the auto-time message.
	 */
	private void updateCertifiedTime() {
		picMetaData.getUploadVO().lastCertifiedTime = TimeUtil
				.getServerTime(this.getApplicationContext());

	}

	/**
	 * Passes the address, the work order coordinates when a latitude is known, the certification
	 * range and the current fix, if any, to the map screen.
	 */
	private void openWorkOrderMap() {
		Location currentLocation = CertifiedLocationManager.getInstance(
				getApplicationContext()).getCurrentLocation();
		Intent i = new Intent(getBaseContext(), WorkOrderMapActivity.class);
		i.putExtra("ADDRESS", workOrder.getShortAddress());
		if (workOrder.gpsLatitude != null) {
			i.putExtra("WO_GPS_LAT", Double.valueOf(workOrder.gpsLatitude));
			i.putExtra("WO_GPS_LNG", Double.valueOf(workOrder.gpsLongitude));
		}
		i.putExtra("WO_CERT_RANGE",
				CertifiedLocationManager.getInstance(getApplicationContext())
						.getRangeMeters());
		if (currentLocation != null) {
			i.putExtra("GPS_LAT", currentLocation.getLatitude());
			i.putExtra("GPS_LNG", currentLocation.getLongitude());
			i.putExtra("GPS_ACCURACY", currentLocation.getAccuracy());
		}
		startActivity(i);

	}

	// inserts a fresh cursor into the popup window
	private void refreshCursor() {
		if (cursorAdapter != null)
			cursorAdapter.changeCursor(buildOptionsCursor());

	}

	/**
	 * Registers the proximity sensor, which switches the external viewfinder
	 * on and off.
	 */
	private void registerProximityListener() {
		// A reading of exactly 0 turns the external viewfinder on and shows the secondary
		// presentation; any other reading turns it off, dismisses the presentation and reapplies
		// the preview rotation. onResume calls this only when tvoutService is set.
		Sensor s = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		proximityListener = new SensorEventListener() {

			@Override
			public void onSensorChanged(SensorEvent event) {
				if (event.values[0] == 0.0f) {
					try {
						tvoutService.TvoutSetEVFStatus(true);
						if (secondaryPresentation != null)
							secondaryPresentation.show();
					} catch (RemoteException e) {
						DbLogger.logDebug(TAG,
								"Unable to enable viewfinder");
					}
				} else {
					try {
						tvoutService.TvoutSetEVFStatus(false);
						if (secondaryPresentation != null) {
							secondaryPresentation.dismiss();
							camera.setRotation(previewRotation);
						}
					} catch (RemoteException e) {
						DbLogger.logDebug(TAG,
								"Unable to disable viewfinder");
					} catch (RuntimeException e) {
						DbLogger.logDebug(TAG,
								getClass().getName()
										+ ": unable to set display orientation");
					}
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

		};
		sensorManager.registerListener(proximityListener, s,
				SensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * Linear search with equals; returns -1 when the value is absent.
	 */
	private int indexOfValue(String[] values, String value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Checks whether mock locations are in use: the system setting up to API
	 * 22, the location's provider flag afterwards.
	 *
	 * @param service
	 *            The content resolver used to read the setting
	 * @param gpsLocation
	 *            Location to check
	 * @return whether a mock location is in use
	 */
	public static boolean isMockLocationEnabled(ContentResolver service,
			Location gpsLocation) {
		// The setting is read as a string and counts as on when it starts with "1". From API 23
		// only the given location's mock-provider flag counts, so a null location reports false.
		if (Build.VERSION.SDK_INT <= 22) {
			String mockedLoc = Settings.Secure.getString(service,
					Settings.Secure.ALLOW_MOCK_LOCATION);
			DbLogger.logInfo(
					"LegacyCameraActivity",
					"ALLOW_MOCK_LOCATION = " + mockedLoc);
			return mockedLoc.startsWith("1");
		} else {
			if ((Build.VERSION.SDK_INT >= 18) && (gpsLocation != null)
					&& (gpsLocation.isFromMockProvider())) {
				DbLogger.logInfo(
						"LegacyCameraActivity",
						"ALLOW_MOCK_LOCATION = true");
				return true;
			} else {
				return false;
			}
		}
	}

	private void loadOrientationLabels() {
		orientationLabels = getResources().getStringArray(
				ArrayIds.orientationLabels);
		orientationValues = getResources().getStringArray(
				ArrayIds.orientationValues);
	}

	/**
	 * Starts a timed recording at once when audio permission is held; otherwise requests it, and
	 * the permission callbacks leave it to onResume to start the recording.
	 */
	private void requestRecordAudio() {
		if (!EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {

			EasyPermissions.requestPermissions(this, getString(StringIds.recordAudioRationale),
					PERMISSIONS_RECORD_AUDIO,
					Manifest.permission.RECORD_AUDIO);
		} else
			videoRecorder.startTimed(MAX_VIDEO_DURATION_MS, camera.getJpegQuality());
	}

	/**
	 * XOR with 1 flips between camera ids 0 and 1.
	 */
	private void toggleCamera(View view) {
		cameraId = (cameraId ^= 1);
		camera.selectCamera(cameraId);

	}

	/**
	 * Checks its gates in order: capture enabled, battery, photo limit, time certification; each
	 * failing gate returns, most after a dialog. E.g. maxPhotos 3 with photosTaken 3 shows the
	 * limit dialog, while maxPhotos -1 never blocks. Then, if the camera is idle, it warns about
	 * missing location, pins the current orientation unless a fixed one is set, disables capture,
	 * and either starts a timer run or passes picMetaData to camera.setMetadata.
	 */
	private void takePhoto() {
		if (captureEnabled == false) {
			return;
		}
		if (!checkBattery()) {
			return;
		}
		if (maxPhotos >= 0 && photosTaken >= maxPhotos) {
			_showDialog(MAX_PHOTOS_REACHED);
			return;
		}
		// csrCertifiedTime 0 blocks capture unless permissive mode is on; onLocationChanged sets 0
		// when a fix's time is too far from the device clock.
		if (!permissiveCertTime && picMetaData.getUploadVO().csrCertifiedTime == 0) {
			_showDialog(INCORRECT_DATE_DIALOG);
			return;
		}

		if (camera != null && !camera.isCapturing()) {
			if (picMetaData.picLocation == null) {
				locationMessage = "Cannot Determine Current Location";
				Toast.makeText(this,
						"Warning: Photo taken without location data.",
						Toast.LENGTH_SHORT).show();

			}
			if (!orientationLocked)
				DeviceUtils.setOrientation(getResources()
						.getConfiguration().orientation, this);

			captureEnabled = false;
			shutterButton.setPressed(true);
			if (timerEnabled) {
				photoCountView.setText(timedShotsTaken + "/" + totalExposuresLabel);
				timerIdle = false;
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				// A new run starts with timerExposures shots; a run restored from saved state
				// keeps the remaining count computed in onCreate.
				if (timedShotsTaken == 0) {
					remainingTimedShots = timerExposures;
				}
				uiHandler.post(shotTimer);

			} else {
				camera.setMetadata(picMetaData);
			}
		}

	}

	/**
	 * Announce a spoken message; a null message repeats the last one
	 *
	 * @param newMessage
	 *            Spoken Message
	 */
	private void speak(String newMessage) {

		// Remembers the message even when the engine is not ready, so onInit can speak it by
		// passing null. The engine is called only when the message differs from the last one it
		// accepted, cutting off any speech in progress; a failed call leaves lastSpokenMessage
		// unchanged so the same message is tried again next time.
		if (newMessage != null) {
			lastSpeech = newMessage;
		}
		if (ttsReadyFlag == true && textToSpeech != null) {
			if (lastSpeech != null) {
				if (!lastSpeech.equals(lastSpokenMessage)) {
					if (textToSpeech.isSpeaking()) {
						textToSpeech.stop();
					}
					int result = textToSpeech.speak(lastSpeech,
							TextToSpeech.QUEUE_FLUSH, null);
					if (result == TextToSpeech.SUCCESS) {
						lastSpokenMessage = lastSpeech;
					}
				}
			}
		}
	}

	private void createVideoRecorder() {
		// Uses the delegate's underlying Camera and the preview surface, so both must exist;
		// recordings are written into uploadsDir.
		videoRecorder = new VideoRecorder(
				camera.getCamera(), previewHolder.getSurface(), recordingCallback,
				uploadsDir);
	}

	/**
	 * initializes and binds the menu button views
	 */
	private void bindPreviewViews() {

		// camera switch button
		switchCameraButton = (ImageView) findViewById(ViewIds.switchCamera);
		// The switch button appears only in camera-basic mode on devices reporting more than one
		// camera.
		if (cameraBasic && Camera.getNumberOfCameras() > 1) {

			switchCameraButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleCamera(v);
				}
			});
		} else {
			switchCameraButton.setVisibility(View.GONE);
		}
		menuButton = (ImageView) findViewById(ViewIds.menuButton);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu(v);
			}
		});

		// number of shots remaining
		photoCountView = (TextView) findViewById(ViewIds.photoCount);

		timerView = (TextView) findViewById(ViewIds.timerText);
	}

	/**
	 * The focus key takes a picture directly once per press; focusKeyDown, cleared in onKeyUp,
	 * stops key repeat from firing again. Camera and Enter keys go through takePhoto when capture
	 * is enabled, Back is swallowed while capturing, and other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_FOCUS) {
			if (!focusKeyDown) {
				camera.takePicture();
				focusKeyDown = true;
			}
			return true;
		}
		// take picture on enter or camera button press
		if (keyCode != KeyEvent.KEYCODE_CAMERA
				&& keyCode != KeyEvent.KEYCODE_ENTER) {
			// ignore back presses while a picture is being taken
			if (keyCode == KeyEvent.KEYCODE_BACK && camera != null
					&& camera.isCapturing()) {
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
		if (captureEnabled)
			takePhoto();
		return true;

	}

	/**
	 * initializes and binds the views
	 */
	private void bindViews() {

		// The shutter starts with the still listener; toggleCaptureMode later swaps between
		// stillClickListener and videoClickListener.
		shutterButton = (ImageButton) findViewById(ViewIds.shutter);

		importButton = (Button) findViewById(ViewIds.importPhotos);
		recordProgress = (ProgressBar) findViewById(ViewIds.recordProgress);

		// initialize top left thumbnail view
		thumbnailView = (ImageView) findViewById(ViewIds.thumbnail);
		thumbnailView.setVisibility(View.INVISIBLE);

		// initialize notes TextView
		notesView = (TextView) findViewById(ViewIds.notesText);

		notesView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNotesClicked(v);
			}
		});
		if (picMetaData != null && picMetaData.notes != null) {
			setNotes(picMetaData.notes);
		}
		thumbnailView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openPhotoViewer(v);
			}
		});

		importButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openPicker();
			}
		});
		stillClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onShutterClicked(v);

			}
		};
		videoClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onVideoToggleClicked(v);
			}
		};

		// assign onClick and onLongClick listeners
		shutterButton.setOnClickListener(stillClickListener);
		// The long-press continuous mode is wired only when DbLogger reports debug enabled.
		if (DbLogger.isDebugEnabled()) {
			shutterButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return onShutterLongClicked(v);
				}
			});
		}

		startPreviewButton = (Button) findViewById(ViewIds.startPreview);
		startPreviewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStartPreviewClicked(v);
			}
		});

		recordIcon = (ImageView) findViewById(ViewIds.recordIcon);
		fadeInAnimation = AnimationUtils.loadAnimation(this, AttrIds.fadeIn);
		fadeOutAnimation = AnimationUtils.loadAnimation(this,
				AttrIds.fadeOut);

		modeToggle = (ImageView) findViewById(ViewIds.captureModeToggle);
		modeToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onModeToggleClicked(v);
			}
		});
	}

	private void onModeToggleClicked(View v) {
		toggleCaptureMode();
	}

	// kinds of selector buttons
	private final static class APP_STATE {
		/**
		 * These values are also indexes into selectedIndexes and are stored in each button's
		 * selectedIndex field.
		 */
		private final static int SERVICE_SELECTION = 0;
		private final static int EVIDENCE_SELECTON = 1;
		private final static int SURVEY_QUESTION_SELECTON = 2;
	}

	// creates a new selector button
	private PhotoCountView createSelector(final int selectorType,
			final ArrayList<String> labels,
			final ArrayList<HashMap<String, Object>> list2ValueMap,
			Boolean isFinalQuestion) {

		// Returns null when either list is missing. A saved position beyond either list is reset
		// to 0, so state left from a longer list still shows a valid entry. isFinalQuestion goes
		// into the button's isComplete field, which makes a tap cycle to the next option instead
		// of opening the chooser.
		if (labels == null || list2ValueMap == null) {
			return null;
		}

		// button state
		int currentPos = selectedIndexes.get(selectorType);
		if (currentPos >= labels.size() || currentPos >= list2ValueMap.size()) {
			selectedIndexes.set(selectorType, 0);
			currentPos = 0;
		}
		final PhotoCountView buttonId = new PhotoCountView(this);
		buttonId.setFocusable(false);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// 10 dp turned into pixels; at a density of 2.0 this is 20 px.
		buttonLayoutParams.rightMargin = buttonLayoutParams.bottomMargin = Math
				.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						10, getResources().getDisplayMetrics()));
		// The evidence selector wraps its content, capped below at 120 dp plus the badge width;
		// the other kinds share the row width by weight.
		if (selectorType == APP_STATE.EVIDENCE_SELECTON)
			buttonLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		else
			buttonLayoutParams.weight = 1;
		buttonId.setLayoutParams(buttonLayoutParams);

		buttonId.labels = labels;
		buttonId.entries = list2ValueMap;
		buttonId.setText(labels.get(currentPos));
		buttonId.setMaxLines(1);
		buttonId.setEllipsize(TextUtils.TruncateAt.END);
		buttonId.setGravity(Gravity.LEFT
				| Gravity.CENTER_VERTICAL);
		buttonId.selectedIndex = selectorType;

		buttonId.isComplete = isFinalQuestion;
		buttonId.setSelected(true);
		this.updateSelectorStyle(buttonId);

		final Integer photoCount = (Integer) list2ValueMap.get(currentPos).get(
				"PHOTO_COUNT");
		final Integer minPhotos = (Integer) list2ValueMap.get(currentPos).get(
				"PHOTO_COUNT_MIN"); // minimum count
		if (photoCount != null) {
			CounterDrawable d = new CounterDrawable(String.valueOf(photoCount),
					false, getResources());
			d.setBounds(this.badgeBounds);

			buttonId.setCompoundDrawablesWithIntrinsicBounds(null, null, d,
					null);
			if (minPhotos != null) {
				buttonId.updateCounts(photoCount, minPhotos, currentPos);
			}
		}

		if (selectorType == APP_STATE.EVIDENCE_SELECTON) {
			android.util.DisplayMetrics dm = getResources()
					.getDisplayMetrics();
			int maxDip = 120;
			int maxPx = Math.round(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, maxDip, dm));
			buttonId.setMaxWidth(maxPx + badgeBounds.width());
		}

		buttonId.setOnClickListener(new View.OnClickListener() {

			/*
			 * Either cycles to the next option or shows a dialog listing all
			 * options of the button
			 */
			@Override
			public void onClick(View v) {
				final PhotoCountView buttonId = (PhotoCountView) v;
				if (buttonId.isComplete) {
					int currentIndex = selectedIndexes.get(buttonId.selectedIndex);
					// Cycling wraps: with 3 entries, index 2 goes back to 0.
					int newIndex = currentIndex < buttonId.entries.size() - 1 ? currentIndex + 1
							: 0;
					selectOption(buttonId, newIndex);

				} else {
					final ArrayList<ChoiceItem> itemList = new ArrayList<ChoiceItem>();
					// The checkbox is offered when some but not all items are complete, or
					// whenever hide-complete is already on, so it can still be turned off.
					boolean hideComplete = buildSelectionList(buttonId,
							hideCompleteChecked, itemList) || hideCompleteChecked;
					final View checkBoxView;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							v.getContext());

					if (hideComplete) {

						final LayoutInflater inflater = getLayoutInflater();
						checkBoxView = inflater
								.inflate(LayoutIds.hideCompleteHeader, overlayContainer,
										false);
						builder.setView(checkBoxView);
						CheckBox checkBox = (CheckBox) checkBoxView
								.findViewById(ViewIds.hideComplete);
						checkBox.setChecked(hideCompleteChecked);
					} else {
						checkBoxView = null;
					}

					// The builder's adapter has no listener; populateChoiceDialog replaces the
					// adapter and installs the click handling on the dialog's ListView.
					builder.setTitle("Select One").setAdapter(
							new ChoiceAdapter<ChoiceItem>(v.getContext(),
									LayoutIds.choiceRow, itemList), null);
					final AlertDialog dialog = builder
							.create();

					populateChoiceDialog(dialog, buttonId);
					if (hideComplete && checkBoxView != null) {
						CheckBox checkBox = (CheckBox) checkBoxView
								.findViewById(ViewIds.hideComplete);
						checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								// The choice is kept in hideCompleteChecked for later dialogs and
								// saved across recreation.
								hideCompleteChecked = isChecked;
								populateChoiceDialog(dialog, buttonId);

							}
						});
					}
					dialog.show();
				}
			}
		});

		buttonId.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				PhotoCountView self = (PhotoCountView) arg0;
				CharSequence text = self.getText();
				Toast toast = Toast.makeText(getApplicationContext(), text,
						Toast.LENGTH_LONG);
				toast.show();
				return true;
			}
		});
		return buttonId;
	}

	/**
	 * Runs one second after onResume; when no surface has been created by then, shows the start
	 * button and sets the preview surface up again.
	 */
	private void showPreviewAfterDelay() {
		if (!surfaceReady) {
			startPreviewButton.setVisibility(View.VISIBLE);
			initCameraPreview();
		}

	}

	/**
	 * Reads the emulated sizes, display labels, permissive time and the text-to-speech switch.
	 * Called from onCreate and from onResume; each call with speech on creates a TextToSpeech
	 * engine whose onInit speaks the last pending message.
	 */
	private void loadPreferences() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String emuRezzes = prefs.getString("emulated_resolution_set", "");
		try {
			emulatedResolutions = new JSONArray(emuRezzes);
		} catch (JSONException e) {
			emulatedResolutions = new JSONArray();
		}

		woLabel = prefs.getString(LanralorConfig.ConfigKey.wo_label.toString(),
				"Work Order");
		serviceLabel = prefs.getString(LanralorConfig.ConfigKey.service_label.toString(),
				"Service");
		permissiveCertTime = prefs.getBoolean(
				LanralorConfig.ConfigKey.certified_time_permissive.name(), false);

		if (prefs.getBoolean("text_to_speech", false) == true) {
			textToSpeech = new TextToSpeech(this, this);
		}
	}

	/**
	 * Consumes long presses of the menu key; other keys get the default handling.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	/**
	 * Opens the photo pager for this work order and, like openUploadList, listens for
	 * DELETED_ITEMS to refresh counts; does nothing without a work order.
	 */
	private void openPhotoViewer(View v) {
		Intent i = new Intent(getApplicationContext(),
				PhotoViewPagerActivity.class);
		Bundle bundle = new Bundle();
		if (workOrder != null) {
			bundle.putString("WORK_ORDER_ID", workOrder.workOrderId);

			i.putExtra("BUSINESS_DATA", bundle);
			startActivity(i);
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
			lbm.unregisterReceiver(uploadsReceiver);
			lbm.registerReceiver(uploadsReceiver,
					new IntentFilter("DELETED_ITEMS"));

		}
	}

	/**
	 * Applies the choice, then records it even when applying failed, so the button text follows
	 * the new position. A service change rebuilds the evidence and survey selectors, restarts
	 * location tracking for the new destination, refreshes the time stamps and updates the
	 * instruction button. The badge is refreshed from the entry's photo count; a missing count or
	 * the literal "null" leaves it alone.
	 */
	private void selectOption(PhotoCountView buttonId, int newIndex) {
		try {
			applySelection(buttonId, newIndex);
		} catch (IllegalStateException e) {
			Toast.makeText(this,
					"Unable to load selection. Please exit and try again.",
					Toast.LENGTH_SHORT).show();
			DbLogger.logError(TAG,
					"setPicMetaData: " + e.toString());

		}

		selectedIndexes.set(buttonId.selectedIndex, newIndex);
		buttonId.setText(buttonId.labels.get(newIndex));

		if (buttonId.selectedIndex == APP_STATE.SERVICE_SELECTION) {
			rebuildSelectors(true);
			startLocationTracking();
			updateCertifiedTime();
			updateCsrTime();
		}
		Integer count = null;
		String maxCount = buttonId.photoCountAt(newIndex);
		if (maxCount != null && !maxCount.equals("null")) {
			count = Integer.valueOf(maxCount);
		}
		Integer minCount = null;
		if (buttonId.minPhotoCountAt(newIndex) != null)
			minCount = Integer.valueOf(buttonId.minPhotoCountAt(newIndex));
		if (count != null)
			buttonId.updateCounts(count, minCount, newIndex);
		updateSelectorStyle(buttonId);
		if (buttonId == serviceSelector) {
			updateInstructionButton(buttonId.getText().toString(), false);
		}
	}

	/**
	 * Maps each flash mode to its display label in the same order, so label i belongs to mode i.
	 */
	private String[] indexOfValueArray(String[] flashModes) {
		String[] array = new String[flashModes.length];
		for (int i = 0; i < flashModes.length; i++) {
			array[i] = flashLabel(flashModes[i]);
		}
		return array;
	}

	/**
	 * Removes any earlier import fragment, then sends a multi-select result (ClipData) to a new
	 * ImportFragment added without a view, which reports back through onImportStarted and
	 * onImportComplete; a single picked URI is imported directly.
	 */
	private void handleImportIntent(Intent resultData) {

		if (importFragment != null) {
			Fragment attachedFragment = fragmentManager
					.findFragmentByTag("import_photos_fragment");
			if (attachedFragment != null) {
				fragmentManager.beginTransaction()
						.remove(attachedFragment).commit();
			}
			importFragment = null;
		}
		ClipData clipData = resultData.getClipData();
		if (clipData != null) {
			importFragment = ImportFragment.newInstance(clipData);
			fragmentManager.beginTransaction()
					.add(importFragment, "import_photos_fragment")
					.commit();
		} else {
			ContentResolver cr = this.getContentResolver();
			importPhoto(resultData.getData(), cr);
		}

	}

	private String[] focusLabelArray(String[] fm) {
		String[] fl = new String[fm.length];
		for (int i = 0; i < fm.length; i++) {
			fl[i] = focusLabel(fm[i]);
		}
		return fl;
	}

	/**
	 * Looks up the viewfinder system service by name; when it exists, listens for added displays
	 * on mainHandler and registers the viewfinder. Without it nothing is registered and
	 * unregisterEvf does nothing.
	 */
	@TargetApi(17)
	private void registerTvoutEvf() {
		IBinder b = ServiceManager.getService("tvoutservice");
		if (b != null)
			tvoutService = ITvoutService.Stub.asInterface(b);
		if (tvoutService != null) {
			displayManager.registerDisplayListener(displayListener, mainHandler);
			try {
				tvoutService.TvoutRegisterEVF(true);
			} catch (RemoteException e) {
				DbLogger.logDebug(TAG,
						"Unable to register Samsung EVF");
			}
		}
	}

	@TargetApi(17)
	private void unregisterEvf() {
		if (tvoutService != null) {
			displayManager.unregisterDisplayListener(displayListener);
			try {
				tvoutService.TvoutRegisterEVF(false);
			} catch (RemoteException e) {
				DbLogger.logDebug(TAG, "Failed to remove viewfinder");
			}
		}
	}

	/**
	 * Hides the given ImageView and recycles its bitmap
	 *
	 * @param thumb
	 *            ImageView to be recycled
	 */
	private void recycleThumbnail(ImageView thumb) {
		if (thumb != null) {
			thumb.setVisibility(View.INVISIBLE);
			// Expects a BitmapDrawable. The bitmap is detached from the view before it is
			// recycled, so the view is not left holding a recycled bitmap.
			BitmapDrawable drawable = (BitmapDrawable) thumb.getDrawable();
			if (drawable != null) {
				Bitmap oldBitmap = drawable.getBitmap();
				thumb.setImageBitmap(null);
				if (oldBitmap != null && !oldBitmap.isRecycled()) {
					oldBitmap.recycle();
				}
			}
		}
	}

	private void bindLocationButton() {

		// The icon opens the dialog for the current location status.
		locationIcon = (ImageView) LegacyCameraActivity.this
				.findViewById(ViewIds.locationStatus);
		locationIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onStatusIconClicked(v);
			}
		});

	}

	/**
	 * The seek bar spans the getZoomRatios list, starting at the index of getZoomLevel in it;
	 * labels are built on first use and kept.
	 */
	private void showDarkenDialog() {
		int activeIndex = camera.getZoomRatios().indexOf(camera.getZoomLevel());
		if (darkenLabels == null) {
			darkenLabels = new String[camera.getZoomRatios().size()];
			for (int i = 0; i < darkenLabels.length; i++) {
				darkenLabels[i] = String.valueOf(camera.getZoomRatios().get(i));
			}
		}
		dialogManager.setDialog(SeekBarDialogFragment.newInstance(DARKEN_DIALOG,
				"Darken/Lighten Image", darkenLabels.length - 1, activeIndex, dialogCallbacks)).showRequestedDialog();
	}

	/**
	 * Preselects the current flash mode by case-insensitive match against flashModes, leaving -1
	 * when not found; flashModes and flashLabels come from reloadFlashAndFocus.
	 */
	private void showFlashDialog() {
		String activeFlash = camera.getFlashMode();
		int index = -1;
		if (activeFlash != null) {
			for (int i = 0; i < flashModes.length; i++) {
				if (activeFlash.equalsIgnoreCase(flashModes[i])) {
					index = i;
					break;
				}

			}
		}

		dialogManager.setDialog(AlertDialogFragment.newSingleChoiceDialog(FLASH_DIALOG, "Flash Mode", flashLabels,
						index, dialogCallbacks)).showRequestedDialog();
	}

	private void showFocusDialog() {
		// The current value comes from camera.getWhiteBalance() and is matched against focusModes,
		// whose list also comes from the white-balance list in reloadFlashAndFocus.
		String activeFocus = camera.getWhiteBalance();
		int index = -1;
		if (activeFocus != null) {
			for (int i = 0; i < focusModes.length; i++) {
				if (activeFocus.equalsIgnoreCase(focusModes[i])) {
					index = i;
					break;
				}
			}
		}
		dialogManager.setDialog(AlertDialogFragment.newSingleChoiceDialog(
				FOCUS_DIALOG, "Focus Mode", focusLabels, index,
				dialogCallbacks)).showRequestedDialog();
	}

	/**
	 * Routes dialog results by dialog id. Value choices change camera settings or stored
	 * preferences and refresh the popup rows; onItemDismissed opens maps, settings screens or the
	 * upload list, or exits; onNegativeClicked covers the QR scan, moving to the next question,
	 * resetting darken and continuing on low battery.
	 */
	private class DialogCallbacks extends EmptyDialogResponseListener {

		@Override
		public void onValueChanged(int id, int selectedIndex) {
			switch (id) {
			case FOCUS_DIALOG:
				camera.setFocusMode(focusModes[selectedIndex]);
				refreshCursor();
				break;
			case FLASH_DIALOG:

				camera.setAutoExposure(flashModes[selectedIndex],
						false);

				refreshCursor();

				break;

			case DARKEN_DIALOG:

				camera.setZoomScale(camera.getZoomRatios().get(selectedIndex));
				refreshCursor();
				break;

			case PHOTO_SIZE_DIALOG:
				// Only a changed size is stored and applied, so choosing the current entry again
				// does no camera work.
				if (!photoSize.equals(sizeValues[selectedIndex])) {
					photoSize = sizeValues[selectedIndex];
					prefs.edit().putString("photo_size", photoSize).commit();
					applyResolution();
					refreshCursor();
				}

				break;
			case ORIENTATION_DIALOG:
				// A changed orientation is stored under camera_orientation and applied at once.
				if (!cameraOrientation.equals(orientationValues[selectedIndex])) {
					cameraOrientation = orientationValues[selectedIndex];
					prefs.edit()
							.putString("camera_orientation", cameraOrientation)
							.commit();
					applyOrientation();
					refreshCursor();
				}

				break;
			case PHOTO_TIMESTAMP_DIALOG:
				if (!photoTimestamp.equals(timestampValues[selectedIndex])) {
					photoTimestamp = timestampValues[selectedIndex];
					prefs.edit()
							.putString("photo_timestamp", photoTimestamp)
							.commit();
					camera.setTimestampFormat(photoTimestamp);
					refreshCursor();
				}
				break;
			}
		}

		@Override
		public void onClearClicked(int id) {
			switch (id) {
			case LOW_BATTERY_DIALOG:
				finish();
				break;

			}

		}

		@Override
		public void onTextConfirmed(int requestCode, String value) {
			switch (requestCode) {
			case STATUS_DIALOG_NEW_NOTE:
				setNotes(value);
				break;

			case SETUP_TIMER:
				applyOrientation();
				// 2 values:
				// 0 = exposures
				// 1 = seconds b/w exposures
				String[] pref = value.split(",");
				// E.g. "5,10" sets 5 exposures 10 seconds apart; a part that is not an integer
				// throws NumberFormatException. A valid value also switches the timer on.
				if (pref.length != 2) {
					throw new IllegalArgumentException(pref.length
							+ " arguments received, 2 expected");
				}
				timerExposures = Integer.parseInt(pref[0]);
				timerInterval = Integer.parseInt(pref[1]);
				timerEnabled = true;
				updateTimerText();
				LegacyCameraActivity.this.refreshCursor();
				break;
			}
		}

		@Override
		public void onItemDismissed(int id) {
			switch (id) {
			case STATUS_DIALOG_LOCATION_CERTIFIED:
			case STATUS_DIALOG_LOCATION_TOO_FAR_FROM_ADDRESS:
			case STATUS_DIALOG_LOCATION_NOT_FOUND:
			case STATUS_DIALOG_GPS_SETUP:
				openWorkOrderMap();
				break;

			case STATUS_DIALOG_ENABLE_LOCATION_SERVICES:
				// attempt to turn on location services
				startActivity(new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				break;

			case AUTO_TIME_DISABLED_DIALOG:
			case INCORRECT_DATE_DIALOG:
				startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
				break;

			case MAX_PHOTOS_REACHED:
				openUploadList();
				break;

			case LOW_BATTERY_DIALOG:
				finish();
				break;

			case SPOOF_ENABLED:
				openWorkOrderMap();
				break;

			}
		}

		@Override
		public void onNegativeClicked(int id) {
			switch (id) {
			case STATUS_DIALOG_NEW_NOTE:
				// scan a QR code into the notes
				IntentIntegrator s = new IntentIntegrator(
						LegacyCameraActivity.this);
				s.addExtra("TRY_HARDER", Boolean.TRUE);
				s.initiateScan();
				break;
			case STATUS_DIALOG_ENABLE_LOCATION_SERVICES:
				finish();
				break;

			// Moves to the evidence entry after the shown label, or finishes when it was the last
			// one; evidenceSelector must exist here.
			case MAX_PHOTOS_REACHED:
				PhotoCountView question = evidenceSelector;
				int nextIndex = question.labels.indexOf(question.getText()) + 1;
				if (question.entries.size() > nextIndex) {
					selectOption(question, nextIndex);
				} else {
					finish();
				}
				break;

			case DARKEN_DIALOG:
				// Resets the scale to 0.0 and moves the seek bar to the index of 0.0 in
				// getZoomRatios.
				camera.setZoomScale(0.0F);
				SeekBarDialogFragment dialog = (SeekBarDialogFragment) dialogManager
						.getDialog(DARKEN_DIALOG);
				dialog.setProgress(camera.getZoomRatios().indexOf(0.0F));
				refreshCursor();

				break;

			case LOW_BATTERY_DIALOG:
				flashDisabled = true;
				break;

			}

		}
	}

	/**
	 * Requests landscape or portrait when cameraOrientation names one of them, plain or with the
	 * camera_orientation_ prefix, and marks orientation locked; any other value releases it. Any
	 * exception is logged and returns false without telling the camera; otherwise the camera is
	 * told whether orientation is locked.
	 */
	private boolean applyOrientation() {
		orientationLocked = true;
		try {
			if ("landscape".equals(cameraOrientation)
					|| cameraOrientation.equals("camera_orientation_landscape")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if ("portrait".equals(cameraOrientation)
					|| cameraOrientation.equals("camera_orientation_portrait")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				orientationLocked = false;
			}

		} catch (Throwable e) {
			DbLogger.logWarning(TAG,
					"initCameraOrientation exception: " + e.getMessage());
			return false;
		}
		if (camera != null)
			camera.setOrientationEnabled(orientationLocked);
		return true;

	}

	/**
	 * One step of a timed run, posted to uiHandler. While the photo limit allows and shots remain
	 * or the count is unlimited, it starts a countdown of timerInterval seconds ticking every 100
	 * ms; at zero it passes picMetaData to camera.setMetadata and counts the shot, and
	 * onCaptureStarted posts the next step. E.g. maxPhotos 10, photosTaken 4 and 2 remaining
	 * continues, 0 remaining ends. Ending hides the countdown, clears keep-screen-on, restores
	 * orientation, resets the count, re-enables capture and shows the limit dialog if reached.
	 */
	private class ShotTimerTask implements Runnable {

		@Override
		public void run() {
			// continue while photos may still be taken and timed shots remain
			// (a count of -1 means unlimited)
			if ((maxPhotos > 0 && photosTaken < maxPhotos || maxPhotos <= 0)
					&& (remainingTimedShots > 0 || remainingTimedShots == -1)) {

				timerView.setVisibility(View.VISIBLE);
				shutterButton.setPressed(true);
				countDownTimer = new CountDownTimer(timerInterval * 1000,
						100) {

					@Override
					public void onTick(long millisUntilFinished) {
						// Shows mm:ss; 75000 ms left shows 01:15.
						long timeLeftSeconds = TimeUnit.MILLISECONDS
								.toSeconds(millisUntilFinished);
						long minutes = timeLeftSeconds / 60;
						long seconds = timeLeftSeconds % 60;
						timerView.setText(String.format("%02d", minutes)
								+ ":" + String.format("%02d", seconds));
					}

					@Override
					public void onFinish() {
						timerView.setText(String.format("%02d", 0) + ":"
								+ String.format("%02d", 0));
						camera.setMetadata(picMetaData);
						if (remainingTimedShots != -1)
							remainingTimedShots--;
						timedShotsTaken += 1;
						photoCountView.setText(timedShotsTaken + "/"
								+ totalExposuresLabel);
						timerView.setVisibility(View.VISIBLE);
						uiHandler.removeCallbacks(shotTimer);
					}
				};
				countDownTimer.start();
			} else {
				timerView.setVisibility(View.INVISIBLE);
				getWindow()
						.clearFlags(
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				applyOrientation();
				timedShotsTaken = 0;
				captureEnabled = true;
				shutterButton.setPressed(false);
				if (maxPhotos >= 0 && photosTaken >= maxPhotos)
					_showDialog(MAX_PHOTOS_REACHED);
			}
		}

	};

	/**
	 * Shows shots taken over the run size, e.g. "2/5"; -1 exposures means unlimited and uses a
	 * one-character label.
	 */
	private void updateTimerText() {
		photoCountView.setVisibility(View.VISIBLE);
		if (timerExposures == -1) {
			totalExposuresLabel = "\u221e";
		} else {
			totalExposuresLabel = String.valueOf(timerExposures);
		}
		photoCountView.setText(timedShotsTaken + "/" + totalExposuresLabel);
	}

	/**
	 * Wires the camera-basic review screen: accept saves the pending bytes through the camera,
	 * retake clears them and returns to the capture overlay, discard cancels the activity.
	 */
	private void setupReviewButtons2() {
		ImageButton acceptWO = (ImageButton) findViewById(ViewIds.reviewAccept);
		ImageButton retakeWO = (ImageButton) findViewById(ViewIds.reviewRetake);

		ImageButton discardWO = (ImageButton) findViewById(ViewIds.reviewDiscard);
		acceptWO.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				camera.savePhoto(pendingPhotoBytes);

			}
		});

		retakeWO.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingPhotoBytes = null;
				reviewImage.setVisibility(View.GONE);
				reviewContainer.setVisibility(View.GONE);
				camera.stopPreview();
				overlayContainer.setVisibility(View.VISIBLE);
				recycleThumbnail(reviewImage);
			}
		});

		discardWO.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pendingPhotoBytes = null;
				recycleThumbnail(reviewImage);
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

	}

	public CameraDelegate getCamera() {
		return this.camera;
	}

	/**
	 * Builds a new ListPopupWindow each time, with the window background of the popup theme,
	 * listing buildOptionsCursor rows through a ResourceCursorAdapter kept in cursorAdapter so
	 * refreshCursor can swap in new values while it is open. In landscape it shifts right by the
	 * anchor's width and up by three quarters of the anchor's top. Width is 90% of the screen,
	 * e.g. 972 px on a 1080 px display.
	 */
	private void showPopupMenu(final View view) {
		// apply the theme
		Resources.Theme theme = getResources().newTheme();
		theme.applyStyle(StyleIds.popupTheme, true);
		// obtain the window background of the theme
		int[] attributes = new int[] { android.R.attr.windowBackground };
		TypedArray a = theme.obtainStyledAttributes(attributes);
		popupWindow = new ListPopupWindow(
				this);

		popupWindow.setBackgroundDrawable(a.getDrawable(0));
		a.recycle();

		// adapter listing the current camera settings
		cursorAdapter = new androidx.cursoradapter.widget.ResourceCursorAdapter(this,
				LayoutIds.optionRow,
				buildOptionsCursor(), 0) {
			@Override
			public void bindView(View itemView, Context context, Cursor cursor) {
				ImageView imgIcon = (ImageView) itemView
						.findViewById(ViewIds.optionIcon);
				TextView txtName = (TextView) itemView
						.findViewById(ViewIds.optionName);
				TextView txtValue = (TextView) itemView
						.findViewById(ViewIds.optionValue);
				SwitchCompat onOffSwitch = (SwitchCompat) itemView
						.findViewById(ViewIds.optionSwitch);
				// Columns by index: 0 id, 1 name, 2 value, 3 enabled, 4 checkable, 5 checked, 6
				// icon resource.
				imgIcon.setBackgroundResource(cursor.getInt(6));
				txtName.setText(cursor.getString(1));
				txtValue.setText(cursor.getString(2));
				final int itemId = cursor.getInt(0);
				itemView.setEnabled(cursor.getInt(3) == 1);
				if (!itemView.isEnabled()) {
					txtValue.setAlpha(0.4F);
				}

				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleItemClick(itemId, v);
					}

				});
				if (cursor.getInt(4) == 0) {
					onOffSwitch.setVisibility(View.GONE);
				} else {
					onOffSwitch.setChecked(cursor.getInt(5) > 0 ? true : false);
					onOffSwitch.setVisibility(View.VISIBLE);
				}
				// handleCheckChanged ignores a state equal to timerEnabled, so rebinding a row
				// with the same value does not toggle the timer.
				onOffSwitch
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton button,
									boolean isChecked) {
								handleCheckChanged(itemId, button, isChecked);
							}
						});

			}

			// 17 is the self-timer row; 21 to 23 open single-choice dialogs under the same ids;
			// the other ids (9, 10, 19) go through _showDialog.
			private void handleItemClick(int itemId, View view) {
				switch (itemId) {

				case 17:
					setFlashOrTimer(true);
					break;
				case 21:
					dialogManager.setDialog(AlertDialogFragment.newSingleChoiceDialog(21,
							"Photo Size", sizeLabels, indexOfValue(sizeValues,
									photoSize), dialogCallbacks)).showRequestedDialog();
					break;
				case 22:
					dialogManager.setDialog(AlertDialogFragment.newSingleChoiceDialog(22,
							"Photo Orientation", orientationLabels,
							indexOfValue(orientationValues, cameraOrientation),
							dialogCallbacks)).showRequestedDialog();
					break;
				case 23:
					dialogManager.setDialog(AlertDialogFragment.newSingleChoiceDialog(23,
							"Photo Timestamp", timestampLabels, indexOfValue(
									timestampValues, photoTimestamp),
									dialogCallbacks)).showRequestedDialog();
					break;
				default:
					_showDialog(itemId);
					break;
				}
			}

			private void handleCheckChanged(int itemId, CompoundButton button,
					boolean isChecked) {
				switch (itemId) {
				case 17:
					if (isChecked != timerEnabled) {
						setFlashOrTimer(false);
					}

					break;
				}
			}

		};

		// inflate the header for the popup window.
		Resources res = getResources();
		View menuView = this.getLayoutInflater().inflate(LayoutIds.optionsHeader,
				null);

		if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			popupWindow.setHorizontalOffset(view.getWidth());
			popupWindow.setVerticalOffset(-Math.round(view.getTop() * .75f));
		}

		popupWindow.setPromptView(menuView);
		popupWindow.setAdapter(cursorAdapter);

		// set the view the popup should anchor itself to
		popupWindow.setAnchorView(view);

		int maxWidth = (int) Math
				.round(getResources().getDisplayMetrics().widthPixels * .90);

		popupWindow.setContentWidth(maxWidth);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setModal(true);
		popupWindow.show();

	}

	// switches the self timer on or off; showSetup asks for the timer settings
	// before enabling it
	private void setFlashOrTimer(boolean showSetup) {
		// Turning on resets the shot count and creates a fresh ShotTimerTask; with showSetup the
		// timer is enabled only when the setup dialog confirms (SETUP_TIMER in onTextConfirmed),
		// otherwise at once. Turning off cancels the countdown and pending steps, re-enables
		// capture and hides the counters, restoring orientation unless a capture is in progress.
		if (!timerEnabled) {
			timedShotsTaken = 0;
			shotTimer = new ShotTimerTask();
			if (showSetup) {
				_showDialog(SETUP_TIMER);
			} else {
				timerEnabled = true;
				updateTimerText();
			}
		} else {
			timerEnabled = false;
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			if (!camera.isCapturing()) {
				applyOrientation();
			}
			captureEnabled = true;
			shutterButton.setPressed(false);
			uiHandler.removeCallbacks(shotTimer);
			photoCountView.setVisibility(View.GONE);
			timerView.setVisibility(View.INVISIBLE);
		}
		refreshCursor();
	}

	/*
	 * Should be called after picMetaData is set
	 */
	private boolean readBundleExtras() {

		// Rebuilds picMetaData from the intent's BUSINESS_DATA and reads CAMERA_FLAGS and the
		// capture settings. Missing extras, bundle or metadata, or a bundle error message, show a
		// toast, finish and return false; an unvalidated user opens the login screen and returns
		// false. Returns true only when photo size, timestamp and orientation are all present.
		// Runs at creation and again whenever a service is chosen.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras == null) {
			Toast.makeText(getApplicationContext(),
					"Error, Required extras not found in intent.",
					Toast.LENGTH_LONG).show();
			finish();
			return false;
		}
		Bundle businessData = extras.getBundle("BUSINESS_DATA");
		if (businessData == null) {
			Toast.makeText(getApplicationContext(),
					"Error, missing BUSINESS_DATA bundle.",
					Toast.LENGTH_LONG).show();
			finish();
			return false;
		}
		if (businessData.containsKey("MAX_PHOTOS")) {
			maxPhotos = businessData.getInt("MAX_PHOTOS");
			photosTaken = businessData.getInt("PHOTOS_TAKEN", 0); // for a new task, this is 0
		}

		picMetaData = PicMetaData.fromBundle(businessData);
		if (picMetaData == null) {
			Toast.makeText(getApplicationContext(),
					"Error, missing BUSINESS_DATA bundle.",
					Toast.LENGTH_LONG).show();
			finish();
			return false;
		}
		if (picMetaData.bundleErrorMsg != null) {
			Toast.makeText(getApplicationContext(),
					picMetaData.bundleErrorMsg, Toast.LENGTH_LONG)
					.show();
			finish();
			return false;
		}
		if (picMetaData.getUploadVO().createdBy.equals("UNVALIDATED USER")
				|| picMetaData.getUploadVO().createdBySubUser.equals("UNVALIDATED USER")) {
			Intent i = new Intent(this.getApplicationContext(),
					LoginActivity.class);
			i.putExtra("error", true);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(i);
			return false;
		}

		Bundle cameraFlags = extras.getBundle("CAMERA_FLAGS");
		if (cameraFlags == null) {
			Log.d(TAG,
					"CAMERA_FLAGS bundle not found.");
			// Without CAMERA_FLAGS only showServices is reset; showEvidenceTypes keeps its current
			// value.
			showServices = true;
		} else {
			showServices = cameraFlags.getBoolean("SHOW_SERVICES", true);
			showEvidenceTypes = cameraFlags.getBoolean(
					"SHOW_EVIDENCE_TYPES", true);
			// if no flag specified, default to true
			if (!cameraFlags.containsKey("SHOW_SERVICES")
					&& !cameraFlags.containsKey("SHOW_EVIDENCE_TYPES")) {
				showServices = true;
			}

			instructionServiceText = cameraFlags
					.getString("INSTRUCTION_SERVICE");
			instructionsText = cameraFlags.getString("INSTRUCTIONS");
			// CAMERA_FACING 0 or 1 picks the stored back or front camera id, defaulting to 0 and
			// -1; other values leave cameraId unchanged.
			if (cameraFlags.containsKey("CAMERA_FACING")) {
				switch (cameraFlags.getInt("CAMERA_FACING")) {
				case 0:
					cameraId = this.prefs.getInt("CAMERA_FACING_BACK", 0);
					break;
				case 1:
					cameraId = this.prefs.getInt("CAMERA_FACING_FRONT", -1);
					break;
				}
			}
			if (cameraFlags.containsKey("CAMERA_BASIC")) {

				cameraBasic = true;

			}

		}

		// Survey requirements are kept only when both SURVEY_TEMPLATE_ID and PARENT_ID are
		// present; unparsable JSON means no survey.
		if (businessData.containsKey("SURVEY_TEMPLATE_ID")
				&& businessData.containsKey("PARENT_ID")) {
			String parentWoId = businessData.getString("PARENT_ID");
			try {
				String reqs = businessData.getString("SURVEY_PHOTO_REQUIREMENTS");
				surveyRequirements = reqs == null ? null : new JSONArray(reqs);
			} catch (JSONException e) {
				surveyRequirements = null;
			}
		} else {
			this.surveyRequirements = null;
		}

		photoSize = businessData.getString("photo_size");
		photoTimestamp = businessData.getString("photo_timestamp");
		if (camera != null)
			camera.setTimestampFormat(photoTimestamp);
		cameraOrientation = businessData.getString("camera_orientation");
		resolutionAllowed = businessData.getBoolean("RESOLUTION_ALLOWED");
		timestampAllowed = businessData.getBoolean("TIMESTAMP_ALLOWED");
		orientationAllowed = businessData.getBoolean("ORIENTATION_ALLOWED");
		photoImport = businessData.getBoolean("photo_import");
		return photoSize != null && photoTimestamp != null
				&& cameraOrientation != null;

	}

	/**
	 * Requests fine location unless it is held or was permanently denied; the annotation reruns
	 * this method once the grant arrives. Otherwise it points the location manager at the work
	 * order destination, warns when no provider is enabled, subscribes this activity to location
	 * changes and refreshes the status; a permanent denial also takes this path.
	 */
	@AfterPermissionGranted(PERMISSIONS_LOCATION)
	private void startLocationTracking() {
		if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)
				&& !fineLocationDenied) {
			EasyPermissions.requestPermissions(this, getString(StringIds.locationRationale),
					PERMISSIONS_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION);
		} else {
			CertifiedLocationManager.getInstance(this.getApplicationContext())
					.setCertifiedLocation(this.picMetaData.destLocation);
			if (!CertifiedLocationManager.getInstance(
					this.getApplicationContext()).hasEnabledProvider())
				_showDialog(STATUS_DIALOG_ENABLE_LOCATION_SERVICES);
			CertifiedLocationManager.getInstance(this.getApplicationContext())
					.setListener(this);
			updateLocationStatus();
		}
	}

	private void onStartPreviewClicked(View view) {
		initCameraPreview();
	}

	/**
	 * Binds the SurfaceView, registers this activity for surface callbacks and sizes the view to a
	 * 4:3 box inside the camera frame: full height when the frame is wider than tall, full width
	 * otherwise. A 1920x1080 frame gives 1440x1080 and a 1080x1920 frame gives 1080x1440. When the
	 * box leaves more than 20 px spare on a side, the background and overlay get a fixed color.
	 * Tapping the preview captures and shows the action bar for three seconds.
	 */
	private void initCameraPreview() {
		surfaceReady = false;
		// initialize SurfaceView and its Holder
		surfaceView = (SurfaceView) findViewById(ViewIds.surfaceView);
		surfaceView.setVisibility(View.VISIBLE);
		previewHolder = surfaceView.getHolder();
		previewHolder.addCallback(this);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// size the SurfaceView to a 4:3 preview inside the camera frame
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int sw = cameraFrame.getWidth();
		int sh = cameraFrame.getHeight();
		int height = sh;
		int width = sh * 4 / 3;
		previewRotation = display.getRotation();
		if (sh > sw) {
			width = sw;
			height = width * 4 / 3;
		}
		overlayContainer = (ViewGroup) this
				.findViewById(ViewIds.overlay);
		if (width + 20 < sw || height + 20 < sh) {
			((ViewGroup) this.findViewById(ViewIds.previewBackground))
					.setBackgroundColor(Color.parseColor("#EE222222"));
			overlayContainer
					.setBackgroundColor(Color.parseColor("#EE222222"));

		}
		previewLayoutParams = new FrameLayout.LayoutParams(width, height,
				Gravity.CENTER);

		surfaceView.setLayoutParams(previewLayoutParams);
		surfaceView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				camera.takePicture();
				getSupportActionBar().show();
				uiHandler.removeCallbacks(hideActionBarTask);
				uiHandler.postDelayed(hideActionBarTask, 3000);
			}
		});

		previewActive = true;

	}

	/**
	 * Writes the camera's usable picture sizes to preferences when
	 * CameraActivity.needsResolutionRefresh says so, opening the default camera when none is
	 * passed and releasing it after reading. Stores the sorted size list, a map from small,
	 * medium, large and xtraLarge to a size plus the reverse mapping, the sizes added without
	 * camera support, and the app version.
	 */
	public static void cacheCameraResolutions(Context context, Camera fo) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());

		if (!CameraActivity.needsResolutionRefresh(context)) {
			return;
		}

		JSONObject supportedResIndex = new JSONObject();

		Camera c;
		boolean open = false;
		if (fo != null) {
			c = fo;
		} else {

			try {
				c = Camera.open();
				open = true;

			} catch (Exception e) {
				DbLogger.logError(TAG, "Unable to open camera! "
						+ e);
				return;
			}
		}

		DbLogger.logDebug(TAG, "Camera opened");

		SharedPreferences.Editor editor = prefs.edit();
		Camera.Parameters params;
		try {
			params = c.getParameters();
		} catch (RuntimeException e1) {
			DbLogger.logWarning(
					TAG,
					"Camera parameters reading failed: "
							+ e1.getMessage());
			c.release();
			return;
		}

		List<Camera.Size> supportedResolution = params
				.getSupportedPictureSizes();

		// sorted by width
		TreeSet<Camera.Size> sortedResolution = new TreeSet<Camera.Size>(
				new Comparator<Camera.Size>() {

					@Override
					public int compare(Camera.Size lhs, Camera.Size rhs) {
						return lhs.width - rhs.width;
					}
				});
		double ratio;
		for (Camera.Size s : supportedResolution) {
			// size filter
			if (s.width < 640 || s.height < 480) {
				continue;
			}

			// keep sizes close to 4:3 (or 3:2 for wider ones)
			ratio = (double) s.width / s.height;
			double ref = 4.0 / 3.0;
			if (ratio > ref) {
				ref = Math.max(ref / ratio, 3.0 / 2.0 / ratio);
			} else {
				ref = ratio / ref;
			}
			if (ref < .995)
				continue;

			// discard unrealistic resolutions
			if (s.width * s.height > 21000000) {
				continue;
			}

			sortedResolution.add(s);
			Log.i(TAG,
					"Found resolution : " + s.width + " x " + s.height + " ("
							+ s.width * s.height + ")");
		}

		JSONArray photoResolutions = new JSONArray();
		JSONArray npPhotoResolutions = new JSONArray();
		try {
			JSONObject photoResolutionMap = new JSONObject();
			for (Camera.Size s : sortedResolution) {
				double size = (double) s.width * s.height;
				String resolution = s.width + "x" + s.height;
				photoResolutions.put(resolution);

				// Classes by pixel count: medium 0.9 to 3 million, large 3 to 5.1 million,
				// xtraLarge 5.1 to 21 million. Walking in width order, the widest size of each
				// class wins, e.g. 1600x1200 over 1280x960 for medium.
				if (900000 <= size && size < 3000000) {
					photoResolutionMap.put("medium", resolution);
				} else if (3000000 <= size && size < 5100000) {
					photoResolutionMap.put("large", resolution);
				} else if (5100000 <= size && size < 21000000) {
					photoResolutionMap.put("xtraLarge", resolution);
				}

			}

			if (open)
				c.release();

			// if smallest res is not 640x480, insert it and add to emulated
			// resolution set
			if (!photoResolutions.getString(0).equals("640x480")) {
				npPhotoResolutions.put("640x480");
				photoResolutions.put(0, "640x480");
			}
			// small is the first list entry; a missing class copies the next smaller one, so a
			// camera with only sizes under 0.9 million pixels maps medium, large and xtraLarge all
			// to the small entry.
			photoResolutionMap.put("small", photoResolutions.getString(0));

			if (!photoResolutionMap.has("medium"))
				photoResolutionMap.put("medium",
						photoResolutionMap.getString("small"));

			if (!photoResolutionMap.has("large"))
				photoResolutionMap.put("large",
						photoResolutionMap.get("medium"));

			if (!photoResolutionMap.has("xtraLarge"))
				photoResolutionMap.put("xtraLarge",
						photoResolutionMap.get("large"));

			// add the reverse mapping from resolution to size name
			JSONArray keys = photoResolutionMap.names();
			// Adds resolution-to-class entries to the same object, e.g. "2048x1536" -> "large",
			// which airplaneModeRecv reads for its labels. When one size serves several classes,
			// whichever class is written last for it wins.
			for (int i = 0; i < keys.length(); i++) {
				String key = keys.get(i).toString();
				photoResolutionMap.put(photoResolutionMap.get(key).toString(),
						key);

			}

			supportedResIndex.put("photo_resolution_set", photoResolutions);
			supportedResIndex.put("photo_size", photoResolutionMap);

		} catch (JSONException e) {
			DbLogger.logWarning(TAG, "JSON error: " + e);
		}

		String version = null;
		try {
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			DbLogger.logWarning(
					TAG, "Package info not available");
		}

		editor.putString("photo_resolution_set", supportedResIndex.toString())
				.putString("emulated_resolution_set",
						npPhotoResolutions.toString())
				.putString("photo_resolution_version", version).apply();

	}

	private void updateCsrTime() {

		// csrCertifiedTime is taken from TimeUtil.isAutoTimeEnabled; takePhoto and
		// updateLocationStatus read it.
		picMetaData.getUploadVO().csrCertifiedTime = TimeUtil
				.isAutoTimeEnabled(getApplicationContext());
	}

	// shows the thumbnail of the newest upload of this work order
	private void refreshThumbnail() {
		// Walks this work order's uploads newest first, skipping rows whose recNo is -1, and shows
		// the first media-store thumbnail that loads, using video thumbnails for fileType "video".
		// The view stays hidden when none loads.
		String[] projection = { "fileType", "recNo" };
		Cursor c = getContentResolver().query(UploadsProvider.contentUri,
				projection, "key1=?", new String[] { workOrder.workOrderId },
				"_id DESC");
		thumbnailView.setVisibility(View.INVISIBLE);
		while (c.moveToNext()) {
			long recNo = c.getLong(1);
			String fileType = c.getString(0);
			while (recNo == -1L && c.moveToNext()) {
				recNo = c.getLong(1);
				fileType = c.getString(0);
			}
			if (recNo == -1L) {
				thumbnailView.setVisibility(View.INVISIBLE);
				continue;
			}
			Bitmap thumbnail;
			if ("video".equals(fileType)) {
				thumbnail = MediaStore.Video.Thumbnails.getThumbnail(
						getContentResolver(), recNo,
						MediaStore.Video.Thumbnails.MINI_KIND, null);
			} else {
				thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
						getContentResolver(), recNo,
						MediaStore.Images.Thumbnails.MINI_KIND, null);
			}
			if (thumbnail != null) {
				thumbnailView.setVisibility(View.VISIBLE);
				thumbnailView.setImageBitmap(thumbnail);
				break;
			}
		}
		c.close();
	}

	/**
	 * Shows the instructions button when the service has instructions, and opens them when forced
	 * or when they have not yet been shown for this service.
	 */
	private void updateInstructionButton(String nextService,
			boolean forceDisplay) {
		final String instructions = loadInstructions(nextService);
		if (TextUtils.isEmpty(instructions)) {
			instructionsButton.setVisibility(View.GONE);
		} else {
			instructionsButton.setVisibility(View.VISIBLE);
		}
		if (forceDisplay || !shownInstructions.contains(nextService)) {
			if (!TextUtils.isEmpty(instructions)) {
				showInstructions(instructions, nextService);

			}
		}
	}

	/**
	 * Marks the task as shown before anything else, so an empty result is not reopened on later
	 * selections. Non-empty text opens an HTML dialog; otherwise a toast names the task when it
	 * has a name.
	 */
	private void showInstructions(String fetchedInstructions, String taskName) {
		shownInstructions.add(taskName);
		if (!TextUtils.isEmpty(fetchedInstructions)) {
			dialogManager.setDialog(HtmlDialogFragment.newInstance(PHOTO_INSTRUCTIONS,
					fetchedInstructions, serviceLabel + " Instructions",
					this.dialogCallbacks)).showRequestedDialog();
		} else if (!TextUtils.isEmpty(taskName)) {
			Toast.makeText(getApplicationContext(),
					"There are no instructions for " + this.serviceLabel + " "
							+ taskName, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getApplicationContext(),
					"There are no instructions for this " + this.serviceLabel,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Adds the work order details item in group 0, whose visibility onPrepareOptionsMenu ties to
	 * DEEP_LINK.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// shortcut to the work order details
		MenuItem settingsItem = menu.add(0, MENU_ACTIONBAR_HOME, 0,
				StringIds.workOrderDetails);
		androidx.core.view.MenuItemCompat.setShowAsAction(settingsItem,
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);

	}

	/**
	 * Opens the work order details with the current fix and range on a new task stack built with
	 * its parents, finishing this activity first.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ACTIONBAR_HOME:
			Intent intent = new Intent(this, WorkOrderDetailsActivity.class);
			intent.putExtra("WO_NUMBER", workOrder.workOrderNumber);
			CertifiedLocationManager m = CertifiedLocationManager
					.getInstance(this);
			Location best = m.getCurrentLocation();

			intent.putExtra("WO_CERT_RANGE", m.getRangeMeters());
			if (best != null) {
				intent.putExtra("GPS_LAT", best.getLatitude());
				intent.putExtra("GPS_LNG", best.getLongitude());
				intent.putExtra("GPS_ACCURACY", best.getAccuracy());
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// create the task stack with the details activity on top
			TaskStackBuilder taskBuilder = TaskStackBuilder
					.create(this);
			taskBuilder.addNextIntentWithParentStack(intent);
			finish();
			taskBuilder.startActivities();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Order matters here: preferences load before readBundleExtras, which reads them for the
	 * camera facing; orientation is applied before the camera delegate is built so it starts with
	 * the right lock state; the work order must load before labels and selectors; and
	 * computeTextPadding must run before rebuildSelectors sizes the badges. Saved state then
	 * overrides values read from the intent.
	 */
	@Override
	@SuppressLint("InlinedApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		dialogCallbacks = new DialogCallbacks();
		dialogManager = new DialogHelper(getSupportFragmentManager(), savedInstanceState, dialogCallbacks);
		uiHandler = new Handler();
		previewActive = false;
		fragmentManager = this.getSupportFragmentManager();

		loadPreferences();

		displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);

		mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
		displayListener = new DisplayManager.DisplayListener() {

			@Override
			public void onDisplayRemoved(int displayId) {
			}

			@Override
			public void onDisplayChanged(int displayId) {
			}

			@Override
			public void onDisplayAdded(int displayId) {
				final MediaRouter.RouteInfo route = mediaRouter
						.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);

				if (route != null) {
					final Display presentationDisplay = route
							.getPresentationDisplay();
					if (presentationDisplay != null) {
						secondaryPresentation = new CameraPresentation(
								LegacyCameraActivity.this, presentationDisplay);

					}

				}

			}
		};

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// read the extra values passed into the activity
		picMetaData = new PicMetaData();
		if (!readBundleExtras()) {
			finish();
			return;
		}
		updateCertifiedTime();

		// Three entries indexed by APP_STATE; the survey selector starts at the same initial index
		// as the evidence list.
		selectedIndexes.add(picMetaData.list1InitialSelectedIndex);
		selectedIndexes.add(picMetaData.list2InitialSelectedIndex);
		selectedIndexes.add(picMetaData.list2InitialSelectedIndex);

		// cache the timer preferences
		String[] exposureVals = getResources().getStringArray(
				ArrayIds.timerExposureValues);
		String[] intervalVals = getResources().getStringArray(
				ArrayIds.timerIntervalValues);
		// The preferences hold indexes into the timer value arrays; an out-of-range index resets
		// both to 0.
		try {
			timerExposures = Integer.valueOf(exposureVals[prefs
					.getInt("CAMERA_EXPOSURES", 0)]);
			timerInterval = Integer.valueOf(intervalVals[prefs.getInt(
					"CAMERA_INTERVAL", 0)]);
		} catch (ArrayIndexOutOfBoundsException e) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("CAMERA_EXPOSURES", 0);
			editor.putInt("CAMERA_INTERVAL", 0);
			editor.apply();
			timerExposures = Integer.valueOf(exposureVals[0]);
			timerInterval = Integer.valueOf(intervalVals[0]);
		}

		if (savedInstanceState != null) {
			// Restore value of members from saved state
			lastSpokenMessage = savedInstanceState.getString("mPrevSpeechMsg");
			selectedIndexes = savedInstanceState
					.getIntegerArrayList("selectedButtonPositions");
			if (savedInstanceState.containsKey("mInitInstructions")) {
				// don't show the initial instructions again
				instructionServiceText = "";
				instructionsText = "";
			}
			if (savedInstanceState.containsKey("notes")) {
				if (picMetaData != null) {
					picMetaData.notes = savedInstanceState.getString("notes");
				}
			}

			String[] shownInstructionsArr = savedInstanceState
					.getStringArray("mShownInstructions");
			if (shownInstructionsArr != null) {
				shownInstructions.addAll(Arrays.asList(shownInstructionsArr));
			}

			if (savedInstanceState.containsKey("TIMER_ENABLED")) {
				timerEnabled = savedInstanceState.getBoolean("TIMER_ENABLED");
				if (timerEnabled) {
					shotTimer = new ShotTimerTask();
				}
			}
			if (savedInstanceState.containsKey("TIMER_EXPOSURES")
					&& savedInstanceState.containsKey("TIMER_INTERVAL")) {
				timerExposures = savedInstanceState
						.getInt("TIMER_EXPOSURES");
				timerInterval = savedInstanceState.getInt("TIMER_INTERVAL");
			}
			if (savedInstanceState.containsKey("TIMER_EXPOSURES_TAKEN")) {
				timedShotsTaken = savedInstanceState.getInt("TIMER_EXPOSURES_TAKEN");
				// E.g. 5 exposures with 2 taken resumes with 3 remaining.
				remainingTimedShots = timerExposures - timedShotsTaken;
			}
			hideCompleteChecked = savedInstanceState
					.getBoolean("HIDE_COMPLETE_CHECKED");
			this.photosTaken = savedInstanceState
					.getInt("TOAL_PHOTOS_TAKEN");
			this.cameraId = savedInstanceState
					.getInt("CAMERA_ID");
			this.cameraOrientation = savedInstanceState
					.getString("camera_orientation");
			this.photoSize = savedInstanceState.getString("photo_size");
			this.photoTimestamp = savedInstanceState
					.getString("photo_timestamp");
		}

		// hide the notification bar if requested
		if (Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I727")
				|| prefs.getBoolean("disable_camera_notification_bar", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(LayoutIds.legacyCamera);

		cameraFrame = (CameraFrameLayout) findViewById(ViewIds.cameraFrame);
		cameraFrame.setCameraFrameLayoutListener(this);
		// Camera-basic mode uses the front camera and wires the review screen.
		if (cameraBasic) {
			cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
			reviewImage = (ImageView) findViewById(ViewIds.reviewImage);
			reviewContainer = (FrameLayout) findViewById(ViewIds.reviewControls);
			setupReviewButtons2();
		}
		TextView woLabelView = (TextView) findViewById(ViewIds.workOrderLabel);
		if (woLabelView != null && picMetaData.getKey2() != null)
			woLabelView.setText(picMetaData.getKey2());
		questionContainer = (LinearLayout) findViewById(ViewIds.questionContainer);
		pictureNotesButton = (ImageView) findViewById(ViewIds.pictureNotes);

		pictureNotesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LegacyCameraActivity.this._showDialog(STATUS_DIALOG_NEW_NOTE);
			}
		});
		importButton = (Button) findViewById(ViewIds.importPhotos);
		if (photoImport) {
			importButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LegacyCameraActivity.this.openPicker();
				}
			});
		} else {
			importButton.setVisibility(View.GONE);
		}

		// The launcher is registered during onCreate, as the Activity Result API requires before
		// the activity starts; results go to handleImportIntent.
		importPhotosLauncher = registerForActivityResult(
				new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						if (result.getResultCode() == Activity.RESULT_OK) {
							Intent data = result.getData();
							handleImportIntent(data);
						}
					}

				});

		instructionsButton = (ImageView) findViewById(ViewIds.instructions);
		instructionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateInstructionButton(picMetaData.getUploadVO().key4, true);
			}
		});

		applyOrientation();
		// Gets the timestamp format, lock state and camera id computed above.
		camera = new GenericCameraDelegate(this, this,
				this.photoTimestamp, orientationLocked, cameraId, cameraBasic);

		// fetch the workorder
		workOrder = WorkOrderProvider.findWorkOrderByNumber(
				picMetaData.getKey2(), this);
		// Without the work order nothing else can be set up, so the activity finishes.
		if (workOrder == null) {
			Toast.makeText(
					this,
					"Unable to start camera. Please exit this "
							+ woLabel.toLowerCase(Locale.ENGLISH) + " and try again.",
							Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		loadDisplayLabels();
		loadOrientationLabels();
		airplaneModeRecv();
		computeTextPadding();
		bindViews();

		// Builds every selector and applies the initial service choice, which reruns
		// readBundleExtras against that service's bundle.
		rebuildSelectors(false);
		bindPreviewViews();
		bindLocationButton();
		setupSeekBar();
		buildDialogs();
		// Private app directory where video recordings are written.
		uploadsDir = getDir("uploads", Context.MODE_PRIVATE);
		// Marks the initial instructions' service as shown so updateInstructionButton does not
		// open them a second time.
		this.shownInstructions.add(this.instructionServiceText);
		if (!TextUtils.isEmpty(instructionsText)) {
			showInstructions(instructionsText, instructionServiceText);
		}
		if (!cameraBasic) {
			// Outside camera-basic mode a service (key4) is required; without one the activity
			// finishes.
			if (this.picMetaData.getUploadVO().key4 == null) {
				Toast.makeText(
						getApplicationContext(),
						"Unable to start camera: There are no "
								+ this.serviceLabel.toLowerCase(Locale.ENGLISH) + "s in this "
								+ this.woLabel.toLowerCase(Locale.ENGLISH),
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				final String instructions = this
						.loadInstructions(picMetaData.getUploadVO().key4);
				if (!TextUtils.isEmpty(instructions)) {
					// show the contextual help button
					instructionsButton.setVisibility(View.VISIBLE);
				} else {
					instructionsButton.setVisibility(View.GONE);
				}

			}

		}
		// Registered in onResume for ACTION_GEOCODE_COMPLETE: reloads the work order and, once it
		// has coordinates, sets them as the photo destination and recomputes the status. Empty
		// coordinates are ignored until a later broadcast.
		workOrderReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// once the work order has been geocoded, update picMetaData
				// with the new destination
				if (picMetaData.getKey2() != null) {
					WorkOrder o = WorkOrderProvider
							.findWorkOrderByNumber(picMetaData.getKey2(),
									LegacyCameraActivity.this);
					String gpsLat = null, gpsLng = null;
					if (o != null) {
						gpsLat = o.gpsLatitude;
						gpsLng = o.gpsLongitude;
					}
					if (TextUtils.isEmpty(gpsLat) || TextUtils.isEmpty(gpsLng))
						return;
					double lat = Double.parseDouble(gpsLat);
					double lng = Double.parseDouble(gpsLng);
					Location destLocation = new Location("");
					destLocation.setLatitude(lat);
					destLocation.setLongitude(lng);
					picMetaData.destLocation = destLocation;
					picMetaData.destGpsLatitude = String.valueOf(lat);
					picMetaData.destGpsLongitude = String.valueOf(lng);
					if (o != null) {
						workOrder = o;
					}
					updateLocationStatus();
				}
			}
		};
		// Registered when the upload list or photo viewer is opened; on DELETED_ITEMS it recounts
		// photos and rebuilds the selectors.
		uploadsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshSurveyPhotoCounts();
				rebuildSelectors(false);

			}
		};

	}

	/**
	 * Recycles the thumbnail bitmap only if the preview was ever set up, then unregisters the
	 * deletion receiver.
	 */
	@Override
	protected void onDestroy() {
		if (surfaceView != null) {
			recycleThumbnail(thumbnailView);
		}
		if (uploadsReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadsReceiver);
		super.onDestroy();
	}

	/**
	 * On engine success, speaks whatever message arrived before it was ready.
	 */
	@Override
	public void onInit(int status) {

		if (status == TextToSpeech.SUCCESS) {
			ttsReadyFlag = true;
			speak(null);
		}

	}

	/**
	 * Badge bounds in scaled pixels: left 10, top 0, right 60, bottom 20, so the badge is 50 sp
	 * wide and 20 sp tall. At a scale of 2.0 the Rect is (20, 0, 120, 40).
	 */
	private void computeTextPadding() {
		DisplayMetrics m = getResources().getDisplayMetrics();
		float defaultPadding = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 10, m);
		float defaultPaddingBottom = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 0, m);
		float maxWidth = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 60, m);
		float maxHeight = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 20, m);

		badgeBounds = new Rect(Math.round(defaultPadding), Math.round(defaultPaddingBottom),
				Math.round(maxWidth), Math.round(maxHeight));
	}

	/**
	 * Runs for each saved capture: counts it, marks the work order in process unless it already
	 * is, and adds one to the selector badges. The thumbnail comes from the given bitmap, else a
	 * downsampled decode of the JPEG bytes, else the media-store thumbnail for id. In camera-basic
	 * mode it returns the file and identifiers as the result and finishes.
	 */
	@Override
	public void onPhotoSaved(Boolean replaceThumb, long id, Bitmap thumbnail,
			byte[] imageData, File file) {

		photosTaken++;
		if (!"in process".equals(workOrder.fieldStatus)) {
			EvidenceHandlerRegistry.getInstance()
					.onMediaSaved("in process", true,
							getApplicationContext(), workOrder);
		}
		if (evidenceSelector != null) {

			Integer minCount = null;
			if (evidenceSelector.minPhotoCountAt(-1) != null)
				minCount = Integer.valueOf(evidenceSelector
						.minPhotoCountAt(-1));

			if (evidenceSelector.getCount() != null)
				evidenceSelector.updateCounts(
						Integer.valueOf(evidenceSelector.getCount()) + 1,
						minCount, -1);

		}
		if (serviceSelector != null
				&& serviceSelector.getCount() != null) {

			serviceSelector.updateCount(
					Integer.valueOf(serviceSelector.getCount()) + 1, -1);
		}

		recycleThumbnail(thumbnailView);
		try {
			if (thumbnail != null) {
				thumbnailView.setImageBitmap(thumbnail);
			} else if (imageData != null) {

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(imageData, 0,
						imageData.length, options);

				final int REQUIRED_SIZE = 80; // reasonable specs for thumbnail

				// inSampleSize is width over 80; a 2048 px wide photo gives 25, which
				// BitmapFactory rounds down to a power of two, 16, decoding at 128 px wide.
				int scale = options.outWidth / REQUIRED_SIZE;
				BitmapFactory.Options smallImageOptions = new BitmapFactory.Options();
				smallImageOptions.inSampleSize = scale;
				smallImageOptions.outWidth = REQUIRED_SIZE;
				smallImageOptions.outHeight = REQUIRED_SIZE * 3 / 4;
				Bitmap review = BitmapFactory.decodeByteArray(imageData, 0,
						imageData.length, smallImageOptions);
				if (review != null) {
					thumbnailView.setImageBitmap(review);
				} else {
					DbLogger.logNotice(TAG,
							"Failed to generate photo review");
				}

			}
			else if (id >= 0L) {
				thumbnailView.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(
						getContentResolver(), id,
						MediaStore.Images.Thumbnails.MINI_KIND, null));
			}
		} catch (OutOfMemoryError e) {
			// Running out of memory here only loses the thumbnail; it is logged and the view is
			// shown anyway.
			DbLogger.logNotice(
					TAG,
					"Could not decode and display photo review thumbnail.");
			e.printStackTrace();
		}
		thumbnailView.setVisibility(View.VISIBLE);
		if (cameraBasic) {
			Intent startingIntent = getIntent();

			Intent resultIntent = new Intent();
			resultIntent.putExtra(EXTRA_FILE_PATH, file);
			resultIntent.putExtra("EXTRA_PHOTO_UUID",
					picMetaData.getUploadVO().getUUID());
			resultIntent.putExtra(EXTRA_RECORD_ID,
					startingIntent.getStringExtra(EXTRA_RECORD_ID));
			if (startingIntent.hasExtra("BADGE_ID"))
				resultIntent.putExtra("BADGE_ID",
						startingIntent.getStringExtra("BADGE_ID"));
			resultIntent.putExtra(EXTRA_ORG_PHOTO_UUID,
					startingIntent.getStringExtra(EXTRA_ORG_PHOTO_UUID));
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}

	}

	/**
	 * Dismisses the progress dialog and removes the import fragment so the next import starts
	 * fresh.
	 */
	@Override
	public void onImportComplete(String message) {
		dialogManager.dismissPrevDialog();
		if (importFragment != null) {
			Fragment attachedFragment = fragmentManager
					.findFragmentByTag("import_photos_fragment");
			if (attachedFragment != null) {
				fragmentManager.beginTransaction()
						.remove(attachedFragment).commit();
			}
			importFragment = null;
		}

	}

	/**
	 * Shows a progress dialog with the number of photos that back cannot close; outside taps are
	 * blocked only when the fragment's dialog already exists at this point.
	 */
	@Override
	public void onImportStarted(int photosSelected) {
		DialogFragment dialog = AlertDialogFragment.newConfirmDialog(IMPORTING_PHOTO,
				"Importing " + photosSelected + " photos into SiteSnap. Please wait for this process to finish.",
				"Photo Import", null, null, dialogCallbacks);
		dialog.setCancelable(false); // will not close on back press
		dialog.setStyle(0, 0);
		dialogManager.setDialog(dialog);
		Dialog d = dialog.getDialog();
		if (d != null) {
			// prevent touches from dismissing the dialog
			d.setCanceledOnTouchOutside(false);
		}
		dialogManager.showDialog(IMPORTING_PHOTO);

	}

	/**
	 * Camera-basic review: keeps the JPEG bytes for accept, pins the current orientation, decodes
	 * a copy downsampled to the surface view's size, rotates it by camera.getJpegQuality() when
	 * that is non-zero, and swaps the capture overlay for the review image and controls.
	 */
	@Override
	public void onPhotoData(byte[] b) {
		pendingPhotoBytes = b;
		DeviceUtils.setOrientation(getResources()
				.getConfiguration().orientation, this);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(b, 0, b.length, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = ImageUtils.calculateInSampleSize(options,
				surfaceView.getWidth(), surfaceView.getHeight());
		Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0,
				b.length, options);
		int rotation = camera.getJpegQuality();
		if (rotation != 0) {
			Matrix orientationMatrix = new Matrix();
			orientationMatrix.postRotate(rotation);
			Bitmap tmp = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(),
					orientationMatrix, false);
			bitmap.recycle();
			bitmap = tmp;
		}
		overlayContainer.setVisibility(View.GONE);
		thumbnailView.setVisibility(View.INVISIBLE);
		reviewImage.setImageBitmap(bitmap);

		reviewImage.setVisibility(View.VISIBLE);

		reviewContainer.setVisibility(View.VISIBLE);

	}

	/**
	 * The camera frame reports its size; once both sides are positive the preview is laid out
	 * again, since initCameraPreview sizes from the frame.
	 */
	@Override
	public void onSizeChanged(int width, int height) {
		Log.d(TAG, "onCameraFrameLayoutChanged, width: " + width
				+ ", height: " + height);
		if (width > 0 && height > 0) {
			Log.d(TAG,
					"initCameraLayoutAndPreview called by onCameraFrameLayoutChanged");
			initCameraPreview();
		}

	}

	/**
	 * Returning from location settings refreshes time and status; an import result goes to
	 * handleImportIntent; a scanned QR code is toasted and written into the notes, which setNotes
	 * cuts to 100 characters.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_LOCATION_SETTINGS:

			updateCsrTime();
			updateLocationStatus();
			break;
		case REQUEST_PHOTO_IMPORT:
			if (resultCode == RESULT_OK) {
				handleImportIntent(data);
			}
			break;
		case REQUEST_QR_SCAN:
			if (resultCode == RESULT_OK) {
				String scanContent = IntentIntegrator.parseActivityResult(
						requestCode, resultCode, data).getContents();

				Toast.makeText(this, scanContent, Toast.LENGTH_LONG).show();
				setNotes(scanContent);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Enter and camera keys are consumed, since their down events already took the photo; the
	 * focus key's release re-arms onKeyDown. Other keys get the default handling unless finishing,
	 * and an IllegalStateException from it is swallowed with the key reported unhandled.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_CAMERA) {
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_FOCUS) {
			focusKeyDown = false;
			handled = true;
		}

		if (!handled && !this.isFinishing()) {
			try {
				handled = super.onKeyUp(keyCode, event);
			} catch (IllegalStateException e) {
			}
		}
		return handled;
	}

	/**
	 * A fix whose time differs from the device clock by more than the lock duration sets
	 * csrCertifiedTime to 0 before the status is recomputed; with a 60 s lock duration, a fix
	 * stamped 90 s ago does this.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			if (Math.abs(location.getTime() - System.currentTimeMillis()) > CertifiedLocationManager
					.getInstance(getApplicationContext()).getLockDurationMs())
				picMetaData.getUploadVO().csrCertifiedTime = 0;
			updateLocationStatus();

		}
	}

	/**
	 * Unregisters receivers, the proximity sensor, the viewfinder and the location listener; stops
	 * any recording, removes pending timer steps, and detaches the frame listener so layout
	 * changes stop rebuilding the preview. A receiver that was never registered only logs.
	 */
	@Override
	public void onPause() {
		UserInfo.cancelTimeout();
		super.onPause();
		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(workOrderReceiver);
		// stop recording on pause
		if (videoRecorder != null) {
			videoRecorder.release();
		}

		if (this.shotTimer != null) {

			uiHandler.removeCallbacks(shotTimer);
			timerIdle = true;
		}
		if (secondaryPresentation != null && secondaryPresentation.isShowing())
			secondaryPresentation.dismiss();
		startPreviewButton.setVisibility(View.INVISIBLE);
		cameraFrame.setCameraFrameLayoutListener(null);
		if (camera != null) {
			camera.flushStatistics();
		}

		previewActive = false;

		try {
			if (cameraButtonReceiver != null) {
				unregisterReceiver(cameraButtonReceiver);
			}
		} catch (IllegalArgumentException e) {
			DbLogger.logNotice(
					TAG,
					"Could not unregister mCameraButtonReceiver:"
							+ e.getMessage());
		}

		if (sdCardReceiver != null) {
			try {
				unregisterReceiver(sdCardReceiver);
			} catch (IllegalArgumentException e) {
				DbLogger.logNotice(
						TAG,
						"Error unregistering mSDInfoReceiver: "
								+ e.getMessage());
			}
		}

		if (this.airplaneModeReceiver != null) {
			try {
				unregisterReceiver(airplaneModeReceiver);
			} catch (IllegalArgumentException e) {
				DbLogger.logNotice(TAG,
						"Error unregistering airplaneModeReceiver: "
								+ e.getMessage());
			}
		}

		sensorManager.unregisterListener(proximityListener);
		unregisterEvf();
		CertifiedLocationManager.getInstance(this.getApplicationContext())
				.setListener(null);

	}

	/**
	 * Always passes while charging. At 5% or less it shows an exit dialog that cannot be cancelled
	 * and blocks capture. From 6% to 15% it warns until the user continues and passes "off" to
	 * setAutoExposure on every call, the call the flash dialog uses for flash modes, but allows
	 * capture: level 12 unplugged returns true.
	 */
	private boolean checkBattery() {
		if (DeviceUtils.isPluggedIn(this)) {
			return true;
		}

		int level = DeviceUtils.getBatteryLevel(this);
		if (level <= 5) {
			dialogManager.setDialog(AlertDialogFragment.newMessageDialog(
							LOW_BATTERY_DIALOG,
							"Your battery is dangerously low. Please connect a charger or shut down to avoid losing your work.",
							"Critical Battery", dialogCallbacks)
					.setOkText("Exit Camera"));
			dialogManager.getDialog(LOW_BATTERY_DIALOG).setCancelable(false);
			dialogManager.showDialog(LOW_BATTERY_DIALOG);
			return false;
		}
		if (level <= 15) {
			if (!this.flashDisabled) {

				dialogManager.setDialog(AlertDialogFragment.newConfirmDialog(LOW_BATTERY_DIALOG,
						"The flash has been temporarily disabled. Please connect a charger soon.",
						"Low Battery", "Exit Camera", "Continue", dialogCallbacks));
				dialogManager.getDialog(LOW_BATTERY_DIALOG).setCancelable(false);

				dialogManager.showDialog(LOW_BATTERY_DIALOG);
			}
			if (camera != null)
				camera.setAutoExposure("off", true);
		}
		return true;
	}

	/**
	 * With includeServices false (initial build and upload refresh) the row is cleared and the
	 * service selector rebuilt and applied; with true (after a service choice) the service button
	 * stays. The evidence selector is then rebuilt from list2, with maxPhotos reset so the
	 * selected entry sets it; lists of three or fewer cycle on tap. A survey replaces it with a
	 * question selector, or with one no-photos entry holding MAX_PHOTOS 0.
	 */
	private void rebuildSelectors(boolean includeServices) {

		// if we have a list of services:
		if (showServices && !includeServices) {
			questionContainer.removeAllViews();

			// attach the service selector
			PicMetaData m = this.picMetaData;
			if (m.list1 != null) {
				serviceSelector = createSelector(APP_STATE.SERVICE_SELECTION,
						m.list1, m.list1ValueMap, false);
				if (serviceSelector != null) {
					questionContainer.addView(serviceSelector);
					// Applying the service reruns readBundleExtras and replaces picMetaData, so
					// the evidence lists below come from the chosen service.
					applySelection(serviceSelector, selectedIndexes
							.get(APP_STATE.SERVICE_SELECTION));
					serviceSelector
							.setBackgroundDrawable(getResources()
									.getDrawable(DrawableIds.selectorDefault));
				}
			}

		}

		// evidence button is excluded for some service types
		if (showEvidenceTypes) {
			if (includeServices && evidenceSelector != null) {
				questionContainer.removeView(evidenceSelector);

			}
			maxPhotos = -1;
			// attach the evidence type selector if it is needed for this
			// service
			if (picMetaData.list2 != null) {
				boolean completeable = picMetaData.list2.size() <= 3;
				PicMetaData m = this.picMetaData;
				evidenceSelector = createSelector(APP_STATE.EVIDENCE_SELECTON,
						m.list2, m.list2ValueMap, completeable);
				if (evidenceSelector != null) {
					questionContainer.addView(evidenceSelector);
					applySurveyAnswers(evidenceSelector,
							selectedIndexes.get(APP_STATE.EVIDENCE_SELECTON));
				}
			}

		} else {
			if (evidenceSelector != null)
				questionContainer.removeView(evidenceSelector);

		}

		// photo upload requirements
		if (surveyRequirements != null) {
			// build an entry for each survey photo question
			ArrayList<String> evidenceNames = new ArrayList<String>();
			ArrayList<HashMap<String, Object>> entries = new ArrayList<HashMap<String, Object>>();
			JSONObject req;

			int surveyLen = surveyRequirements.length();
			for (int i = 0; i < surveyLen; i++) {
				try {
					req = surveyRequirements.getJSONObject(i);
					JSONObject results;
					int photoCount = 0;
					if (req.has("results")) {
						results = req.getJSONObject("results");
						if (results.has("photos")) {
							JSONArray photos = results
									.getJSONArray("photos");
							photoCount = photos.length();
						}
					}
					JSONObject photoReq = req
							.getJSONObject("photoReq");

					evidenceNames.add(CameraActivity.stripHtml(req
							.getString("text")));
					HashMap<String, Object> item = new HashMap<String, Object>();
					String evidenceName = req
							.getString("name");
					item.put("SURVEY_QUESTION_ID", evidenceName);
					item.put("EVIDENCE_TYPE", evidenceName);
					item.put("PHOTO_COUNT", photoCount);
					item.put("PHOTO_COUNT_MIN", photoReq.getInt("minPics"));
					item.put("MAX_PHOTOS", photoReq.getInt("maxPics"));
					item.put("HIDE_COMPLETE_CHECKED", evidenceName);

					entries.add(item);
				} catch (JSONException e) {
					DbLogger.logNotice(TAG,
							"could not parse survey photo requirement at " + i
							+ " :" + e.toString());
				}
			}
			// With no parsable question, the single entry's MAX_PHOTOS 0 makes takePhoto show the
			// no-photos dialog instead of capturing.
			if (entries.size() == 0) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("MAX_PHOTOS", 0);
				entries.add(item);
				evidenceNames
						.add(getResources().getString(StringIds.noSurveyPhotos));
			}

			if (evidenceSelector != null)
				questionContainer.removeView(evidenceSelector);
			evidenceSelector = createSelector(APP_STATE.SURVEY_QUESTION_SELECTON,
					evidenceNames, entries, false);
			if (evidenceSelector != null) {
				questionContainer.addView(evidenceSelector);
				applySurveyAnswers(evidenceSelector,
						selectedIndexes.get(APP_STATE.SURVEY_QUESTION_SELECTON));
			}

		}

	}

	/**
	 * Restores dialog state and reapplies the counters, camera id and hide-complete flag after
	 * onCreate, since this runs after onStart.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		dialogManager.restoreState(savedInstanceState);
		photosTaken = savedInstanceState
				.getInt("TOAL_PHOTOS_TAKEN");
		cameraId = savedInstanceState.getInt("CAMERA_ID");
		hideCompleteChecked = savedInstanceState
				.getBoolean("HIDE_COMPLETE_CHECKED");
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Returns early after requesting camera permission, or storage permission below API 29, when
	 * missing. Then it checks the session, refreshes the thumbnail, registers the viewfinder,
	 * receivers and location tracking, applies camera parameters, caches resolutions and reapplies
	 * service settings. It schedules the one-second preview check and starts a recording that was
	 * waiting for the audio permission answer.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
			EasyPermissions.requestPermissions(this, getString(StringIds.cameraRationale),
					PERMISSIONS_CAMERA,
					Manifest.permission.CAMERA);
			return;
		}
		if (Build.VERSION.SDK_INT < 29 && !EasyPermissions.hasPermissions(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			EasyPermissions.requestPermissions(this, getString(StringIds.storageRationale),
					PERMISSIONS_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			return;
		}

		UserInfo.ensureSessionActive(this);
		refreshThumbnail();

		if (displayManager != null && mediaRouter != null) {
			registerTvoutEvf();
		}
		dialogManager.processQueues();
		instructionsText = "";

		getSupportActionBar().hide();
		if (tvoutService != null)
			registerProximityListener();

		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
				workOrderReceiver, new IntentFilter("ACTION_GEOCODE_COMPLETE"));
		if (!prefs.contains("photo_size")) {
			prefs.edit().putString("photo_size", "640x480").apply();
		}
		// test for low battery
		this.checkBattery();

		// A camera failure is logged and toasted, and the rest of the setup still runs.
		try {
			camera.applyParameters();
			cacheCameraResolutions(this, camera.getCamera());
			reloadFlashAndFocus();

		} catch (Exception e) {
			DbLogger.logError(
					TAG,
					"Failed to open camera: "
							+ e.getLocalizedMessage());
			Toast.makeText(getApplicationContext(), "Camera access failed.",
					Toast.LENGTH_LONG).show();
		}
		if (!cameraBasic) {
			applyServiceSettings(findService(picMetaData.getUploadVO().key4));
		}
		if (surfaceReady) {
			startPreview();
			camera.stopPreview();
		}
		loadPreferences();
		IntentFilter controlFilter = new IntentFilter(
				Intent.ACTION_CAMERA_BUTTON);
		cameraButtonReceiver = new CameraButtonReceiver();
		registerReceiver(cameraButtonReceiver, controlFilter);
		updateCsrTime();
		IntentFilter airplaneFilter = new IntentFilter(
				Intent.ACTION_AIRPLANE_MODE_CHANGED);
		this.registerReceiver(airplaneModeReceiver, airplaneFilter);

		IntentFilter ejectFilter = new IntentFilter(
				Intent.ACTION_MEDIA_UNMOUNTED);
		ejectFilter.addDataScheme("file");
		registerReceiver(sdCardReceiver, new IntentFilter(ejectFilter));

		startLocationTracking();
		if (mockLocation) {
			_showDialog(SPOOF_ENABLED);
		}

		// delay the preview setup; works around devices waking up without
		// initializing the preview
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showPreviewAfterDelay();
			}
		}, 1000);

		if (videoRecorder != null) {
			videoRecorder.setCamera(camera.getCamera());
			if (pendingLocationRetry) {
				videoRecorder.startTimed(MAX_VIDEO_DURATION_MS,
						camera.getJpegQuality());
				pendingLocationRetry = false;
			}
		}

		if (timerEnabled) {
			updateTimerText();
		}
		captureEnabled = true;
		shutterButton.setPressed(false);

	}

	// loads the flash and focus modes, adding continuous focus
	private void reloadFlashAndFocus() {
		// Flash labels match flashModes index for index. Focus modes come from
		// camera.getSupportedWhiteBalances() with "continuous-picture" appended, making the list
		// one longer; labels are built after the append so they stay aligned.
		flashLabels = indexOfValueArray(flashModes = camera.getSupportedFlashModes());

		focusModes = camera.getSupportedWhiteBalances();

		String[] newArray = new String[focusModes.length + 1];
		for (int i = 0; i < focusModes.length; i++) {
			newArray[i] = focusModes[i];
		}
		newArray[focusModes.length] = "continuous-picture";
		focusModes = newArray;
		focusLabels = focusLabelArray(focusModes);

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			savedInstanceState.putString("mPrevSpeechMsg", lastSpokenMessage);
			savedInstanceState.putIntegerArrayList("selectedButtonPositions",
					selectedIndexes);
			savedInstanceState.putString("mInitInstructions",
					this.instructionsText);
			savedInstanceState.putBoolean("TIMER_ENABLED", timerEnabled);
			savedInstanceState.putInt("TIMER_EXPOSURES", timerExposures);
			savedInstanceState.putInt("TIMER_INTERVAL", timerInterval);
			savedInstanceState.putInt("TIMER_EXPOSURES_TAKEN", timedShotsTaken);
			savedInstanceState.putInt("TOAL_PHOTOS_TAKEN", photosTaken);
			savedInstanceState.putInt("CAMERA_ID", cameraId);
			savedInstanceState.putBoolean("HIDE_COMPLETE_CHECKED",
					hideCompleteChecked);
			savedInstanceState.putString("camera_orientation",
					cameraOrientation);
			savedInstanceState.putString("photo_size", photoSize);
			savedInstanceState.putString("photo_timestamp", photoTimestamp);
			if (picMetaData != null)
				savedInstanceState.putString("notes", picMetaData.notes);

			if (shownInstructions.size() > 0) {
				String[] arr = new String[shownInstructions.size()];
				savedInstanceState
						.putStringArray("mShownInstructions", shownInstructions
								.toArray(arr));
			}
			dialogManager.saveState(savedInstanceState);

			super.onSaveInstanceState(savedInstanceState);
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	/**
	 * Registered in onResume for ACTION_CAMERA_BUTTON and unregistered in onPause.
	 */
	public class CameraButtonReceiver extends BroadcastReceiver {
		/*
		 * takes a picture when the hardware camera button is pressed
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			takePhoto();
		}
	}

	/**
	 * Re-enables the shutter after untimed shots and chains the next shot in continuous mode.
	 * During a timer run it posts the next timed step; otherwise applyOrientation releases the
	 * orientation pinned in takePhoto.
	 */
	@Override
	public void onCaptureStarted() {
		if (!timerEnabled) {
			captureEnabled = true;
			shutterButton.setPressed(false);
		}
		if (continuousCapture) {
			takePhoto();
		}
		if (timerEnabled && !timerIdle) {
			uiHandler.post(this.shotTimer);
		} else {
			// unlock rotation after the photo has been taken
			applyOrientation();
		}
	}

	/**
	 * Every surface change only stops the preview and logs the new size.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		DbLogger.logDebug(TAG,
				"surfaceChanged width: " + width + " height: " + height);
		camera.stopPreview();

	}

	/**
	 * Marks the surface ready and starts the preview; in video mode it also creates the recorder
	 * if missing, now that the surface exists.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		Log.d(TAG, "surfaceCreated");
		startPreview();
		if (CaptureMode.VIDEO.equals(captureMode) && videoRecorder == null) {
			createVideoRecorder();
		}
	}

	/**
	 * Releases the camera together with the surface; surfaceReady false lets showPreviewAfterDelay
	 * set the preview up again on the next resume.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		camera.releaseCamera();
		surfaceReady = false;
	}

	/**
	 * Reloads the flash and focus lists, then runs the same startPreview and stopPreview sequence
	 * as onResume.
	 */
	@Override
	public void onCaptureStopped() {
		reloadFlashAndFocus();
		startPreview();
		camera.stopPreview();

	}

	public void openPicker() {
		launchImportPicker();
	}

	/**
	 * Asks for openable JPEG documents with multi-select allowed; results arrive at
	 * importPhotosLauncher, and a device without a picker gets a toast.
	 */
	public void launchImportPicker() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/jpeg");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		try {
			importPhotosLauncher.launch(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "No app found for importing photos.",
					Toast.LENGTH_SHORT).show();
		}
	}

	public PicMetaData getPicMetaData() {
		return picMetaData;
	}

	// imported photos are saved through the camera delegate, like captured ones
	public MediaSaveCallback getMediaSaveCallback() {
		return camera;
	}
}
