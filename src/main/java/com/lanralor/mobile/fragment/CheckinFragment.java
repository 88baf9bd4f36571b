/*
 * Runs the badge check-in screen. The user adds ID badge numbers by typing or scanning a QR code;
 * each badge is stored through IdBadgeProvider with a check-in row tied to the current key1,
 * validated in a background task, and can be photographed through a camera activity. Two cursor
 * loaders feed the screen: loader 0 fills the badges list and the adapter, and every finished
 * badge load restarts loader 1, whose check-in rows mark which badges already have photos.
 * Pressing check-in runs tryCheckIn, which checks location settings, required photos and
 * validation states, then writes one upload record holding the badges as JSON, schedules uploads
 * and finishes the activity. When a check-in service with a survey is configured, a dry run of
 * tryCheckIn must pass first, and the real save happens only after the survey returns.
 */
package com.lanralor.mobile.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.database.DatabaseUtilsCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lanralor.customer.model.IdBadge;
import com.lanralor.customer.model.IdBadgeProvider;
import com.lanralor.customer.model.OptionsBase;
import com.lanralor.customer.model.OptionsBase.OptionKey;
import com.lanralor.customer.model.Service;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.CameraActivity;
import com.lanralor.mobile.EvidenceHandlerRegistry;
import com.lanralor.mobile.LegacyCameraActivity;
import com.lanralor.mobile.db.DbUtils;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.model.LanralorConfig.ConfigKey;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.res.DrawableIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.StringIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.AuditBadgesTask;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.service.PurgeUploadsTask;
import com.lanralor.mobile.service.TaskStarter;
import com.lanralor.mobile.util.CryptoUtils;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.DialogHelper;
import com.lanralor.mobile.util.TimeUtil;
import com.lanralor.mobile.view.BadgeDetailsActivity;
import com.lanralor.mobile.view.ListDividerDecoration;

import app.workorders.sync.BadgeValidationTask;
import app.workorders.sync.PingListener;
import com.lanralor.mobile.service.UploadScheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class CheckinFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, PingListener, EasyPermissions.PermissionCallbacks {

	/**
	 * Point the device location is certified against; null when the business data held unparsable
	 * coordinates, which also leaves locationService null.
	 */
	private Location targetLocation;
	/**
	 * Badge row id to its running validation task, shared with the adapter; weak references keep
	 * this map from holding finished tasks alive, and an entry may hold null when no task was
	 * started.
	 */
	private HashMap<String, WeakReference<BadgeValidationTask>> validationTasks;
	private BadgeValidationTask.OnBadgeValidatedListener validationListener;
	/**
	 * Badge row ids left out of the loader 0 query through a NOT IN clause; starts empty in
	 * onCreate.
	 */
	private ArrayList<String> excludedBadgeIds;
	/**
	 * Row ids of badges whose check-in row has a photo; handed to the adapter as its valid ids, so
	 * changes show after notifyDataSetChanged.
	 */
	private ArrayList<String> photosTaken;
	/**
	 * Row ids of badges that still need a photo; handed to the adapter as its invalid ids, and
	 * rebuilt from scratch by every tryCheckIn call.
	 */
	private ArrayList<String> photosRequired;
	/**
	 * Badges in loader 0 cursor order (_id ascending), so index i here matches adapter position i;
	 * swipe hiding, badge details and the camera action all rely on that match.
	 */
	private ArrayList<IdBadge> badges;
	private IdBadgeAdapter badgeAdapter;
	private DialogHelper dialogHelper;
	private DialogResponseListener dialogCallbacks = new CheckinDialogListener();
	private Menu optionsMenu;
	private CoordinatorLayout coordinatorLayout;
	private RecyclerView badgeList;
	private ItemTouchHelper touchHelper;
	private Button checkinButton;
	private WorkOrder workOrder;
	private AlertDialogFragment locationServicesDialog;
	private AlertDialogFragment mockLocationDialog;
	private AlertDialogFragment missingPhotoDialog;
	private CertifiedLocationManager locationService;
	private PicMetaData picMetaData;
	/**
	 * Parent id shared by the check-in record and the photos taken for it; survives recreation
	 * through the saved state and is replaced after each saved check-in.
	 */
	private String uploadUuid;
	private String oemCode;
	private String lanralorApiKey;
	private String uploadUrl;
	/**
	 * Provider value from the work order or, failing that, the user; it scopes badge lookups, new
	 * badges and the loader 0 query.
	 */
	private String checkInProvider;
	/**
	 * When true, a check-in row without a photoUuid blocks the check-in until a photo is taken.
	 */
	private boolean photoRequired;
	/**
	 * Survey service for this work order; null means check-in saves directly without a survey
	 * step.
	 */
	private Service checkinService;
	private ActivityResultLauncher<Intent> cameraLauncher;
	private ActivityResultLauncher<Intent> surveyLauncher;
	private boolean checkinRunning;
	/**
	 * Set only on a fresh start; the first badge load then runs stale-badge cleanup once.
	 */
	private boolean needsInitialLoad;
	/**
	 * Set after the first load so that the next badge load records check-ins, applies the profile
	 * badge and validates offline badges.
	 */
	private boolean pendingPhotoRefresh;
	/**
	 * Gates the Add menu item; set once loader 0 has delivered.
	 */
	private boolean badgesLoaded;
	/**
	 * Age limit for badges in milliseconds; 0 turns off stale-badge cleanup.
	 */
	private int checkinTimeout = 0;
	/**
	 * Updated by onPingResult; when false, validateBadge records the badge without starting a
	 * validation task.
	 */
	private boolean dialogsEnabled = true;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Intent intent = getActivity().getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			Bundle extraBundle = extras.getBundle("BUSINESS_DATA");
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			oemCode = sharedPreferences.getString(ConfigKey.oem_code.toString(), null);
			lanralorApiKey = sharedPreferences.getString(ConfigKey.lanralor_api_key.toString(), null);
			uploadUrl = sharedPreferences.getString(ConfigKey.lanralor_upload_url.toString(), null);

			// The work order number comes from the "KEY_2" entry of the BUSINESS_DATA bundle.
			workOrder = WorkOrderProvider.findWorkOrderByNumber(extraBundle.getString("KEY_2"),
					getActivity().getApplicationContext());

			if (workOrder == null) {
				// Returns right after finish so none of the views or loaders below are set up for
				// a screen that is closing.
				getActivity().finish();
				Toast.makeText(getActivity(), "Unable to load project", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!workOrder.hasOption(OptionKey.check_in_provider.toString()) &&
					!UserInfo.getInstance(getActivity()).hasOption(OptionKey.check_in_provider.toString())) {
				Toast.makeText(getActivity(), "Missing " + OptionKey.check_in_provider.toString() + " value.", Toast.LENGTH_SHORT).show();
				getActivity().finish();
				return;
			}

			//If the CheckInProvider is set on the user or WorkOrder, retrieve that here
			checkInProvider = workOrder.getString2(OptionKey.check_in_provider.toString(), UserInfo.getInstance(getActivity())
					.getString2(OptionKey.check_in_provider.toString(), null));

			// Looked up before loadCheckinService, which relabels this button when a survey
			// service is found.
			checkinButton = (Button) getActivity().findViewById(ViewIds.checkinButton);
			loadCheckinService();

			//Load workorder/user options
			OptionsBase options = UserInfo.getInstance(getActivity());
			// The option is in seconds; for example 3600 becomes 3,600,000 ms. It is read from the
			// user options only, not the work order.
			checkinTimeout = options.getInt(OptionKey.check_in_timeout.name(), 0) * 1000; //Multiply by 1000 for millis
			// The work order setting overrides the user setting, which itself defaults to false.
			photoRequired = workOrder.getBoolean(OptionKey.check_in_photo_required.toString(), options.getBoolean(OptionKey.check_in_photo_required.toString(), false));

			//Pass the upload settings on to the picture metadata
			extraBundle.putString("LANRALOR_API_KEY", sharedPreferences.getString(
					ConfigKey.lanralor_api_key.toString(), null));
			extraBundle.putString("LANRALOR_OEM_CODE", sharedPreferences.getString(
					ConfigKey.oem_code.toString(), null));
			extraBundle.putString("LANRALOR_UPLOAD_URL", sharedPreferences.getString(
					ConfigKey.lanralor_upload_url.toString(), null));
			picMetaData = PicMetaData.fromBundle(extraBundle);

			// Coordinates are applied only when both strings are non-empty; if either is empty,
			// this location keeps its default 0,0. A parse failure such as a latitude of "abc"
			// sets it to null instead.
			targetLocation = new Location("");
			String targetLatString = extraBundle.getString("TARGET_LATITUDE");
			String targetLonString = extraBundle.getString("TARGET_LONGITUDE");

			if (!TextUtils.isEmpty(targetLonString) && !TextUtils.isEmpty(targetLatString)) {
				double targetLat = 0;
				double targetLon = 0;
				try {
					targetLat = Double.valueOf(targetLatString);
					targetLon = Double.valueOf(targetLonString);
					targetLocation.setLatitude(targetLat);
					targetLocation.setLongitude(targetLon);
				} catch (NumberFormatException e) {
					targetLocation = null;
				}
			}

			if (targetLocation != null) {
				locationService = CertifiedLocationManager.getInstance(getActivity().getApplicationContext());
			}

			// The helper must exist before setupDialogs registers dialogs with it and before
			// onResume calls processQueues.
			dialogHelper = new DialogHelper(getFragmentManager(), savedInstanceState, dialogCallbacks);
			setupDialogs();

			badgeList = (RecyclerView) getActivity().findViewById(ViewIds.badgeList);
			RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
			badgeList.setLayoutManager(layoutManager);
			badgeList.addItemDecoration(new ListDividerDecoration());

			LinearLayout footerView = (LinearLayout)getActivity().findViewById(ViewIds.badgeListContainer);
			coordinatorLayout = (CoordinatorLayout)footerView.getParent();

			badgeAdapter = new IdBadgeAdapter();
			badgeAdapter.setActionListener(new IdBadgeAdapter.BadgeActionListener() {
				@Override
				public void onItemClick(int position) {
					openBadgeDetails(position);
				}

				@Override
				public void onItemAction(int actionId, int position) {
					// Action 0 is the row's camera button; the permission check runs before the
					// camera opens.
					if (actionId == 0) { //Camera
						requestCameraPermission(badges.get(position));
					}
				}
			});
			badgeList.setAdapter(badgeAdapter);

			// Only left and right swipes are handled; a swipe hides the row and offers undo
			// instead of deleting at once.
			ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
				@Override
				public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
					// Returning false means dragging never reorders rows, which keeps list
					// positions lined up with the badges list.
					return false;
				}

				@Override
				public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
					showRemoveSnackbar(viewHolder.itemView);
				}
			};

			// The adapter gets the same map and lists this fragment mutates, so later changes need
			// only a notify to show.
			badgeAdapter.setValidationTasks(validationTasks);
			badgeAdapter.setInvalidIds(photosRequired);
			badgeAdapter.setValidIds(photosTaken);
			badgeAdapter.setTimeOffset(checkinTimeout);

			touchHelper = new ItemTouchHelper(swipeCallback);
			touchHelper.attachToRecyclerView(badgeList);
			// Started after the adapter is attached, because onLoadFinished swaps the cursor into
			// it and rebuilds badges.
			getLoaderManager().initLoader(0, null, this);
			checkinButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Swiped-away badges are deleted from the database before the check-in is
					// attempted.
					clearPendingBadges();
					attemptCheckIn();
				}
			});
		} else {
			Toast.makeText(getActivity(), "Unable to start check-in.", Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				if (resultCode == Activity.RESULT_OK) {
					tryCheckIn(false, false, false);
				}
				break;
			case IntentIntegrator.REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
					if (result != null && !TextUtils.isEmpty(result.getContents())) {
						processBadgeInput(result.getContents(), false);
					}
					dialogHelper.dismissPrevDialog();
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			checkinRunning = savedInstanceState.getBoolean("CHECKIN_RUNNING");
			uploadUuid = savedInstanceState.getString("UPLOAD_UUID");
			photosRequired = savedInstanceState.getStringArrayList("PHOTOS_REQUIRED");
			// Restored badges only hold the list until loader 0 rebuilds it on its next delivery.
			badges = savedInstanceState.getParcelableArrayList("BADGES");
		} else {
			// Only a fresh start runs the initial stale-badge cleanup in onLoadFinished.
			needsInitialLoad = true;
		}

		// The fragment is passed as the PingListener, and onPingResult decides whether validation
		// tasks are started.
		TaskStarter starter = new TaskStarter(getContext(), this);
		starter.startTask();

		if (validationTasks == null) {
			validationTasks = new HashMap<String, WeakReference<BadgeValidationTask>>();
		}
		// A restored id is kept so photos taken before recreation still share the same parent.
		if (TextUtils.isEmpty(uploadUuid)) {
			uploadUuid = UUID.randomUUID().toString();
		}
		validationListener = new BadgeValidationTask.OnBadgeValidatedListener() {
			@Override
			public void onBadgeValidated(IdBadge badge) {
				try {
					// Drops the finished task by row id; an IllegalStateException here is
					// swallowed.
					validationTasks.remove(badge.getRowId());
				} catch (IllegalStateException e) {
					//Swallow
				}

			}
		};
		excludedBadgeIds = new ArrayList<String>();
		if (photosRequired == null) {
			photosRequired = new ArrayList<String>();
		}
		if (photosTaken == null) {
			photosTaken = new ArrayList<String>();
		}

		//Listens for results from the camera activity
		cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(ActivityResult result) {
				if (result.getResultCode() == Activity.RESULT_OK) {
					Intent data = result.getData();
					// The returned intent must carry the photo file and the check-in row id;
					// without both, nothing is recorded.
					File photoFile = (File)data.getSerializableExtra("EXTRA_FILE_PATH");
					String pridePhotoUuid = data.getStringExtra("EXTRA_PHOTO_UUID");
					String orgPhotoUuid = data.getStringExtra("EXTRA_ORG_PHOTO_UUID");
					String checkinId = data.getStringExtra("EXTRA_RECORD_ID");
					String badgeId = data.getStringExtra("BADGE_ID");

					if (photoFile != null && checkinId != null) {
						// Only the copy's file name is stored in the check-in row, alongside the
						// new photo uuid.
						File checkinPhotoFile = copyPhotoToCheckinDir(photoFile);
						String whereClause = BaseColumns._ID + "=?";
						String[] whereArgs = new String[] { checkinId };
						ContentValues cv = new ContentValues();
						cv.put("photo", checkinPhotoFile.getName());
						cv.put("photoUuid", pridePhotoUuid);
						getActivity().getContentResolver().update(IdBadgeProvider.checkinUri, cv, whereClause, whereArgs);
						if (!TextUtils.isEmpty(orgPhotoUuid)) {
							// A replaced photo's earlier upload is purged by its uuid.
							new PurgeUploadsTask(getActivity(), false, "uuid").execute(orgPhotoUuid);
						}
						if (!TextUtils.isEmpty(badgeId)) {
							// Removing before adding keeps the badge id at most once in
							// photosTaken for this path and moves it out of the required set.
							photosRequired.remove(badgeId);
							photosTaken.remove(badgeId);
							photosTaken.add(badgeId);
							badgeAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		});

		//Listens for responses from the Survey activity
		surveyLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(ActivityResult result) {
				int resultCode = result.getResultCode();
				// Survey result codes 1 and 2 both lead to the real save, with dialogs shown
				// directly because the survey activity has just returned.
				if (resultCode == 1 || resultCode == 2) {
					tryCheckIn(false, false, true);
				}
			}
		});

		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem addItem = menu.add(0, 0, 0, "Add").setIcon(DrawableIds.add);
        if (!badgesLoaded) {
            addItem.setEnabled(false);
        }
		MenuItemCompat.setShowAsAction(addItem, 2);
		super.onCreateOptionsMenu(menu, inflater);
		optionsMenu = menu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent; the views are looked up through the activity in
		// onActivityCreated.
		return inflater.inflate(LayoutIds.fragmentCheckin, null);
	}

    @Override
	public void onDestroyView() {
		super.onDestroyView();
	}
    
    @Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case 0:
				clearPendingBadges();
				dialogHelper.showDialog(2);
				break;
		}
		return false;
	}

	@Override
	public void onPause() {
		if (locationService != null) {
			locationService.stopUpdates();
		}
		clearPendingBadges();
		super.onPause();
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// Codes 1 and 2 are the camera permission requests; only when a permission is permanently
		// denied does it offer the app settings screen.
		if ((requestCode == 1 || requestCode == 2) && EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			AppSettingsDialog dialog = new AppSettingsDialog
					.Builder(this).build();
			dialog.show();
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> list) {
		// Code 0 is the location request from onResume; once granted, the certified location gets
		// its target.
		switch(requestCode){
			case 0:
				//Always passes target location
				if (locationService != null) {
					locationService.setCertifiedLocation(targetLocation);
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onResume() {
		dialogHelper.processQueues();
		if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
			if (locationService != null) {
				locationService.setCertifiedLocation(targetLocation);
			}
		} else {
			EasyPermissions.requestPermissions(this, getString(StringIds.locationPermissionRationale),
					0, Manifest.permission.ACCESS_FINE_LOCATION);
		}
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean("CHECKIN_RUNNING", checkinRunning);
		savedInstanceState.putString("UPLOAD_UUID", uploadUuid);
		savedInstanceState.putStringArrayList("PHOTOS_REQUIRED", photosRequired);
		savedInstanceState.putStringArrayList("PHOTOS_TAKEN", photosTaken);
		savedInstanceState.putParcelableArrayList("BADGES", badges);
		dialogHelper.saveState(savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onPingResult(Boolean result) {
		dialogsEnabled = result;
	}

	/**
	 * Turns the adapter's hidden positions into badge row ids through the badges list, then
	 * deletes those rows in batches. This depends on positions still matching the current badges
	 * list.
	 */
	private void clearPendingBadges() {
		HashSet<Integer> hiddenBadges = badgeAdapter.getHiddenPositions();
		String[] values = new String[hiddenBadges.size()];
		ArrayList<String> selectionClauses = new ArrayList<String>();
		ArrayList<String[]> selectionArgs = new ArrayList<String[]>();
		int index = 0;
		for (int pos : hiddenBadges) {
			values[index] = badges.get(pos).getRowId();
			index++;
		}
		// DbUtils fills the parallel lists of IN clauses and argument arrays that batchDelete
		// runs.
		DbUtils.buildInClauses(values, selectionClauses, selectionArgs);
		DbUtils.batchDelete(getActivity().getContentResolver(), IdBadgeProvider.badgeUri,
				BaseColumns._ID, selectionClauses, selectionArgs);
	}

	/**
	 * With a check-in service, the first call is a dry run that only reports whether a record
	 * could be saved, and the survey opens only then; the save itself follows from the survey
	 * result. Without a service, the dry run result is ignored and a real check-in runs.
	 */
	private void attemptCheckIn() {
		boolean readyForSurvey = tryCheckIn(false, true, false);
		if (checkinService != null) {
			if (readyForSurvey) {
				launchSurvey(checkinService);
			}
		} else {
			tryCheckIn(false, false, false);
		}
	}

	/**
	 * Reads the badge row by row id and builds an IdBadge from it; returns null when no row
	 * matches.
	 */
	private IdBadge loadBadge(String badgeId) {
		String selection = BaseColumns._ID + "=?";
		String[] selectionArgs = new String[] { badgeId };
		Cursor cursor = getActivity().getContentResolver().query(IdBadgeProvider.badgeUri, null, selection, selectionArgs, null);
		IdBadge badge = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				badge = IdBadge.fromContentValues(values, getActivity());
			}
			cursor.close();
		}
		return badge;
	}

	/**
	 * Applies the check-in number from the user's profile, passing the bypass flag so a badge
	 * already stored with that number is reused instead of raising the duplicate dialog.
	 */
	private void checkInFromProfile(Cursor cursor) {
		String checkInNumber = UserInfo.getInstance(getActivity()).getCheckInNumber();
		if (!TextUtils.isEmpty(checkInNumber)) {
			processBadgeInput(checkInNumber, true);
		}
	}

	/*
	 Loads a single badge obj to check if the id # has already been entered.
	 If the badge has not yet been scanned, it is created, then its check-in is recorded and it is validated
	 */
	private void processBadgeInput(String badgeNumber, boolean byPassDupeCheck) {
		// Trims before the empty check, so input of only spaces is ignored.
		badgeNumber = badgeNumber.trim();
		if (TextUtils.isEmpty(badgeNumber)) {
			return;
		}

		String badgeId = null;
		//First, we check to see if this badge has already been entered
		String[] projection = { BaseColumns._ID, "idNumber" };
		// Duplicates are looked up only among this user's badges for the current provider.
		String selection = "idNumber=? AND checkInProvider=? AND owningUser=?";
		String[] selectionArgs = new String[] { badgeNumber, checkInProvider,
				UserInfo.getInstance(getActivity()).email };

		Cursor cursor = getActivity().getContentResolver().query(IdBadgeProvider.badgeUri, projection, selection, selectionArgs, null);
		if (cursor != null) {
			int numberIndex = cursor.getColumnIndex("idNumber");
			int idIndex = cursor.getColumnIndex(BaseColumns._ID);
			if (cursor.getCount() > 0) {
				cursor.moveToPosition(-1);
				while(cursor.moveToNext()) {
					// Matching is case-insensitive here, so "ab12" and "AB12" count as the same
					// badge.
					if (cursor.getString(numberIndex).equalsIgnoreCase(badgeNumber)) {
						if (!byPassDupeCheck) {
							// Typed or scanned input that matches an existing badge shows the
							// duplicate message (dialog 3) and stops.
							dialogHelper.showDialog(3);
							return;
						} else {
							badgeId = cursor.getString(idIndex);
							break;
						}
					}
				}
			}
			cursor.close();
		}
		if (TextUtils.isEmpty(badgeId)) {
			// A new badge row is created only when no existing row was reused; createBadge returns
			// null if the insert fails.
			badgeId = createBadge(badgeNumber);
		}
		//This will be null if the ID could not be found OR created
		if (!TextUtils.isEmpty(badgeId)) {
			//Creates the check-in row for this badge if there is none yet
			recordBadgeCheckin(badgeId);
		}
		IdBadge badge = loadBadge(badgeId);
		badge.setRowIdIfUnset(badgeId);
		// Badges already VALID are not checked again; any other state starts a validation.
		if (!badge.getValidationState().equals(IdBadge.ValidationState.VALID)) {
			validateBadge(badgeId, badge);
		}
	}

	/**
	 * Starts a validation task for the badge on the thread pool when the API level is 11 or
	 * higher, otherwise with the default executor. It runs only while dialogsEnabled is true. The
	 * map entry is written in every case, so the id is recorded even when no task started.
	 */
	private void validateBadge(String badgeId, IdBadge badge) {
		BadgeValidationTask badgeTask = null;
		if (dialogsEnabled) {
			try {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					badgeTask = (BadgeValidationTask) new BadgeValidationTask(getActivity()
							.getApplicationContext(), validationListener)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, badge);
				} else {
					badgeTask = (BadgeValidationTask) new BadgeValidationTask(getActivity()
							.getApplicationContext(), validationListener)
							.execute(badge);
				}
			} catch (RejectedExecutionException e) {
				//Swallow, no validation task is tracked
			}
		}
		validationTasks.put(badgeId, new WeakReference<>(badgeTask));
	}

	/**
	 * Deletes badges whose creationDate is older than checkinTimeout, restarts loader 0 when
	 * nothing was deleted, and starts an audit task; returns the count deleted. Example: with a
	 * timeout of 3,600,000 ms, a badge created 4,000,000 ms ago is expired, one created 1,000,000
	 * ms ago is kept. Rows with a null date are never expired.
	 */
	private int cleanupStaleBadges(Cursor cursor) {
		int rowsDeleted = 0;
		boolean keepRunning = true;
		if (cursor != null && checkinTimeout != 0) {
			ArrayList<String> expiredIds = new ArrayList<String>();
			//Put the badges into a list for easy retrieval from the DB
			ArrayList<String> selectionClauses = new ArrayList<String>();
			ArrayList<String[]> selectionArgs = new ArrayList<String[]>();
			int dateIndex = cursor.getColumnIndex("creationDate");
			int rowIndex = cursor.getColumnIndex(BaseColumns._ID);
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				if (!cursor.isNull(dateIndex)) {
					long createdMillis = cursor.getLong(dateIndex);
					if (createdMillis < (System.currentTimeMillis() - checkinTimeout)) {
						expiredIds.add(cursor.getString(rowIndex));
					}
				}
			}
			if (expiredIds.size() > 0) {
				DbUtils.buildInClauses(expiredIds.toArray(new String[expiredIds.size()]),
						selectionClauses, selectionArgs);
				int pair = DbUtils.batchDelete(getActivity().getContentResolver(), IdBadgeProvider.badgeUri,
						BaseColumns._ID, selectionClauses, selectionArgs);
				rowsDeleted += pair;
				// After a delete the restart below is skipped; when nothing was deleted, or
				// cleanup did not run, loader 0 is restarted here.
				keepRunning = rowsDeleted == 0;
			}
		}

		//Reload the badges when nothing was deleted
		if (keepRunning) {
			getLoaderManager().restartLoader(0, null, this);
		}

		//Fire off the audit task
		AuditBadgesTask auditTask = new AuditBadgesTask(getActivity().getApplicationContext());
		// API level 11 matches the thread pool executor check in validateBadge.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			auditTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
		} else {
			auditTask.execute();
		}
		return rowsDeleted;
	}

	/**
	 * Appends a placeholder list and returns the ids as matching arguments. Example: ids [a, b, c]
	 * appends " IN (?,?,?)" and returns {a, b, c}; an empty list appends " IN ()" and returns an
	 * empty array.
	 */
	private static String[] buildInClause(ArrayList<String> ids, StringBuilder baseQuery) {
		baseQuery.append(" IN (");
		for (int i=0; i < ids.size(); i++) {
			baseQuery.append("?");
			if (i < ids.size() - 1) {
				baseQuery.append(",");
			}
		}
		baseQuery.append(")");
		return ids.toArray(new String[ids.size()]);
	}

	/**
	 * Inserts a new badge for the current provider and returns its row id as text, parsed from the
	 * inserted URI; an SQLiteException leaves the result null.
	 */
	private String createBadge(String badgeNumber) {
		IdBadge badge = new IdBadge(badgeNumber, null, checkInProvider, null);
		String rowId = null;
		try {
			ContentValues values = badge.toContentValues(getActivity());
			rowId = String.valueOf(ContentUris.parseId(getActivity().getContentResolver().insert(IdBadgeProvider.badgeUri, values)));
		} catch (SQLiteException e) {
			//Insert failed, the row id stays null
		}
		return rowId;
	}

	/**
	 * Makes sure the badge has a check-in row for the current key1. An existing row is only
	 * rewritten with the same badgeId, so its lastCheckin keeps the time of the first check-in; a
	 * new row gets the current time and key1.
	 */
	private void recordBadgeCheckin(String rowId) {
		String selection = "badgeId=? AND key1=?";
		String[] selectionArgs = new String[] { rowId, picMetaData.getKey1() };
		ContentValues checkinValues = new ContentValues();
		checkinValues.put("badgeId", rowId);

		String[] projection = { BaseColumns._ID };
		Cursor cursor = getActivity().getContentResolver().query(IdBadgeProvider.checkinUri, projection, selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				getActivity().getContentResolver().update(IdBadgeProvider.checkinUri, checkinValues, selection, selectionArgs);
			} else {
				checkinValues.put("lastCheckin", System.currentTimeMillis());
				checkinValues.put("key1", picMetaData.getKey1());
				getActivity().getContentResolver().insert(IdBadgeProvider.checkinUri, checkinValues);
			}
			cursor.close();
		}
	}

	/**
	 * Runs recordBadgeCheckin for every row in the badge cursor, from the first row on.
	 */
	private void recordAllBadgeCheckins(Cursor badgeCursor) {
		if (badgeCursor != null) {
			int rowIndex = badgeCursor.getColumnIndex(BaseColumns._ID);
			badgeCursor.moveToPosition(-1);
			while (badgeCursor.moveToNext()) {
				String badgeId = badgeCursor.getString(rowIndex);
				recordBadgeCheckin(badgeId);
			}
		}
	}

	/**
	 * Adds the badge id of every check-in row that has a photo to photosTaken and removes it from
	 * photosRequired, then refreshes the adapter; the adapter refresh runs even when the cursor is
	 * null. The return value is always 0.
	 */
	private int processPhotoCursor(Cursor cursor) {
		if (cursor != null) {
			int badgeIdColIndex = cursor.getColumnIndex(BaseColumns._ID);
			int photoColIndex = cursor.getColumnIndex("photo");
			int rowIdIndex = cursor.getColumnIndex("badgeId");
			if (badgeIdColIndex >= 0) {
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					if (!cursor.isNull(photoColIndex)) {
						photosTaken.add(cursor.getString(rowIdIndex));
						photosRequired.remove(cursor.getString(rowIdIndex));
					}
				}
			}
		}
		badgeAdapter.notifyDataSetChanged();
		return 0;
	}

	//Handles button presses from the check-in dialogs
	private class CheckinDialogListener extends EmptyDialogResponseListener {
		@Override
		public void onNegativeClicked(int action) {

		}

		@Override
		public void onTextConfirmed(int action, String text) {
			// Typed badge numbers go through the duplicate check, unlike the profile number.
			if (!TextUtils.isEmpty(text)) {
				processBadgeInput(text, false);
			}
		}

		@Override
		public void onClearClicked(int action) {
			// On the input dialog (2), this button starts a QR scan; on the duplicate message (3),
			// it reopens the input dialog.
			switch (action) {
				case 2:
					scanQrCode();
					break;
				case 3:
					dialogHelper.showDialog(2);
					break;
			}
		}

		@Override
		public void onItemDismissed(int action) {
			switch(action) {
				case 1:
					// Confirming dialog 1 reruns the check-in with force, which skips the invalid
					// and pending badge checks.
					tryCheckIn(true, false, false);
					break;
				case 4: //Launch location services settings
					Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(settingsIntent);
					break;
				case 5: //Mock location dialog
					openDeveloperSettings();
					break;
			}
		}
	}

	private void scanQrCode() {
		// Scans QR codes only, in any orientation; the result comes back through onActivityResult
		// under the integrator's request code.
		IntentIntegrator scanner = IntentIntegrator.forSupportFragment(this);
		scanner.setOrientationLocked(false);
		scanner.setDesiredBarcodeFormats("QR_CODE");
		scanner.initiateScan();
	}

	private void setupDialogs() {
		// The input dialog's OK text is set to "Scan"; input and scan answers both arrive through
		// dialogCallbacks.
		AlertDialogFragment badgeIdDialog = TextInputDialogFragment.newInstance(2, "Enter Badge Number", "Save", "Cancel", dialogCallbacks);
		badgeIdDialog.setNeutralEnabled(true);
		badgeIdDialog.setOkText("Scan");
		dialogHelper.registerDialog(badgeIdDialog);
		// Kept in a field because tryCheckIn changes its MESSAGE argument before it is shown.
		missingPhotoDialog = AlertDialogFragment.newConfirmDialog(1,
				getResources().getString(StringIds.unverifiedBadges),
				getResources().getString(StringIds.checkinConfirmMessage),
				getResources().getString(StringIds.continueCheckin),
				getResources().getString(StringIds.cancelCheckin), dialogCallbacks);
		dialogHelper.registerDialog(missingPhotoDialog);
		dialogHelper.registerDialog(AlertDialogFragment.newMessageDialog(3,
				getResources().getString(StringIds.duplicateBadgeMessage),
				getResources().getString(StringIds.duplicateBadgeTitle), dialogCallbacks));
		// Dialogs 4 and 5 are kept in fields so tryCheckIn can show them directly through the
		// child fragment manager.
		locationServicesDialog = AlertDialogFragment.newConfirmDialog(4,
				"Location services must be enabled to use Sitelog.",
				null, "Configure Location Services",
				"Cancel", dialogCallbacks);
		mockLocationDialog = AlertDialogFragment.newConfirmDialog(5,
		"You must configure your device to disable mock locations.",
		null, "Configure Mock Locations",
		"Cancel", dialogCallbacks);
	}

	/**
	 * Looks up the service named by the work order's check_in_service option within this work
	 * order, keeping the first match. A name with no match shows a toast and leaves checkinService
	 * null, so check-in runs without a survey. A found service relabels the check-in button.
	 */
	private void loadCheckinService() {
		String checkInName = workOrder.getString2(OptionKey.check_in_service.name(), null);
		if (!TextUtils.isEmpty(checkInName)) {
			String[] projection = null;
			String selection = "serviceName=? AND workOrderId=?";
			String[] selectionArgs = new String[] { checkInName, workOrder.workOrderId };
			Cursor serviceCursor = getActivity().getContentResolver().query(ServiceProvider.contentUri,
					projection, selection, selectionArgs, null);
			if (serviceCursor != null) {
				if (serviceCursor.moveToFirst()) {
					checkinService = ServiceProvider.fromCursor(serviceCursor);
				}
				serviceCursor.close();
			}

			if (checkinService == null) {
				Toast.makeText(getActivity(), "A Check-In " + getActivity().getResources().getString(StringIds.service) +
						" is required but is missing.", Toast.LENGTH_LONG).show();
			} else {
				String buttonText = getActivity().getResources().getString(StringIds.checkinSurveyButton);
				checkinButton.setText(buttonText);
			}
		}
	}

	/**
	 * Builds the check-in record from the visible badges and, when all checks pass, queues it for upload
	 * and finishes the activity.
	 * @param force skips the warnings about invalid and not yet validated badges
	 * @param calledFromService only runs the checks; returns true when a record could be saved
	 * @param displayDialogs shows the dialogs directly instead of through the dialog helper
	 */
	private boolean tryCheckIn(boolean force, boolean calledFromService, boolean displayDialogs) {
		// Starts false and turns true only in a dry run that reaches the save step with at least
		// one record.
		boolean checkinSuccess = false;
		HashSet<Integer> hiddenPositions = badgeAdapter.getHiddenPositions();
		JSONArray recordCheckins = new JSONArray();
		// Cleared so the adapter's highlights show only what this call finds.
		photosRequired.clear();
		boolean hasMissingBadges = false;
		boolean hasPendingBadges = false;
		// Hidden (swiped) positions are skipped, so those badges are never sent.
		for (int i=0; i < badges.size(); i++) {
			if (!hiddenPositions.contains(i)) {
				IdBadge currBadge = badges.get(i);
				//Grab all checkin photos associated with the badge
				Cursor photoCursor = getActivity().getContentResolver().query(IdBadgeProvider.checkinUri,
						new String[] { "photoUuid" }, "badgeId=? AND key1=?",
						new String[] { currBadge.getRowId(), picMetaData.getKey1() }, null);
				int photoUuidIndex = photoCursor.getColumnIndex("photoUuid");
				//Loop over the check-in rows of this badge
				while (photoCursor.moveToNext()) {
					IdBadge.ValidationState state = currBadge.getValidationState();
					// The checks run in order for each check-in row: a missing photo when photos
					// are required, then an invalid badge, then a badge not yet validated (NONE or
					// OFFLINE), else the row is added as a record. With force or a dry run, the
					// two validation checks are passed over, so such badges are recorded with
					// their state.
					if (TextUtils.isEmpty(photoCursor.getString(photoUuidIndex)) && photoRequired) {
						photosRequired.add(currBadge.getRowId());
					} else if (state.equals(IdBadge.ValidationState.INVALID) && !force && !calledFromService) {
						hasMissingBadges = true;
					} else if ((state.equals(IdBadge.ValidationState.NONE) || state.equals(IdBadge.ValidationState.OFFLINE)) && !force && !calledFromService) {
						//We can assume it hasn't been validated yet
						hasPendingBadges = true;
					} else {
						//Add the badge and photoUuid to the JSON object
						JSONObject badge = new JSONObject();
						try {
							badge.put("idNumber", currBadge.getIdNumber());
							badge.put("checkInProvider", currBadge.getCheckInProvider());
							// The state name is sent in lower case, for example "valid" or
							// "offline".
							badge.put("status", currBadge.getValidationState().name().toLowerCase(Locale.ENGLISH));
							if (!TextUtils.isEmpty(currBadge.getParameters())) {
								try {
									badge.put("parameters", new JSONObject(currBadge.getParameters()));
								} catch (JSONException e) {
									// Parameters that are not valid JSON are sent as an explicit
									// null instead of failing the record.
									badge.put("parameters", (Object)null);
								}
							}
							if (photoUuidIndex >= 0) {
								badge.put("photoUuid", photoCursor.getString(photoUuidIndex));
							}
						} catch (JSONException e) {
							photoCursor.close();
							// A JSON failure returns without any dialog and without deleting
							// swiped badges.
							return checkinSuccess;
						}
						recordCheckins.put(badge);
					}
				}
				photoCursor.close();
			}
		}

		// The checks run in a fixed order and the first one that fails ends the call with false:
		// an enabled location provider, the mock location setting, required photos, invalid
		// badges, then unvalidated badges. The display flag picks a direct show over the dialog
		// helper.
		if (CertifiedLocationManager.getInstance(getActivity().getApplicationContext()).hasEnabledProvider() == false) {
			if (displayDialogs) {
				locationServicesDialog.show(getChildFragmentManager(), "CheckinFragment");
			} else {
				dialogHelper.showDialog(4);
			}
			return false;
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 && android.provider.Settings.Secure.getString(getActivity()
				.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).startsWith("1")) {
			if (displayDialogs) {
				mockLocationDialog.show(getChildFragmentManager(), "CheckinFragment");
			} else {
				dialogHelper.showDialog(5);
			}
			return false;
		} else if (photosRequired.size() > 0) {
			Toast.makeText(getActivity(), "Please add photos to the highlighted badges.", Toast.LENGTH_SHORT).show();
			badgeAdapter.notifyDataSetChanged();
			return false;
		} else if (hasMissingBadges && !force) {
			missingPhotoDialog.getArguments().putString("MESSAGE", getResources().getString(StringIds.invalidBadges));
			if (displayDialogs) {
				missingPhotoDialog.show(getChildFragmentManager(), "CheckinFragment");
			} else {
				dialogHelper.showDialog(1);
			}
			return false;
		} else if (hasPendingBadges && !force) {
			missingPhotoDialog.getArguments().putString("MESSAGE", getResources().getString(StringIds.unverifiedBadges));
			if (displayDialogs) {
				missingPhotoDialog.show(getChildFragmentManager(), "CheckinFragment");
			} else {
				dialogHelper.showDialog(1);
			}
			return false;
		} else {
			CertifiedLocationManager manager = CertifiedLocationManager.getInstance(getActivity());
			//Don't check in if there's no data
			if (recordCheckins.length() > 0) {
				if (!calledFromService) {
					// The record takes its location from the current fix and the target location.
					UploadVO uv = picMetaData.updateLocation(manager.getCurrentLocation(), targetLocation);

					uv.setUUID(uploadUuid);
					uv.csrCertifiedTime = TimeUtil.isAutoTimeEnabled(getActivity());
					uv.evidenceType = "_checkin";
					uv.fileType = "checkin";
					uv.uploadStatus = "PENDING_GROUP_COMPLETE";

					uv.surveyAnswerJson = recordCheckins.toString();
					// The signature is the SHA-256 hex of the exact JSON string stored in the
					// record.
					uv.securitySignature = CryptoUtils.sha256Hex(uv.surveyAnswerJson.getBytes());
					UserInfo user = UserInfo.getInstance(getActivity()
							.getApplicationContext());
					uv.createdBy = user.entity;
					uv.createdBySubUser = user.email;

					uv.genKey0(uv.lanralorApiKey);
					ContentValues cv = UploadVO.uploadToContentValues(uv);
					getActivity().getContentResolver().insert(UploadsProvider.contentUri, cv);
					// Links this key1's check-in photo uploads to the record's uuid, then a fresh
					// uuid is taken so the next check-in gets its own parent.
					updateUploadsParent(uploadUuid);
					uploadUuid = UUID.randomUUID().toString();
					UploadScheduler.getInstance(getActivity()
							.getApplicationContext()).schedule();
					// Clearing photo references before finish means a later check-in with the same
					// key1 needs new photos.
					clearPhotoReferences();
					getActivity().finish();
				} else {
					checkinSuccess = true;
				}
			} else {
				Toast.makeText(getActivity(), "Please scan at least one badge first.", Toast.LENGTH_SHORT).show();
			}
		}

		//Delete the badges that were swiped away
		clearPendingBadges();
		return checkinSuccess;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cloader = null;
		switch (id) {
			case 0 :
				String selection = "owningUser=? AND checkInProvider=?";
				String[] selectionArgs = { UserInfo.getInstance(getActivity()).email, checkInProvider  };
				StringBuilder sb = new StringBuilder(selection);

				String[] excludedIds = null;
				if (excludedBadgeIds.size() > 0) {
					// The id column is qualified with the table name "badges" in the NOT IN
					// clause.
					sb.append(" AND " + "badges." + BaseColumns._ID + " NOT ");
					excludedIds = buildInClause(excludedBadgeIds, sb);
					selectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs,
							excludedIds);
				}
				cloader = new CursorLoader(getActivity(),
						IdBadgeProvider.badgeUri, null, sb.toString(), selectionArgs, "_id ASC");
				break;
			case 1 :
				String[] photoProjection = new String[] { BaseColumns._ID,
						"photo", "lastCheckin", "badgeId" };
				String photoSelection = "key1=?";
				String[] photoSelectionArgs = new String[] { picMetaData.getKey1() };
				cloader = new CursorLoader(getActivity(),
						IdBadgeProvider.checkinUri, photoProjection, photoSelection,
						photoSelectionArgs, null);
				break;
		}
		return cloader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
		// The same cursor is handed to the adapter, so its position is saved here and put back at
		// the end after the helpers below have moved it.
		final int initialPosition = cursor.getPosition();
		cursor.moveToPosition(-1);
		switch (loader.getId()) {
			case 0 :
				// True on the first delivery; a reload that finds a badge still in state NONE sets
				// hasValidationState, and once set it stays true for the rest of the loop.
				boolean badgesCreated = badges == null;
				if (badges == null) {
					badges = new ArrayList<IdBadge>();
				} else {
					badges.clear();
				}
				//Set when a reload finds badges that were never validated
				boolean hasValidationState = false;

				while (cursor.moveToNext()) {
					ContentValues values = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cursor, values);
					IdBadge newBadge = IdBadge.fromContentValues(values, getActivity());
					if (hasValidationState || (!badgesCreated && newBadge.getValidationState() == IdBadge.ValidationState.NONE)) {
						hasValidationState = true;
					}
					badges.add(newBadge);
				}

				// Swapped in after badges is rebuilt so list index and adapter position describe
				// the same rows.
				badgeAdapter.swapCursor(cursor);
				badgesLoaded = true;
				if (optionsMenu != null) {
					optionsMenu.setGroupEnabled(0, true);
				}
				//Load the check-in rows
				getLoaderManager().restartLoader(1, null, this);

				// This block runs before needsInitialLoad is checked, so on the first load it is
				// skipped and runs on the next badge load.
				if (pendingPhotoRefresh) {
					//Update any checked-in badges set in the profile
					checkInFromProfile(cursor);
					//Validates all badges that are offline or not yet validated
					validateOfflineBadges(cursor);
					recordAllBadgeCheckins(cursor);
					pendingPhotoRefresh = false;
				}

				if (needsInitialLoad) {
					// Cleanup restarts loader 0 when it deletes nothing, and that next delivery
					// runs the pending block above.
					cleanupStaleBadges(cursor);
					needsInitialLoad = false;
					//The next badge load records the check-ins and validates the badges
					pendingPhotoRefresh = true;
				} else if (hasValidationState) {
					// Validation here runs only on reloads that turned up unvalidated badges.
					validateOfflineBadges(cursor);
				}
				break;
			case 1 :
				processPhotoCursor(cursor);
				break;
		}
		cursor.moveToPosition(initialPosition);
	}	

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == 0) {
			badges.clear();
			badgeAdapter.swapCursor(null);
		}
	}

	/**
	 * Starts validation for every badge whose state column is OFFLINE or NONE; a null or unknown
	 * state counts as NONE.
	 */
	private void validateOfflineBadges(Cursor cursor) {
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			int validationColumnIndex = cursor.getColumnIndex("validationState");
			IdBadge.ValidationState state = IdBadge.ValidationState.NONE;
			if (!cursor.isNull(validationColumnIndex)) {
				try {
					state = IdBadge.ValidationState.valueOf(cursor.getString(validationColumnIndex));
				} catch (IllegalArgumentException e) {
					state = IdBadge.ValidationState.NONE;
				}
			}
			if (state.equals(IdBadge.ValidationState.OFFLINE) || state.equals(IdBadge.ValidationState.NONE)) {
				ContentValues cv = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, cv);
				IdBadge badge = IdBadge.fromContentValues(cv, getActivity());
				validateBadge(badge.getRowId(), badge);
			}
		}
	}

	/**
	 * Opens the details screen for the badge at this list position, passing the badge, the current
	 * key1 and the original business data.
	 */
	protected void openBadgeDetails(int position) {
		IdBadge badge = badges.get(position);
		Intent i = new Intent(getActivity().getApplicationContext(),
				BadgeDetailsActivity.class);
		i.putExtra("EXTRA_ID_BADGE",
				badge);
		i.putExtra("EXTRA_KEY1", picMetaData.getKey1());
		i.putExtra("BUSINESS_DATA", getActivity().getIntent()
				.getBundleExtra("BUSINESS_DATA"));
		startActivity(i);
	}

	/**
	 * Below API 30 the camera also needs the external storage write permission. When permissions
	 * are missing, the request uses code 2 with the camera rationale on API 29 and later, and code
	 * 1 with the camera and storage rationale on earlier versions. A granted request does not open
	 * the camera from here.
	 */
	private void requestCameraPermission(final IdBadge targetBadge) {
		String[] perms = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			perms = new String[] {Manifest.permission.CAMERA,
					Manifest.permission.WRITE_EXTERNAL_STORAGE };
		} else {
			perms = new String[] { Manifest.permission.CAMERA };
		}

		if (EasyPermissions.hasPermissions(getActivity(), perms)) {
			startCamera(targetBadge);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				EasyPermissions.requestPermissions(this, getString(StringIds.cameraPermissionRationale),
						2, perms);
			} else {
				EasyPermissions.requestPermissions(this, getString(StringIds.cameraStoragePermissionRationale),
						1, perms);
			}
		}
	}

	/**
	 * Opens the camera only for a badge that already has a check-in row for this key1, passing
	 * that row id, the badge id and any earlier photo uuid. The camera launcher's callback uses
	 * the row id to store the photo and the earlier uuid to purge the replaced upload.
	 */
	private void startCamera(IdBadge targetBadge) {
		String photoUuid = null;
		String checkinId = null;

		//Check to see if an existing entry exists for this record; if so, grab the UUID
		String[] projection = new String[] { BaseColumns._ID, "photoUuid" };
		String selection = "badgeId=? AND key1=?";
		String[] selectionArgs = new String[] { targetBadge.getRowId(), picMetaData.getKey1() };
		Cursor photoCursor = getActivity().getContentResolver().query(IdBadgeProvider.checkinUri, projection, selection, selectionArgs, null);
		if (photoCursor != null) {
			if (photoCursor.moveToFirst()) {
				checkinId = photoCursor.getString(photoCursor.getColumnIndex(BaseColumns._ID));
				photoUuid = photoCursor.getString(photoCursor.getColumnIndex("photoUuid"));
			}
			photoCursor.close();
		}

		if (checkinId != null) {
			FragmentActivity act = getActivity();
			Intent i;
			// The "legacyCamera" preference picks the older camera activity.
			if (PreferenceManager.getDefaultSharedPreferences(act).getBoolean("legacyCamera", false)) {
				i = new Intent(act, LegacyCameraActivity.class);
			} else {
				i = new Intent(act, CameraActivity.class);
			}

			Bundle bundle = getActivity().getIntent().getBundleExtra("BUSINESS_DATA");
			bundle.putString("LANRALOR_OEM_CODE", oemCode);
			bundle.putString("LANRALOR_API_KEY", lanralorApiKey);
			bundle.putString("LANRALOR_UPLOAD_URL", uploadUrl);
			bundle.putString("CREATED_BY", UserInfo.getInstance(getActivity()).entity);
			bundle.putString("CREATED_BY_SUBUSER", UserInfo.getInstance(getActivity()).email);
			bundle.putString("EVIDENCE_TYPE", "_checkin");
			bundle.putString("UPLOAD_STATUS", "PENDING_SURVEY_COMPLETE");
			// Photos carry the current uploadUuid as parent, the same id the check-in record later
			// uses.
			bundle.putString("PARENT_ID", uploadUuid);
			Bundle cameraFlags = new Bundle();
			cameraFlags.putBoolean("SHOW_SERVICES", false);
			cameraFlags.putBoolean("SHOW_EVIDENCE_TYPES", false);
			cameraFlags.putBoolean("CAMERA_BASIC", true);

			i.putExtra("CAMERA_FLAGS", cameraFlags);
			i.putExtra("BUSINESS_DATA", bundle);
			i.putExtra("EXTRA_RECORD_ID", checkinId);
			i.putExtra("BADGE_ID", targetBadge.getRowId());
			i.putExtra("EXTRA_ORG_PHOTO_UUID", photoUuid);
			try {
				cameraLauncher.launch(i);
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Failed to start the camera.", Toast.LENGTH_SHORT).show();
				DbLogger.logError("CheckinFragment", "Error starting camera: " + e.getMessage());
			}
		}
	}

	/**
	 * Copies the photo in 1024-byte chunks into the app-private "checkins" directory under the
	 * same file name and returns a File with that name; on a read or write failure it returns
	 * null. The caller uses only the returned file's name.
	 */
	private File copyPhotoToCheckinDir(File sourceFile) {
		FileInputStream is = null;
		FileOutputStream os = null;
		File destFile = null;

		try {
			File dir = getActivity().getDir("checkins", Context.MODE_PRIVATE);
			is = new FileInputStream(sourceFile);

			os = new FileOutputStream(dir.getAbsolutePath() +
					File.separator + sourceFile.getName());
			byte[] buff = new byte[1024];
			int lengthRead = is.read(buff, 0, 1024);

			while (lengthRead > -1) {
				os.write(buff, 0, lengthRead);
				lengthRead = is.read(buff, 0, 1024);
			}
			// The returned File comes from getFileStreamPath, built from the source file name.
			destFile = getActivity().getFileStreamPath(sourceFile.getName());
		} catch (FileNotFoundException e) {
			//Swallow, return null
		} catch (IOException e) {

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					//Swallow close
				}
			}

			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					//Swallow close
				}
			}
		}
		return destFile;
	}

	private void showRemoveSnackbar(View view) {
		// The swiped row is only hidden; its badge is deleted later by clearPendingBadges unless
		// undo brings it back.
		final int position = badgeList.getChildAdapterPosition(view);
		badgeAdapter.hidePosition(position);
		final IdBadge badge = new IdBadge(badges.get(position));
		final String removedText = getString(StringIds.itemRemoved);
		final String snackbarText = String.format(removedText, "badge", badge.getIdNumber());
		Snackbar snackbar = Snackbar.make(coordinatorLayout, snackbarText, Snackbar.LENGTH_LONG)
				.setAction(StringIds.undo, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						//Do nothing
					}
				}).setCallback(new Snackbar.Callback() {
					@Override
					public void onDismissed(Snackbar snackbar, final int event) {
						// Event 1 is Snackbar's dismissal by the action button, so tapping undo
						// unhides the row; any other dismissal leaves it hidden for deletion.
						if (event == 1) {
							badgeAdapter.unhidePosition(position);
						}
						snackbar.setCallback(null);
					}
				});
		snackbar.show();
	}

	private void openDeveloperSettings() {
		// Tries the standard developer settings action first, then the settings app's own action
		// name, and finally falls back to a toast with instructions.
		try {
			Intent in = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
			startActivity(in);
		} catch (ActivityNotFoundException e) {//no Developer options on a device probably
			try {
				Intent in = new Intent(
						"com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
				startActivity(in);
			} catch (ActivityNotFoundException ee) {
				Toast.makeText(
						getActivity().getApplicationContext(),
						"Please exit the application and navigate to Settings->Developer Options.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Launches the survey only when the service has a survey template and the registry returns an
	 * intent for it; a missing activity is logged and the check-in stays unsaved.
	 */
	private void launchSurvey(Service service) {
		if (!TextUtils.isEmpty(service.surveyTemplateId)) {
			Intent surveyIntent =
					EvidenceHandlerRegistry.getInstance().createSurveyIntent(getActivity().getApplicationContext(),
							workOrder, service);

			if (surveyIntent != null) {
				try {
					surveyLauncher.launch(surveyIntent);
				} catch (ActivityNotFoundException e) {
					DbLogger.logError("CheckinFragment", "Cannot launch Survey Activity.");
				}
			}
		}
	}

	private void updateUploadsParent(String parentUuid) {
		// Points every check-in picture upload for this key1 at the given parent uuid, including
		// photos taken under an earlier parent id.
		String selection = "key1=? AND fileType=? AND evidenceType=?";
		String[] selectionArgs = new String[] { picMetaData.getKey1(), "picture",
				"_checkin" };
		ContentValues cv = new ContentValues();
		cv.put("parentId", parentUuid);
		getActivity().getContentResolver().update(UploadsProvider.contentUri, cv, selection, selectionArgs);
	}

	private void clearPhotoReferences() {
		ContentValues cv = new ContentValues();
		cv.putNull("photo");
		cv.putNull("photoUuid");

		// Example: photosTaken [7, 9] and key1 K give "badgeId IN (?,?) AND key1=?" with arguments
		// {"7", "9", "K"}; the IN arguments come first to match the clause order.
		StringBuilder sb = new StringBuilder("badgeId");
		String[] selectionArgs = DatabaseUtilsCompat.appendSelectionArgs(buildInClause(photosTaken, sb),
				new String[] { picMetaData.getKey1() });
		sb.append(" AND " + "key1=?");
		getActivity().getContentResolver().update(IdBadgeProvider.checkinUri, cv, sb.toString(), selectionArgs);
	}
}
