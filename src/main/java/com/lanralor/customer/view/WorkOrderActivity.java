/*
 * Shows the signed-in user's work orders from a content provider through one cursor loader, and
 * groups the rows into status categories whose expanded state is kept across recreation in the
 * instance Bundle and across launches as JSON in shared preferences. A refresh or a load by number
 * starts a background fetch task. That task reports progress through onRangeUpdate and finishes in
 * onWorkOrder, which restarts the list query, syncs survey templates, geocodes newly loaded orders
 * and may open a tapped order. Orders can also arrive from a barcode scan result or from a view
 * intent whose path is /load or /create, and /create inserts them locally. On resume the activity
 * checks the session, upgrade markers and upload counts, and picks at most one of the
 * failed-upload, purge or trash dialogs. Connectivity broadcasts and ping results keep an online
 * flag that gates every network action.
 */
package com.lanralor.customer.view;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.IntentCompat;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.SurveyProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.EvidenceHandlerRegistry;
import com.lanralor.mobile.LoginActivity;
import com.lanralor.mobile.helper.WorkOrderActions;
import com.lanralor.mobile.db.DbUtils;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.fragment.AlertDialogFragment;
import com.lanralor.mobile.fragment.EmptyDialogResponseListener;
import com.lanralor.mobile.fragment.ProgressDialogFragment;
import com.lanralor.mobile.fragment.TextInputDialogFragment;
import com.lanralor.mobile.fragment.UploadListFragment;
import com.lanralor.mobile.geocoding.CompletionListener;
import com.lanralor.mobile.geocoding.PropertyGeocodeTask;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.model.LanralorConfig.ConfigKey;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.DrawableIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.StringIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.service.PurgeUploadsTask;
import com.lanralor.mobile.service.TaskStarter;
import com.lanralor.mobile.service.UploadScheduler;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.DialogHelper;
import com.lanralor.mobile.util.EvidenceTypeMapper;
import com.lanralor.mobile.view.ListDividerDecoration;
import com.lanralor.mobile.view.UploadListActivity;
import com.lanralor.mobile.view.WorkOrderAdapter;
import com.lanralor.mobile.view.WorkOrderDetailsActivity;
import com.lanralor.mobile.view.WorkOrderEditorActivity;
import com.lanralor.mobile.view.WorkOrderSummary;
import app.workorders.sync.GetWorkOrdersTask;
import app.workorders.sync.PingListener;
import app.workorders.sync.SurveyTemplateSyncTask;
import app.workorders.sync.TextCallback;
import app.workorders.sync.WorkOrderListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One instance acts as loader callback, fetch listener, survey text callback, ping listener and
 * geocode completion listener, so the background tasks report straight back into this activity's
 * fields and dialogs.
 */
public class WorkOrderActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		WorkOrderListener, TextCallback, PingListener, CompletionListener {

	private static final String LOG_TAG = "LanralorWorkOrderPicker";

	/**
	 * The same id is used by initLoader, restartLoader, destroyLoader and getLoader, so at most
	 * one work order query is attached to the list.
	 */
	private static final int LOADER_ID_REFRESH = 1;

	/**
	 * These ids are the keys the dialog helper registers and shows, and the cases switched on in
	 * showAppDialog and DialogListener; each must stay distinct.
	 */
	private static final int DIALOG_IDS_WORKORDER_REFRESH = 1;
	private static final int DIALOG_IDS_PURGE_UPLOADS_EXPIRING = 2;
	private static final int DIALOG_IDS_DELETE_WORKORDERS = 4;
	private static final int DIALOG_IDS_SURVEY_TEMPLATES = 7;
	private static final int DIALOG_IDS_UPGRADE_REQUIRED = 10;
	private static final int DIALOG_IDS_DEPRECATED_VERSION = 11;
	private static final int DIALOG_IDS_UPLOADS_FAILED = 17;
	private static final int DIALOG_IDS_SURVEY_FAILED = 18;
	private static final int DIALOG_IDS_LOAD_WORK_ORDER = 19;
	private static final int DIALOG_IDS_GARBAGE_FILES = 20;

	/**
	 * Values of the FILTER_TYPE intent extra; any other value, including the default 0, gives the
	 * full list with search and hide-completed applied.
	 */
	private static final int FILTER_RECENT = 1;
	private static final int FILTER_DUE_SOON = 2;

	/**
	 * An empty reference (get() returns null) means no tracked refresh is running; applySearch,
	 * the hide-completed toggle and onResume read it to decide whether to restart the loader or
	 * show the progress dialog.
	 */
	private WeakReference<GetWorkOrdersTask> loadTask;

	/**
	 * Keys for the saved instance Bundle; WORKORDERS_DEFUALT_CATS is instead a shared preferences
	 * key that holds the category list as a JSON array.
	 */
	private static final String SEARCH_TEXT = "SEARCH_TEXT";
	private static final String SEARCH_EXPANDED = "SEARCH_EXPANDED";
	private static final String CATEGORY_STATE = "CATEGORY_STATE";
	private static final String CATEGORY_DEFAULTS = "CATEGORY_DEFAULTS";
	private static final String WORKORDERS_DEFUALT_CATS = "WORKORDERS_DEFUALT_CATS";

	/**
	 * Both are set by checkUploadStatus; totalUploads decides whether the Uploads menu group is
	 * visible and failedUploads is shown in the retry dialog text.
	 */
	private int totalUploads;
	private int failedUploads;
	private String trashPath;
	private boolean searchExpanded;
	/**
	 * canLoad comes from configuration; hasDeletable is set from the last query's row count and
	 * decides whether the Delete All group is shown.
	 */
	private boolean canLoad;
	private boolean hasDeletable;
	private boolean hideCompleted;

	private SwipeRefreshLayout swipeRefresh;
	private TextView statusText;
	private TaskStarter connectivityMonitor;
	/**
	 * Boxed, but initPreferences always assigns it before onCreate unboxes it for the add button's
	 * visibility.
	 */
	private Boolean canCreate;

	/**
	 * Holds a SQL fragment ending in " AND " that onCreateLoader puts in front of the owner
	 * condition, or null when there is no search.
	 */
	private String searchFilter;
	private String searchText;
	private EditText searchField;

	private DialogListener dialogListener;
	private DialogHelper dialogManager;

	private ContentResolver resolver;
	private ConnectivityReceiver connectivityReceiver;

	private LocalBroadcastManager localBroadcastManager;

	private int savedOrientation;

	private int filterType;
	/**
	 * maxKeepUploads of -1 turns off purging, minUploadLifetime of -1 turns off the purge warning,
	 * and purgeWarningExpires is an epoch-millisecond time after which the warning may show, with
	 * -1 meaning never.
	 */
	private int maxKeepUploads;
	private long minUploadLifetime;
	private long purgeWarningExpires;

	private UserInfo userInfo;
	private WorkOrderActions surveyLauncher;
	private SharedPreferences prefs;

	private ActivityResultLauncher<Intent> editorLauncher;

	private ActivityResultLauncher<Intent> loginLauncher;
	/**
	 * The ids of the last load request; onWorkOrder reads them back to look up the loaded orders
	 * for geocoding.
	 */
	private List<String> workOrderIds;
	/**
	 * When true, tapping an order fetches it from the server first, and onWorkOrder opens it once
	 * the fetch ends.
	 */
	private boolean refreshOnSelect;
	// set when a work order is tapped, cleared again in onResume
	private boolean selectPending;

	/**
	 * Defaults only; applyLabels replaces them from preferences, and the dialog and toast texts
	 * are built from them.
	 */
	private String workOrderLabel;
	private String serviceLabel;
	private String surveyLabel;
	/**
	 * Starts true and is changed only by ping results and connectivity broadcasts.
	 */
	private boolean online;
	private Menu optionsMenu;

	private WorkOrderAdapter adapter;
	/**
	 * The last known category layout, taken from the adapter when groups change, from the saved
	 * Bundle, or from the JSON in preferences; buildCategorySummaries copies expanded flags from
	 * it.
	 */
	private SparseArray<WorkOrderSummary> categoryDefaults;

	private final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> refreshWorkOrders();

	public WorkOrderActivity() {
		super();
		this.searchExpanded = false;
		this.totalUploads = 0;
		this.failedUploads = 0;
		this.canLoad = false;
		this.hasDeletable = false;
		this.hideCompleted = false;
		this.refreshOnSelect = false;
		this.selectPending = false;
		this.workOrderIds = new ArrayList<>();
		this.workOrderLabel = "Work Order";
		this.serviceLabel = "Service";
		this.surveyLabel = "Survey";

		this.online = true;
	}

	/**
	 * Called by the geocode task when it ends; only success is logged and a failure is ignored.
	 */
	@Override
	public void onComplete(Boolean result) {
		if (result) {
			DbLogger.logDebug(LOG_TAG, "Geocoded address successfully.");
		}
	}

	/**
	 * Progress from the fetch task; the dialog under DIALOG_IDS_WORKORDER_REFRESH is the
	 * ProgressDialogFragment that registerDialogs registers under that id, so the cast holds.
	 */
	@Override
	public void onRangeUpdate(Integer cur, Integer max) {
		ProgressDialogFragment pdf = (ProgressDialogFragment) dialogManager
				.getDialog(DIALOG_IDS_WORKORDER_REFRESH);
		pdf.setMaxProgress(max);
		pdf.setProgress(cur);
	}

	/**
	 * Drops the adapter's cursor so it stops reading a cursor the loader is about to close.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		this.adapter.swapCursor(null);
	}

	/**
	 * Any uploads row whose uploadStatus is "VERSION" is enough to show the upgrade-required
	 * dialog, whose text says photos and surveys will not upload until the upgrade.
	 */
	public void checkUpgrades() {
		ContentResolver cr = getContentResolver();
		DbLogger.logDebug(LOG_TAG, "Checking for required upgrades.");
		String[] args = new String[]{"VERSION"};
		Cursor c = cr.query(UploadsProvider.contentUri, null,
				"uploadStatus=?", args, "_id ASC");

		if (c != null) {
			if (c.getCount() > 0) {
				showAppDialog(DIALOG_IDS_UPGRADE_REQUIRED);
			}
			c.close();
		}
	}

	/**
	 * End of a fetch started by refreshWorkOrders or addWorkOrders. The steps run in order:
	 * validate the user, compare versions, reattach the list query, close the progress dialog,
	 * sync surveys, geocode, then open a tapped order if one is pending.
	 */
	@Override
	public void onWorkOrder(WorkOrder wo) {
		userInfo = UserInfo.getInstance(this);
		// Clearing the reference lets applySearch and the hide toggle restart the loader again,
		// and lets refreshWorkOrders start a new fetch.
		loadTask = new WeakReference<>(null);

		if (!userInfo.isValidated()) {
			Toast.makeText(this, "Invalid username or password.", Toast.LENGTH_LONG)
					.show();
			this.finish();
			return;
		}

		// If the version lookup fails the value stays 0, so any positive required minimum forces
		// the logout below.
		int currentVersion = 0;
		try {
			currentVersion = this.getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			DbLogger.logWarning(LOG_TAG,
					"Could not retrieve app version from PackageInfo.");
		}

		// A required minimum above the installed version logs out, opens a market search for this
		// package and finishes; a suggested minimum above it only shows a dialog and the activity
		// carries on.
		if (userInfo.requiredMinimumVersion > currentVersion) {
			UserInfo.logoutWithMessage(getApplicationContext(), "upgrade required");
			Toast.makeText(this, "Please install the newest version of Lanralor.",
					Toast.LENGTH_LONG).show();

			Uri uri = Uri.parse("market://search?q=pname:" + getPackageName());
			Intent i = new Intent(Intent.ACTION_VIEW).setData(uri);
			startActivity(i);
			finish();
			return;
		}

		if (userInfo.suggestedMinimumVersion > currentVersion) {
			showAppDialog(DIALOG_IDS_DEPRECATED_VERSION);
		}

		// refreshWorkOrders destroyed the loader before fetching, so this creates it again; if one
		// still exists, initLoader reuses it.
		getSupportLoaderManager().initLoader(LOADER_ID_REFRESH, null, this);

		dialogManager.dismissPrevDialog();
		swipeRefresh.setRefreshing(false);
		statusText.setVisibility(View.GONE);

		loadSurveys();

		// Each entry is "<short address>@<work order content uri>/<_id>", for example "12 Main
		// St@.../42", so the geocode task can write its result back to that row.
		if (workOrderIds != null && workOrderIds.size() > 0) {
			int c = workOrderIds.size();
			List<String> addresses = new ArrayList<>();
			for (int i = 0; i < c; i++) {
				String wo_id = workOrderIds.get(i);
				WorkOrder workOrder = WorkOrderProvider.findWorkOrderByNumber(wo_id, this);
				// a number the server did not know was not loaded
				if (workOrder == null) continue;
				addresses.add(workOrder.getShortAddress()
						+ "@"
						+ Uri.withAppendedPath(WorkOrderProvider.contentUri,
						Long.toString(workOrder._id)).toString());
			}

			PropertyGeocodeTask pgt = new PropertyGeocodeTask(
					getApplicationContext(), this);
			// The whole address list is passed as the one element of the task's varargs.
			pgt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][]{addresses.toArray(new String[0])});
		}

		// Only a tap made since the last onResume, with refresh-on-select on, opens the returned
		// order: an empty lastAction or "photos" opens details, "survey" opens the survey, and any
		// other value does nothing.
		if (refreshOnSelect && selectPending) {
			if (wo != null &&
					(TextUtils.isEmpty(wo.lastAction) || wo.lastAction.equals("photos"))) {
				openDetails(wo);
			} else if (wo != null && wo.lastAction.equals("survey")) {
				surveyLauncher.launchActivity(this, wo, null);
			}
		}

	}

	@Override
	public void onResult(String results) {
	}

	/**
	 * Request code 3 marks the tutorial as seen; the other code handled here is the barcode scan,
	 * with its payload parsed as below.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "onActivityResult requestCode: " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("tutorialSeen", true);
			editor.commit();
		} else if (requestCode == 49374 && resultCode == RESULT_OK && data != null) {
			// result of a barcode scan
			String contents = IntentIntegrator.parseActivityResult(requestCode, resultCode, data).getContents();
			// A payload containing "workOrderId" is read as key=value lines, for example
			// "workOrderId=A1\nservice=Roof\ncity=X" gives values {workOrderId=A1, city=X} and
			// service "Roof". Lines that do not split into exactly two parts, such as "a=" or
			// "a=b=c", are dropped. Any other payload is treated as a list of ids.
			if (contents.contains("workOrderId")) {
				ContentValues v = new ContentValues();
				String service = "Service";
				String[] lines = contents.split("\n");
				if (lines.length > 0) {
					for (String line : lines) {
						String[] keyval = line.trim().split("=");
						if (keyval.length == 2) {
							if ("service".equalsIgnoreCase(keyval[0])) {
								service = keyval[1];
							} else {
								v.put(keyval[0], keyval[1]);
							}
						}
					}
				}
				// workOrderId stays in the values as well; insertWorkOrder writes the same value
				// over it.
				insertWorkOrder(v.getAsString("workOrderId"), v, service);
			} else {
				addWorkOrders(parseIds(contents));
			}
		}
	}

	/**
	 * Each summary is turned into JSON through DbUtils; one that fails is skipped. An empty result
	 * is not written, so an earlier saved layout stays in place.
	 */
	private void persistCategories(SparseArray<WorkOrderSummary> cats) {
		if (cats != null) {
			JSONArray jcats = new JSONArray();
			for (int i = 0; i < cats.size(); i++) {
				WorkOrderSummary cat = cats.valueAt(i);
				try {
					jcats.put(DbUtils.objectToJson(cat));
				} catch (IllegalAccessException | JSONException ignored) {
				}
			}
			if (jcats.length() > 0) {
				prefs.edit().putString(WORKORDERS_DEFUALT_CATS, jcats.toString()).apply();
			}
		}
	}

	/**
	 * The enable_surveys preference defaults to true, so surveys sync unless it is set to false.
	 */
	public void loadSurveys() {
		if (!prefs.getBoolean(ConfigKey.enable_surveys.toString(), true)) {
			return;// surveys are not enabled
		}

		AsyncTask<String, Void, String> stt = new SurveyTemplateSyncTask(this, this,
				userInfo);

		String[] surveyTemplateIds = new String[0];
		String colname;

		// Asks the provider's "distinct" path for template ids in ascending order and skips null
		// ones; if the query returns no cursor, the sync task runs with an empty array.
		String[] projection = {colname = "surveyTemplateId"};
		Uri uri = Uri.withAppendedPath(SurveyProvider.contentUri, "distinct");

		Cursor c = getContentResolver()
				.query(uri, projection, null, null, colname + " ASC");

		if (c != null) {
			List<String> ids = new ArrayList<String>();

			while (c.moveToNext()) {
				if (c.isNull(0)) {
					continue;
				}

				ids.add(c.getString(0));
			}
			c.close();

			surveyTemplateIds = ids.toArray(new String[ids.size()]);
		}

		stt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, surveyTemplateIds);
	}

	/**
	 * Categories are built from the new cursor before the adapter takes it, so the adapter's old
	 * category list is still available to copy expanded flags from.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		SparseArray<WorkOrderSummary> categories = buildCategorySummaries(cursor);
		adapter.swapCursor(cursor);
		adapter.setWorkOrders(categories);
		// The Delete All group is shown or hidden only when loading is allowed; otherwise
		// hasDeletable keeps its previous value for onPrepareOptionsMenu.
		if (canLoad) {
			if (cursor.getCount() <= 0) {
				hasDeletable = false;
				if (optionsMenu != null) {
					optionsMenu.setGroupVisible(7, false);
				}
			} else {
				hasDeletable = true;
				if (optionsMenu != null) {
					optionsMenu.setGroupVisible(7, true);
				}
			}
		}
	}

	/**
	 * Builds one of three queries from filterType; the search and hide-completed clauses in the
	 * selection are used only by the full-list branch.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		StringBuilder selection = new StringBuilder(
				TextUtils.isEmpty(searchFilter) ? "" : searchFilter);
		// Adds an exclusion of the registry's required statuses, each escaped, for example "status
		// NOT IN('complete','approved') AND ".
		if (hideCompleted) {
			selection.append("status NOT IN(");
			String[] statuses = EvidenceHandlerRegistry.getInstance().getRequiredStatuses();
			for (int i = 0; i < statuses.length; i++) {
				selection.append(DatabaseUtils.sqlEscapeString(statuses[i]));
				if (i < statuses.length - 1) {
					selection.append(",");
				}

			}
			selection.append(") AND ");
		}
		// The projection computes three columns. status becomes the future-status text when
		// startDate (unix seconds, local time) falls after today. status_sort ranks rework 1, rush
		// 2, assigned 3, Ad Hoc 4, complete 5 and future 6, and any other status sorts by its own
		// text, which SQLite places after all the numbers. fieldStatus_sort ranks in process 0,
		// updated 1, unknown or null 2, rejected 3 and complete 4.
		String[] projection = new String[]{
				"_id",
				"workOrderNumber",
				"clientCode",
				" CASE WHEN "
						+ "DATE("
						+ "startDate"
						+ ",'unixepoch','localtime')"
						+ " > "
						+ "DATE('now') "
						+ "THEN "
						+ DatabaseUtils.sqlEscapeString(getString(StringIds.futureStatus))
						+
						" ELSE "
						+ "status"
						+ " END AS "
						+ "status",
				" CASE "
						+ " WHEN DATE("
						+ "startDate"
						+ ",'unixepoch','localtime')"
						+ " > "
						+ "DATE('now') THEN 6 "
						+ " WHEN "
						+ "status"
						+ " COLLATE NOCASE = "
						+ DatabaseUtils.sqlEscapeString("rework")
						+ " THEN 1 "
						+ " WHEN "
						+ "status"
						+ " COLLATE NOCASE = "
						+ DatabaseUtils.sqlEscapeString("rush")
						+ " THEN 2 "
						+ " WHEN "
						+ "status"
						+ " COLLATE NOCASE = "
						+ DatabaseUtils.sqlEscapeString("assigned")
						+ " THEN 3 "
						+ " WHEN "
						+ "status"
						+ " COLLATE NOCASE = "
						+ DatabaseUtils.sqlEscapeString("Ad Hoc")
						+ " THEN 4 "
						+ " WHEN "
						+ "status"
						+ " COLLATE NOCASE = "
						+ DatabaseUtils.sqlEscapeString("complete")
						+ " THEN 5 "
						+ " ELSE status "
						+ " END AS "
						+ "status_sort",
				"address1",
				"address2",
				"city",
				"state",
				"zip",
				"serviceSearch",
				"dueDate",
				"startDate",
				"unpublished",
				" CASE " +
						"fieldStatus" + " COLLATE NOCASE " +
						" WHEN " + DatabaseUtils.sqlEscapeString("in process")
						+ " THEN 0 "
						+
						" WHEN " + DatabaseUtils.sqlEscapeString("updated")
						+ " THEN 1 "
						+
						" WHEN " + DatabaseUtils.sqlEscapeString("rejected")
						+ " THEN 3 "
						+
						" WHEN " + DatabaseUtils.sqlEscapeString("complete")
						+ " THEN 4 "
						+ " ELSE 2" +
						" END AS fieldStatus_sort",
				"fieldStatus",
				"lastAction"};
		String where;
		String[] whereArgs;
		String orderBy;

		// The recently viewed list: COALESCE makes a null type count as '' so it is kept; workType
		// rows, Ad Hoc rows and never-viewed rows (lastViewDate "0") are left out; the newest view
		// comes first within each rank.
		if (filterType == FILTER_RECENT) {
			where = "owningUser" + " =? AND " +
					"COALESCE(type,'')" + "!=? AND " +
					"status" + "!=? AND " +
					"lastViewDate" + " !=?";
			whereArgs = new String[]{userInfo.email, "workType", "Ad Hoc", "0"};
			orderBy =
					"status_sort COLLATE NOCASE ASC,fieldStatus_sort ASC," + "lastViewDate" + " DESC";
		} else if (filterType == FILTER_DUE_SOON) {
			where = "owningUser" + " =? AND " +
					"COALESCE(type,'')" + "!=? AND " +
					"status" + " NOT IN(?,?) AND " +
					"dueDate" + " IS NOT NULL";
			whereArgs =
					new String[]{userInfo.email, "workType", "Ad Hoc",
							"complete"};
			orderBy =
					"status_sort COLLATE NOCASE ASC,fieldStatus_sort ASC," + "dueDate" + " ASC";
		} else {
			where = selection.toString()
					+ "owningUser"
					+ " =? AND "
					+
					"(COALESCE(" + "type"
					+ ",'')='' OR " +
					"type" + "=? )";
			whereArgs = new String[]{userInfo.email, "local"};
			orderBy =
					"status_sort COLLATE NOCASE ASC,fieldStatus_sort ASC,"
							+ "dueDate" +
							" ASC, "
							+
							"workOrderNumber" + " ASC";
		}

		return new CursorLoader(this,
				WorkOrderProvider.contentUri, projection,
				where, whereArgs, orderBy);
	}

	/**
	 * Standard dynamic programming: table[i][j] is the length of the common run ending at s1[i]
	 * and s2[j]. Matching ignores case and the result is lowercase. Only a strictly longer run
	 * replaces the result, so the first of equal-length runs wins. For example "AB12" and "xb12"
	 * give runs of 1, 2 and 3 all starting at s1 index 1, so "b" grows to "b12". It uses len1*len2
	 * ints of memory.
	 */
	public static String longestCommonSubstring(String x, String y) {
		StringBuilder result = new StringBuilder();

		if (x == null || x.length() == 0 || y == null || y.length() == 0) {
			return "";
		}

		String s1 = x.toLowerCase(Locale.ENGLISH);
		String s2 = y.toLowerCase(Locale.ENGLISH);

		int len1 = s1.length();
		int len2 = s2.length();

		int[][] table = new int[len1][len2];
		int maxlen = 0;
		int lastsubsbegin = 0;

		for (int i = 0; i < s1.length(); i++) {
			for (int j = 0; j < s2.length(); j++) {
				if (s1.charAt(i) != s2.charAt(j))
					continue;

				table[i][j] = (i == 0 || j == 0) ? 1 : 1 + table[i - 1][j - 1];
				if (table[i][j] > maxlen) {
					maxlen = table[i][j];
					int thissubsbegin = i - table[i][j] + 1;
					// A longer run with the same start as the current result is only one character
					// longer, so appending that character is enough; a new start rebuilds the
					// result from the substring.
					if (lastsubsbegin == thissubsbegin) {
						result.append(s1.charAt(i));
					} else {
						result = new StringBuilder();
						lastsubsbegin = thissubsbegin;
						result.append(s1.substring(lastsubsbegin, i + 1));
					}
				}
			}
		}
		return result.toString();
	}

	/**
	 * Must run before registerDialogs and before the add button is set up, because both read the
	 * labels and flags set here.
	 */
	private void initPreferences() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		UserInfo userInfo = UserInfo.getInstance(getApplicationContext());
		// Creation needs both the configured flag (the user's value, falling back to the
		// preference, then false) and the user's own permission.
		canCreate = userInfo.getBoolean(
				ConfigKey.allow_manual_work_order_creation.toString(),
				prefs.getBoolean(ConfigKey.allow_manual_work_order_creation.toString(),
						false)
		) && userInfo.canCreateWorkOrders();
		canLoad = userInfo.getBoolean(
				ConfigKey.allow_work_order_load.toString(),
				prefs.getBoolean(ConfigKey.allow_work_order_load.toString(),
						false)
		);

		// Writes the autoPopulate default of true only once, so a later user choice is never
		// overwritten.
		if (!prefs.contains("autoPopulate")) {
			prefs.edit().putBoolean("autoPopulate", true).apply();
		}

		// One device model gets this setting turned on by default unless the user has already set
		// it.
		if (Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I727")
				&& !prefs.contains("disable_camera_notification_bar")) {
			prefs.edit().putBoolean("disable_camera_notification_bar", true).apply();
		}

		applyLabels();
	}

	/**
	 * The result comes back to the loginLauncher callback registered in onCreate.
	 */
	private void launchLogin(boolean logout) {
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.putExtra("logout", logout);
		try {
			loginLauncher.launch(intent);
		} catch (ActivityNotFoundException anfe) {
			DbLogger.logError(LOG_TAG, "Cannot launch Login Activity.");
		}
	}

	/**
	 * When the editor returns, the editorLauncher callback reattaches the list query so a new
	 * order shows.
	 */
	private void openEditor(View fab) {
		Intent intent = new Intent(getApplicationContext(), WorkOrderEditorActivity.class);
		try {
			editorLauncher.launch(intent);
		} catch (ActivityNotFoundException anfe) {
			DbLogger.logError(LOG_TAG, "Cannot launch WorkOrderEditor Activity.");
		}
	}

	private void openPlayStore() {
		Uri uri = Uri.parse("market://search?q=pname:" + getPackageName());
		Intent i = new Intent(Intent.ACTION_VIEW).setData(uri);
		startActivity(i);
	}

	/**
	 * The order matters: the dialog helper must exist before registerDialogs and restoreState,
	 * initPreferences must run before the add button and the dialog texts use its values, and both
	 * result launchers must be registered during onCreate so that launchLogin can use them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UploadScheduler.getInstance(this).schedule();
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		int barColor = ColorIds.actionBarBackground;
		ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(barColor)));
		getWindow().setStatusBarColor(getResources().getColor(barColor));
		Bundle extras = getIntent().getExtras();
		// With no extras filterType stays 0, which gives the full list.
		if (extras != null) {
			filterType = extras.getInt("FILTER_TYPE", 0);
		}
		userInfo = UserInfo.getInstance(getApplicationContext());
		refreshOnSelect = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(ConfigKey.refresh_wo_on_select.toString(), false);
		dialogListener = new DialogListener();
		dialogManager = new DialogHelper(getSupportFragmentManager(), savedInstanceState, dialogListener);
		setContentView(LayoutIds.activityWorkOrders);

		swipeRefresh = findViewById(ViewIds.swipeRefresh);
		swipeRefresh.setOnRefreshListener(refreshListener);
		connectivityMonitor = new TaskStarter(this, this);
		connectivityMonitor.startTask();
		final String label = LanralorConfig.getConfigValue(getApplicationContext(),
				ConfigKey.wo_label);
		statusText = findViewById(ViewIds.updatedNotice);
		// Tapping the "updated" notice starts the same refresh as pull-to-refresh.
		statusText.setText(String.format(getResources().getString(StringIds.workOrdersUpdated), label.toLowerCase(Locale.ENGLISH)));
		statusText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshWorkOrders();
			}
		});
		resolver = getContentResolver();

		initPreferences();
		registerDialogs();

		editorLauncher =
				registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
						new ActivityResultCallback<ActivityResult>() {
							@Override
							public void onActivityResult(ActivityResult result) {
								getSupportLoaderManager().initLoader(LOADER_ID_REFRESH, null,
										WorkOrderActivity.this);
							}
						}
				);

		loginLauncher =
				registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
						new ActivityResultCallback<ActivityResult>() {
							@Override
							public void onActivityResult(ActivityResult result) {
								// RESULT_FIRST_USER reloads the labels, the custom code 2 closes
								// this screen, and in every case the user singleton is read again.
								if (result.getResultCode() == RESULT_FIRST_USER) {
									applyLabels();
								} else if (result.getResultCode() == 2) {
									finish();
								}
								userInfo = UserInfo.getInstance(getApplicationContext());
							}
						}
				);

		FloatingActionButton btn = findViewById(ViewIds.addWorkOrderButton);
		btn.setVisibility(canCreate ? View.VISIBLE : View.GONE);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openEditor(view);
			}
		});

		UserInfo userInfo = UserInfo.getInstance(getApplicationContext());
		// Without validated credentials the user is sent to login with logout=true and this screen
		// closes; the code below does not run, so adapter stays null, which onDestroy checks for.
		if (!userInfo.isValidated()
				|| TextUtils.isEmpty(userInfo.email)
				|| TextUtils.isEmpty(userInfo.password)) {
			launchLogin(true);
			finish();
			return;
		}

		// getName keeps only the last path segment, the OEM code (default "PRV"), so the result is
		// a short relative path such as "PRV/trash" that is shown in the trash dialog.
		trashPath =
				new File(Environment.getExternalStorageDirectory()
						+ File.separator
						+
						prefs.getString(
								ConfigKey.oem_code.name(),
								"PRV"))
						.getName() + File.separator + "trash";

		hideCompleted = prefs.getBoolean("hide_completed_workorders", false);

		loadTask = new WeakReference<>(null);
		if (loadTask.get() != null) {
			loadTask.get().setListener(this);
		} else {
			getSupportLoaderManager().initLoader(LOADER_ID_REFRESH, null, this);
		}
		setupRecyclerView();

		// Category state is restored into the adapter before the first load finishes, so
		// buildCategorySummaries can copy the expanded flags across.
		if (savedInstanceState != null && savedInstanceState.containsKey(CATEGORY_STATE)) {
			@SuppressWarnings("unchecked") SparseArray<WorkOrderSummary> cs =
					savedInstanceState.getSparseParcelableArray(CATEGORY_STATE);
			adapter.setWorkOrders(cs);
		}

		handleIntentData();
		connectivityReceiver = new ConnectivityReceiver();
	}

	/**
	 * Handles a launching view intent. /load passes the raw query as a single id. /create
	 * URL-decodes the query and reads & separated key=value pairs: "id" becomes the work order id,
	 * "service" the service name, and the other pairs become columns. For example
	 * "id=A1&service=Roof&city=X" inserts A1 with city X. If the URI does not parse, path stays
	 * null and nothing is done.
	 */
	private void handleIntentData() {
		String dataString = getIntent().getDataString();
		if (dataString != null) {

			String path = null;
			String query = null;

			try {
				URI uri = new URI(dataString);
				path = uri.getPath();

				query = uri.getQuery();
			} catch (URISyntaxException e1) {
				DbLogger.logWarning(LOG_TAG, "Error parsing URI: " + dataString);
			}

			if ("/load".equalsIgnoreCase(path)) {
				DbLogger.logDebug(LOG_TAG, "load: " + query);
				addWorkOrders(new String[]{query});
			} else if ("/create".equalsIgnoreCase(path)) {
				DbLogger.logDebug(LOG_TAG, "create: " + query);
				if (query == null) {
					return;
				}

				String service = "Service";
				String workOrderId = null;

				try {
					query = URLDecoder.decode(query, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException("UTF-8 support is required");
				}

				ContentValues v = new ContentValues();

				String[] items = query.split("&");
				if (items.length > 0) {
					for (String item : items) {
						item = item.trim();

						String[] keyval = item.split("=");
						if (keyval.length == 2) {
							if ("service".equalsIgnoreCase(keyval[0])) {
								service = keyval[1];
							} else {
								v.put(keyval[0], keyval[1]);
							}
						}
					}
				}

				// id is taken out of the values so that only real column names reach the insert;
				// without an id nothing is inserted.
				workOrderId = v.getAsString("id");
				v.remove("id");
				if (workOrderId != null) {
					insertWorkOrder(workOrderId, v, service);
				}

			}
		}
	}

	/**
	 * The adapter calls the group listener when categories change, and saveCategoryState records
	 * that layout for the next data set.
	 */
	private void setupRecyclerView() {
		RecyclerView rv = this.findViewById(ViewIds.workOrderList);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		rv.setLayoutManager(layoutManager);
		rv.addItemDecoration(new ListDividerDecoration());
		adapter = new WorkOrderAdapter();
		adapter.setOnWorkOrderClickListener(summaryListener);
		adapter.setGroupListener(new com.lanralor.mobile.view.CompletionListener() {
			@Override
			public void onFinished() {
				saveCategoryState();
			}
		});
		rv.setAdapter(adapter);
	}

	/**
	 * Writes two rows for the current user: a work order with status "New" whose id and number are
	 * both the given id, and a service row whose serviceId is also that id. The caller's values
	 * object is changed by the puts.
	 */
	private void insertWorkOrder(String workOrderId, ContentValues vs, String service) {
		if (vs == null) {
			vs = new ContentValues();
		}

		vs.put("workOrderId", workOrderId);
		vs.put("workOrderNumber", workOrderId);
		vs.put("owningUser", userInfo.email);
		vs.put("status", "New");

		getContentResolver().insert(WorkOrderProvider.contentUri, vs);

		vs = new ContentValues();
		vs.put("workOrderId", workOrderId);
		vs.put("workOrderNumber", workOrderId);
		vs.put("serviceId", workOrderId);
		vs.put("serviceName", service);
		vs.put("owningUser", userInfo.email);

		getContentResolver().insert(ServiceProvider.contentUri, vs);
	}

	/**
	 * Removes every work order and service row owned by the current user, whatever filter or
	 * search is shown; the loader then reports an empty list.
	 */
	private void deleteAllWorkOrders() {
		String[] filter = {
				UserInfo.getInstance(getApplicationContext()).email};
		getContentResolver().delete(WorkOrderProvider.contentUri,
				"owningUser=?", filter);
		getContentResolver().delete(ServiceProvider.contentUri,
				"owningUser=?", filter);
	}

	/**
	 * Rows arrive sorted by status rank, so rows of one status sit together; each new status is
	 * stored at the cursor position of its first row. For example statuses [rework, rework,
	 * assigned] give {0: rework, count 2; 2: assigned, count 1}. A category is interesting when
	 * any of its rows has field status "updated" or "new".
	 */
	private SparseArray<WorkOrderSummary> buildCategorySummaries(Cursor cursor) {
		int statusIndex = cursor.getColumnIndex("status");
		int fieldStatusIndex = cursor.getColumnIndex("fieldStatus");
		Map<String, WorkOrderSummary> cats = new HashMap<>();
		SparseArray<WorkOrderSummary> catList = new SparseArray<>();
		// Rewinds first, because the cursor may already have been read by an earlier pass.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			String wo_status = cursor.getString(statusIndex).toLowerCase(Locale.ENGLISH);
			WorkOrderSummary entry = cats.get(wo_status);

			if (entry == null) {
				entry = new WorkOrderSummary();
				catList.put(cursor.getPosition(), entry);
			}
			entry.count++;
			entry.interesting = entry.interesting
					||
					(
							!cursor.isNull(fieldStatusIndex)
									&&
									(cursor.getString(fieldStatusIndex).equals("updated")
											||
											cursor.getString(fieldStatusIndex).equals("new")));
			entry.name = EvidenceTypeMapper.getLabel(wo_status);
			cats.put(wo_status, entry);
		}
		// carry the expanded state of known categories over to the new data set
		SparseArray<WorkOrderSummary> defaults = adapter.getWorkOrders();
		if (categoryDefaults == null) {
			categoryDefaults = loadDefaultCategories();

		}
		if (defaults == null || defaults.size() != categoryDefaults.size()) {
			// fall back to the saved defaults
			defaults = categoryDefaults;
		}

		// Copies a saved expanded flag only where the saved name, lowercased, equals a status key
		// of the new data.
		if (defaults != null) {
			for (int i = 0; i < defaults.size(); i++) {
				WorkOrderSummary d = defaults.valueAt(i);
				WorkOrderSummary entry = cats.get(d.name.toLowerCase());
				if (entry != null) {
					entry.expanded = d.expanded;
					cats.put(entry.name, entry);
				}
			}
		}

		return catList;
	}

	/**
	 * Never returns null: with nothing stored it returns an empty array, and on a parse error it
	 * returns the entries read before the error, at positions 0 to n-1.
	 */
	private SparseArray<WorkOrderSummary> loadDefaultCategories() {
		SparseArray<WorkOrderSummary> defaults = new SparseArray<>();
		String jcats = prefs.getString(WORKORDERS_DEFUALT_CATS, null);
		if (jcats != null) {
			try {
				JSONArray arr = new JSONArray(jcats);
				for (int i = 0; i < arr.length(); i++) {
					defaults.put(i, (WorkOrderSummary) DbUtils.jsonToObject(arr.getJSONObject(i),
							WorkOrderSummary.class));
				}
			} catch (JSONException | IllegalAccessException ignored) {
			}
		}
		return defaults;
	}

	/**
	 * Expanding restores the last saved search text and shows the keyboard; collapsing clears the
	 * field, which through the text watcher also clears the filter.
	 */
	private void setupSearchView(MenuItem item) {
		MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat
				.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				if (!TextUtils.isEmpty(searchText)) {
					searchField.setText(searchText);
				}
				searchField.setSelectAllOnFocus(false);
				searchField.requestFocus();
				InputMethodManager imm =
						(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				searchField.setText("");

				InputMethodManager imm =
						(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

				return true;
			}

		});

		View view = MenuItemCompat.getActionView(item);
		searchField = view.findViewById(ViewIds.searchText);

		// Every keystroke rebuilds the filter and restarts the query.
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				applySearch(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	/**
	 * A null criteria reads the field text as it is. Otherwise the text is trimmed and escaped,
	 * and the wrapping quotes are removed so it can sit inside '%...%'. For example O'Hara becomes
	 * 'O''Hara' and then O''Hara. Empty text escapes to '' (length 2) and becomes "", which clears
	 * the filter.
	 */
	private void applySearch(String criteria) {
		String filter;

		if (criteria == null) {
			filter = searchField.getText().toString();
		} else {
			criteria = criteria.trim();
			filter = DatabaseUtils.sqlEscapeString(criteria);
			if (filter.length() > 2) {
				filter = filter.substring(1, filter.length() - 1);
			} else {
				filter = "";
			}
		}

		if (!TextUtils.isEmpty(filter)) {
			String col = "workOrderNumber LIKE '%" + filter + "%'";
			col += " OR address1 LIKE '%" + filter + "%'";
			col += " OR address2 LIKE '%" + filter + "%'";
			col += " OR city LIKE '%" + filter + "%'";
			col += " OR state LIKE '%" + filter + "%'";
			col += " OR zip LIKE '%" + filter + "%'";
			col += " OR serviceSearch LIKE '%" + filter + "%'";
			col += " OR clientCode LIKE '%" + filter + "%'";

			// The trailing AND lets onCreateLoader place this clause before the owner condition.
			searchFilter = " ( " + col + " ) AND ";
		} else {
			searchFilter = null;
		}

		// While a tracked fetch runs the loader is destroyed; onWorkOrder creates it again later
		// with the current filter.
		if (loadTask.get() == null) {
			getSupportLoaderManager().restartLoader(LOADER_ID_REFRESH, null, this);
		}
	}

	/**
	 * Item ids match the cases in onOptionsItemSelected, and groups 4 and 7 are the ones shown or
	 * hidden by onPrepareOptionsMenu and onLoadFinished. The show-as-action values are the
	 * MenuItem flags: 10 is always plus collapse action view, 2 is always, 1 is if room.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuItem item = menu.add(0, 1, 0, "Search").setIcon(DrawableIds.icSearch);
		MenuItemCompat.setShowAsAction(item, 10);
		MenuItemCompat.setActionView(item, LayoutIds.searchActionView);

		// Load appears only when the preference and the configured canLoad flag are both true.
		if (Boolean
				.valueOf(prefs.getBoolean(ConfigKey.allow_work_order_load.toString(),
						false)) && canLoad) {
			item = menu.add(0, 6, 0, "Load").setIcon(DrawableIds.icLoad);
			MenuItemCompat.setShowAsAction(item, 1);
		}

		item = menu.add(4, 4, 4, "Uploads").setIcon(DrawableIds.icUploads);
		MenuItemCompat.setShowAsAction(item, 2);

		item = menu.add(0, 3, 0, "Refresh").setIcon(DrawableIds.icRefresh);
		MenuItemCompat.setShowAsAction(item, 1);

		item = menu.add(7, 7, 7, "Delete All").setIcon(DrawableIds.icDeleteAll);
		MenuItemCompat.setShowAsAction(item, 1);

		// The hide toggle's full and short titles show what tapping it will do next.
		item = menu.add(8, 8, 8, toggleLabel(hideCompleted, false)).setTitleCondensed(toggleLabel(hideCompleted, true));
		MenuItemCompat.setShowAsAction(item, 1);

		setupSearchView(menu.findItem(1));
		this.optionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	private String toggleLabel(boolean state, boolean condensed) {
		return state ? condensed ? "All" : "Show Completed" : condensed ? "ToDo" : "Hide Completed";
	}

	/**
	 * Saves the category layout to preferences so the next launch can restore the expanded groups.
	 */
	@Override
	protected void onDestroy() {
		if (adapter != null) {
			persistCategories(adapter.getWorkOrders());
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The camera key is consumed and does nothing here; the search key opens the search item.
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			if (optionsMenu != null) {
				optionsMenu.findItem(1).expandActionView();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Most branches leave handled false even after acting, and only search passes the item on
		// to the superclass.
		boolean handled = false;
		switch (item.getItemId()) {
			case 1: // search
				handled = super.onOptionsItemSelected(item);
				break;
			case 2: // handles manual work order creation
				Intent intent = new Intent(getApplicationContext(),
						WorkOrderEditorActivity.class);
				try {
					editorLauncher.launch(intent);
				} catch (ActivityNotFoundException anfe) {
					DbLogger.logError(LOG_TAG, "Cannot launch WorkOrderEditor Activity.");
				}
				break;
			case 3: // refreshes work orders
				refreshWorkOrders();
				break;
			case 4: // upload list
				startActivity(new Intent(this, UploadListActivity.class));
				break;
			case 6:
				// loads a work order based on its number
				dialogManager.showDialog(DIALOG_IDS_LOAD_WORK_ORDER);
				handled = true;
				break;
			case 7:
				// asks before deleting all work orders
				dialogManager.showDialog(DIALOG_IDS_DELETE_WORKORDERS);
				break;
			case 8:
				// The new choice is saved and the query restarts, unless a fetch is tracked or an
				// existing loader has not started yet.
				hideCompleted = !hideCompleted;
				item.setTitle(toggleLabel(hideCompleted, false));
				item.setTitleCondensed(toggleLabel(hideCompleted, true));
				prefs.edit().putBoolean("hide_completed_workorders", hideCompleted).apply();
				supportInvalidateOptionsMenu();
				Loader<Cursor> working = getSupportLoaderManager().getLoader(LOADER_ID_REFRESH);
				if (loadTask.get() == null &&
						(working == null || working.isStarted())) {
					getSupportLoaderManager().restartLoader(LOADER_ID_REFRESH, null, this);
				}
				handled = true;
				break;
			// The home button goes back to login, clearing the activities above it, and closes
			// this screen.
			case android.R.id.home:
				Intent macIntent = new Intent(this, LoginActivity.class);
				macIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(macIntent);
				WorkOrderActivity.this.finish();
				break;
			default:
				break;
		}
		return handled;
	}

	/**
	 * These two dialogs are built each time because their text carries the current failure count
	 * or trash size; every other id uses the dialog registered in registerDialogs.
	 */
	private void showAppDialog(int id) {
		switch (id) {
			case DIALOG_IDS_UPLOADS_FAILED:
				dialogManager.setDialog(AlertDialogFragment
						.newConfirmDialog(id, failedUploads
										+ " of your uploads failed. "
										+ "Would you like to retry the failures?",
								null, "Yes", "No", dialogListener)).showRequestedDialog();
				break;
			case DIALOG_IDS_GARBAGE_FILES: {
				String trashed = Formatter.formatFileSize(this,
						prefs.getLong("trashFileSize", 0L));
				AlertDialogFragment dialog = AlertDialogFragment
						.newConfirmDialog(id, String.format(
								getString(StringIds.trashFilesMessage),
								trashed, 90L, trashPath),
								getString(StringIds.trashFilesTitle),
								getString(StringIds.openGallery),
								getString(StringIds.dismiss),
								dialogListener);
				dialog.setNeutralEnabled(true);
				dialog.setOkText(getString(StringIds.clearWarning));
				dialogManager.setDialog(dialog);
				dialogManager.showRequestedDialog();
				break;
			}
			default:
				dialogManager.showDialog(id);
				break;
		}
	}

	/**
	 * Counts uploads per status and picks at most one dialog, in order of priority: failed
	 * uploads, then the purge warning, then trash files.
	 */
	private void checkUploadStatus() {
		// get a summary of total uploads
		String[] projection = new String[]{
				"uploadStatus",
				"COUNT(*) uploads"
		};
		long now = SystemClock.elapsedRealtime();
		// the selection closes the WHERE clause early so the rows are grouped by upload status
		Cursor c = getContentResolver().query(
				UploadsProvider.contentUri, projection,
				"_id IS NOT NULL) GROUP BY 1--",
				null, null);

		// Completed and failed counts are kept apart and then added to the others; for example
		// COMPLETE 10, ERROR 2 and one other status with 3 give total 15, failed 2, complete 10.
		failedUploads = 0;
		totalUploads = 0;
		int totalComplete = 0;

		if (c != null) {

			while (c.moveToNext()) {
				String status = c.getString(0);
				if ("UPLOAD_COMPLETE".equals(status)) {
					totalComplete = c.getInt(1);
				} else if ("UPLOAD_ERROR".equals(status)) {
					failedUploads = c.getInt(1);
				} else {
					totalUploads += c.getInt(1);
				}

			}

			totalUploads += failedUploads + totalComplete;
			DbLogger.logDebug(
					LOG_TAG,
					"Total uploads: "
							+ totalUploads
							+ ", complete: "
							+ totalComplete
							+ ", failed: "
							+ failedUploads);

			// Rebuilds the menu so onPrepareOptionsMenu shows or hides the Uploads group by the
			// new total.
			supportInvalidateOptionsMenu();
			c.close();
		}

		// Only logs a warning if the query took more than 80 ms.
		long elapsed = SystemClock.elapsedRealtime() - now;
		if (elapsed > 80) {
			DbLogger.logWarning(LOG_TAG, "Slow Query: took " + elapsed
					+ "ms to check upload counts");
		}

		long trashFileCount = prefs.getInt("trashFileCount", 0);

		// With the default purgeWarningExpires of 0 the warning shows as soon as completed uploads
		// reach maxKeepUploads; a snooze moves it a day ahead and -1 stops it.
		if (failedUploads > 0) { // there are failed uploads, notify the user.
			showAppDialog(DIALOG_IDS_UPLOADS_FAILED);
		} else if (totalComplete >= maxKeepUploads
				&& minUploadLifetime != -1L
				&& purgeWarningExpires >= 0
				&& System.currentTimeMillis() > purgeWarningExpires) { // warn about upcoming
			// purges
			showAppDialog(DIALOG_IDS_PURGE_UPLOADS_EXPIRING);
		} else if (trashFileCount != 0L) { // warn about garbage files
			showAppDialog(DIALOG_IDS_GARBAGE_FILES);
		}

		// Purges completed uploads only when there are more than the limit and the limit is not
		// -1.
		if (maxKeepUploads != -1 && totalComplete > maxKeepUploads) {
			// purge old completed uploads if necessary
			new PurgeUploadsTask(getApplicationContext(), true, totalComplete)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
		}
	}

	/**
	 * Pairs with ensureSessionActive in onResume, which restarts the session check.
	 */
	@Override
	public void onPause() {
		UserInfo.cancelTimeout();
		super.onPause();
	}

	/**
	 * Visibility follows the counters kept by checkUploadStatus and onLoadFinished; search is
	 * expanded again if it was open before recreation.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (searchExpanded) {
			MenuItemCompat.expandActionView(menu.findItem(1));
		}
		if (totalUploads > 0) {
			menu.setGroupVisible(4, true);
		} else {
			menu.setGroupVisible(4, false);
		}
		if (hasDeletable) {
			menu.setGroupVisible(7, true);
		} else {
			menu.setGroupVisible(7, false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Runs after onCreate has built the adapter and the dialog helper, and brings back the search
	 * state, the dialogs, the category expansion and the saved defaults.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		searchExpanded = state.getBoolean(SEARCH_EXPANDED);
		searchText = state.getString(SEARCH_TEXT);

		dialogManager.restoreState(state);

		if (state.containsKey(CATEGORY_STATE)) {
			@SuppressWarnings("unchecked") SparseArray<WorkOrderSummary> cs =
					state.getSparseParcelableArray(CATEGORY_STATE);
			adapter.setWorkOrders(cs);

		}
		if (state.containsKey(CATEGORY_DEFAULTS)) {
			categoryDefaults = state.getSparseParcelableArray(CATEGORY_DEFAULTS);
		}
		super.onRestoreInstanceState(state);
	}

	/**
	 * Runs the session check, pending dialog queues, labels, upgrade and upload checks, and shows
	 * the dirty-list notice when preferences mark the list as changed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		UserInfo.ensureSessionActive(this);

		dialogManager.processQueues();

		applyLabels();

		savedOrientation = getRequestedOrientation();

		if (loadTask.get() != null) {
			showAppDialog(DIALOG_IDS_WORKORDER_REFRESH);
		}
		// Clearing this means a fetch that finishes after the user has come back does not open an
		// order they tapped earlier.
		selectPending = false;
		if (userInfo == null) {
			userInfo = UserInfo.getInstance(getApplicationContext());
			if (userInfo == null) {
				Toast.makeText(getApplicationContext(),
						"Error, cannot find UserInfo", Toast.LENGTH_LONG).show();
				finish();
			}
		}

		checkUpgrades();
		checkUploadStatus();
		DbLogger.clearOldLogs(getContentResolver());

		if (prefs.getBoolean("WORKORDERS_DIRTY", false)) {
			statusText.setVisibility(View.VISIBLE);
		}

		// Reapplies a non-empty search so the list matches the field after returning.
		if (searchField != null && !TextUtils.isEmpty(searchField.getText().toString())) {
			applySearch(searchField.getText().toString());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (optionsMenu != null) {
			outState.putBoolean(SEARCH_EXPANDED, MenuItemCompat.isActionViewExpanded(optionsMenu.findItem(1)));
		}
		if (searchField != null) {
			outState.putString(SEARCH_TEXT, searchField.getText().toString());
		}
		// The adapter's categories keep their expanded flags; the defaults are saved only when
		// they are not empty.
		SparseArray<WorkOrderSummary> cs = adapter.getWorkOrders();
		if (cs != null) {
			outState.putSparseParcelableArray(CATEGORY_STATE, cs);
		}
		if (categoryDefaults != null && categoryDefaults.size() > 0) {
			outState.putSparseParcelableArray(CATEGORY_DEFAULTS, categoryDefaults);
		}
		dialogManager.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Called by the adapter's group listener, so categoryDefaults tracks the latest layout seen in
	 * the list.
	 */
	private void saveCategoryState() {
		categoryDefaults = adapter.getWorkOrders();
	}

	/**
	 * Registers receivers that onStop unregisters; the two must stay paired or unregisterReceiver
	 * fails.
	 */
	@Override
	protected void onStart() {
		localBroadcastManager = LocalBroadcastManager
				.getInstance(getApplicationContext());
		localBroadcastManager.registerReceiver(updateReceiver,
				new IntentFilter("WORK_ORDERS_UPDATED"));

		IntentFilter connFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, connFilter);

		super.onStart();
	}

	@Override
	protected void onStop() {
		localBroadcastManager.unregisterReceiver(updateReceiver);

		unregisterReceiver(connectivityReceiver);

		super.onStop();
	}

	/**
	 * Offline, it only stops the spinner. Online, it starts a new fetch when none is tracked or
	 * the last one has finished. The loader is destroyed so the list does not requery while the
	 * fetch writes, and onWorkOrder creates it again.
	 */
	private void refreshWorkOrders() {
		if (!online) {
			Toast.makeText(this, "Offline, cannot load latest " + workOrderLabel.toLowerCase(Locale.ENGLISH) + "s", Toast.LENGTH_LONG).show();
			swipeRefresh.setRefreshing(false);
		} else if (loadTask.get() == null ||
				loadTask.get().getStatus().compareTo(AsyncTask.Status.FINISHED) == 0) {
			if (userInfo == null) {
				userInfo = UserInfo.getInstance(getApplicationContext());
			}

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getSupportLoaderManager().destroyLoader(LOADER_ID_REFRESH);
			String email = null;
			// The task gets the user but no id list, and a null email as its one argument.
			GetWorkOrdersTask wot =
					new GetWorkOrdersTask(getApplicationContext(), this,
							userInfo, null, null);
			loadTask = new WeakReference<>(wot);
			wot.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email);
			if (!isFinishing()) {
				showAppDialog(DIALOG_IDS_WORKORDER_REFRESH);
			}
		}
	}

	/**
	 * A local WORK_ORDERS_UPDATED broadcast only shows the notice; the list is reloaded when the
	 * user taps it.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			statusText.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Routes dialog responses by request id; ids without a case are ignored.
	 */
	private class DialogListener extends EmptyDialogResponseListener {

		@Override
		public void onTextConfirmed(int reqId, String text) {
			switch (reqId) {
				case DIALOG_IDS_LOAD_WORK_ORDER:
					// The entered text is split into ids just like a scanned list.
					addWorkOrders(parseIds(text));
					break;
				default:
					break;
			}
		}

		@Override
		public void onItemDismissed(int reqId) {
			switch (reqId) {
				case DIALOG_IDS_PURGE_UPLOADS_EXPIRING:
					// Snoozes the purge warning for a day; checkUploadStatus shows it again only
					// after this time.
					purgeWarningExpires = System.currentTimeMillis()
							+ DateUtils.DAY_IN_MILLIS;

					prefs.edit()
							.putLong("purge_warning_expires",
									purgeWarningExpires).apply();
					break;
				case DIALOG_IDS_DELETE_WORKORDERS:
					deleteAllWorkOrders();
					break;
				case DIALOG_IDS_UPLOADS_FAILED:
					UploadListFragment.retryFailedUploads(getApplicationContext());
					break;
				case DIALOG_IDS_GARBAGE_FILES:
					// Clears the trash counters so the trash warning stops, then tries to open a
					// viewer for images.
					prefs.edit().remove("trashFileSize")
							.remove("trashFileCount")
							.apply();
					Intent galleryIntent = new Intent();
					IntentCompat.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY);
					galleryIntent.setAction(Intent.ACTION_VIEW);
					galleryIntent.setType("image/*");
					try {
						startActivity(galleryIntent);
					} catch (ActivityNotFoundException anf) {
						DbLogger.logNotice(LOG_TAG,
								"Activity not found for android.intent.action.VIEW image/*");
					}
					break;
				// Both upgrade dialogs lead to the market search for this package.
				case DIALOG_IDS_UPGRADE_REQUIRED:
				case DIALOG_IDS_DEPRECATED_VERSION:
					openPlayStore();
					break;
				default:
					break;
			}
		}

		@Override
		public void onClearClicked(int reqId) {
			switch (reqId) {
				case DIALOG_IDS_GARBAGE_FILES:
					prefs.edit().remove("trashFileSize")
							.remove("trashFileCount").apply();
					break;
				case DIALOG_IDS_PURGE_UPLOADS_EXPIRING:
					startActivity(new Intent(getApplicationContext(),
							LanralorPreferences.class));
					break;
				default:
					break;
			}
		}

		@Override
		public void onNegativeClicked(int reqId) {
			// -1 makes the purgeWarningExpires >= 0 check fail, so the purge warning no longer
			// shows once applyLabels reads the value again.
			if (reqId == DIALOG_IDS_PURGE_UPLOADS_EXPIRING) {
				prefs.edit()
						.putLong("purge_warning_expires",
								-1L).apply();
			}
		}
	}

	/**
	 * A rejected order only gets a toast. With refresh-on-select on and the device online, the
	 * order is fetched first and onWorkOrder opens it, since selectPending is set. Otherwise it
	 * opens right away: details for an empty lastAction or "photos", the survey for "survey".
	 */
	private WorkOrderAdapter.OnWorkOrderClickListener summaryListener =
			new WorkOrderAdapter.OnWorkOrderClickListener() {
				@Override
				public void onWorkOrderClick(long id) {
					Uri ref = ContentUris.withAppendedId(WorkOrderProvider.contentUri, id);
					Cursor cur =
							getContentResolver().query(ref, null, null, null, null);
					selectPending = true;
					if (cur != null && cur.moveToFirst()) {
						WorkOrder wo = WorkOrderProvider.cursorToWorkOrder(cur);
						cur.close();
						if (wo.fieldStatus != null && "rejected".equals(wo.fieldStatus)) {
							Toast.makeText(WorkOrderActivity.this,
									String.format(getResources().getString(StringIds.workOrderRejected), workOrderLabel.toLowerCase(Locale.ENGLISH)),
									Toast.LENGTH_LONG).show();
						} else {
							if (refreshOnSelect && online) {
								addWorkOrders(new String[]{wo.workOrderNumber});
							} else if (TextUtils.isEmpty(wo.lastAction)
									||
									wo.lastAction.equals("photos")) {
								openDetails(wo);
							} else if (wo.lastAction.equals("survey")) {
								surveyLauncher.launchActivity(WorkOrderActivity.this, wo, null);
							}
						}
					}
				}
			};

	/**
	 * A null order only gets a toast. Otherwise the details screen gets the number, the
	 * certification range and, when a fix exists, the current latitude, longitude and accuracy.
	 */
	private void openDetails(WorkOrder workOrder) {
		if (workOrder == null) {
			Toast.makeText(WorkOrderActivity.this,
					"Select a " + workOrderLabel.toLowerCase(Locale.ENGLISH) + " and " + serviceLabel.toLowerCase(Locale.ENGLISH) + " first.",
					Toast.LENGTH_SHORT).show();
		} else {
			Intent intent =
					new Intent(WorkOrderActivity.this,
							WorkOrderDetailsActivity.class);
			intent.putExtra("WO_NUMBER", workOrder.workOrderNumber);
			CertifiedLocationManager clm =
					CertifiedLocationManager
							.getInstance(WorkOrderActivity.this);
			Location l = clm.getCurrentLocation();
			intent.putExtra("WO_CERT_RANGE", clm.getRangeMeters());
			if (l != null) {
				intent.putExtra("GPS_LAT", l.getLatitude());
				intent.putExtra("GPS_LNG", l.getLongitude());
				intent.putExtra("GPS_ACCURACY", l.getAccuracy());
			}
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				DbLogger.logError(LOG_TAG,
						"Could not start " + workOrderLabel + " details: "
								+ anfe.getMessage());
				Toast.makeText(
						WorkOrderActivity.this,
						"Could not start the " + workOrderLabel + " Details for " + workOrderLabel + " " + workOrder.workOrderNumber,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Ping result from the connectivity task; refresh, add and select read this flag.
	 */
	@Override
	public void onPingResult(Boolean result) {
		online = result;
	}

	/**
	 * The texts use the labels as they are now, so initPreferences must run first; labels changed
	 * later do not change dialogs already registered.
	 */
	private void registerDialogs() {
		AlertDialogFragment dialog = AlertDialogFragment
				.newConfirmDialog(DIALOG_IDS_PURGE_UPLOADS_EXPIRING,
						getString(StringIds.purgeWarningMessage),
						getString(StringIds.purgeWarningTitle),
						"OK",
						"Do not show again", dialogListener);
		dialog.setOkText(getString(StringIds.purgeWarningSettings)).setIcon(
				android.R.drawable.ic_dialog_info);
		dialogManager.registerDialog(dialog);
		TextInputDialogFragment tidf =
				TextInputDialogFragment.newInstance(
						DIALOG_IDS_LOAD_WORK_ORDER,
						"Load " + workOrderLabel, "Load", "Cancel", dialogListener);
		dialogManager.registerDialog(tidf);
		dialog = AlertDialogFragment
				.newConfirmDialog(DIALOG_IDS_DELETE_WORKORDERS,
						"All " + workOrderLabel.toLowerCase(Locale.ENGLISH) + "s will be deleted. This can not be undone!",
						"Delete All " + workOrderLabel + "s?", "Yes", "No",
						dialogListener);
		dialogManager.registerDialog(dialog);
		ProgressDialogFragment pd = ProgressDialogFragment.newInstance(
				DIALOG_IDS_WORKORDER_REFRESH, "Refreshing " + workOrderLabel + "s", null, false);
		dialogManager.registerDialog(pd);
		dialogManager.registerDialog(AlertDialogFragment
				.newConfirmDialog(
						DIALOG_IDS_DEPRECATED_VERSION,
						getString(StringIds.deprecatedVersionMessage),
						getString(
								StringIds.deprecatedVersionTitle),
						"Upgrade Now", "Upgrade Later",
						dialogListener));

		dialogManager.registerDialog(AlertDialogFragment
				.newConfirmDialog(DIALOG_IDS_UPGRADE_REQUIRED, "You may continue to work. However, "
								+ "your photos and "
								+ surveyLabel.toLowerCase(Locale.ENGLISH) + "s will not upload until you upgrade.",
						getString(StringIds.upgradeRequiredTitle),
						"Upgrade Now", "Upgrade Later", dialogListener));

		dialogManager.registerDialog(ProgressDialogFragment.newInstance(
				DIALOG_IDS_SURVEY_TEMPLATES, "Loading " + surveyLabel + " Data...", null, true));

		dialog = AlertDialogFragment.newMessageDialog(
				DIALOG_IDS_SURVEY_FAILED, "You have a failed " + surveyLabel.toLowerCase(Locale.ENGLISH) + ". Would you like to correct it now?", null,
				dialogListener);
		dialogManager.registerDialog(dialog);
	}

	/**
	 * Also rebuilds the survey launcher and rereads the upload limits. Those are stored as
	 * strings, and a non-numeric value throws NumberFormatException. The default 432000000 ms is
	 * five days.
	 */
	private void applyLabels() {
		surveyLauncher = new WorkOrderActions(this);
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
		}
		workOrderLabel = prefs.getString(ConfigKey.wo_label.toString(), "Work Order");
		serviceLabel = prefs.getString(ConfigKey.service_label.toString(), "Service");
		surveyLabel = prefs.getString(ConfigKey.survey_label.toString(), "Survey");
		maxKeepUploads = Integer.valueOf(prefs.getString("maxKeepUploads", "5000"));
		minUploadLifetime = Long.valueOf(prefs.getString("minUploadLifetime", "432000000"));
		purgeWarningExpires = prefs.getLong("purge_warning_expires", 0L);

		ActionBar ab = getSupportActionBar();
		// The title follows the filter; the full list uses the plural of the work order label.
		if (filterType == FILTER_RECENT) {
			ab.setTitle("Recently Viewed");
		} else if (filterType == FILTER_DUE_SOON) {
			ab.setTitle("Due Soon");
		} else {
			ab.setTitle(workOrderLabel + "s");
		}
	}

	/**
	 * Needs at least one id and a non-empty first id, and needs to be online. It stores the ids
	 * for geocoding in onWorkOrder, shows the progress dialog and fetches just those ids. loadTask
	 * is not set here, so searches can still restart the loader meanwhile.
	 */
	private void addWorkOrders(String[] workOrderArray) {
		if (workOrderArray != null && workOrderArray.length > 0 && !TextUtils.isEmpty(workOrderArray[0])) {
			if (!online) {
				Toast.makeText(this, "Offline, cannot add " + workOrderLabel.toLowerCase(Locale.ENGLISH) + "s.", Toast.LENGTH_LONG).show();
			} else {
				// Arrays.asList gives a fixed-size list backed by the array.
				workOrderIds = Arrays.asList(workOrderArray);
				if (workOrderIds.size() > 1) {
					String token = workOrderIds.get(0);
					for (int i = 1; i < workOrderIds.size(); i++) {
						token = longestCommonSubstring(token, workOrderIds.get(i));
					}
				}
				if (!isFinishing()) {
					try {
						showAppDialog(DIALOG_IDS_WORKORDER_REFRESH);
					} catch (Exception e) {
						// Nothing to do...
					}
				}
				try {
					if (userInfo == null) {
						userInfo = UserInfo.getInstance(getApplicationContext());
					}
					GetWorkOrdersTask wot = new GetWorkOrdersTask(this, this, userInfo, null,
							workOrderIds);
					wot.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) null);
				} catch (IllegalStateException ise) {
					Log.e(LOG_TAG, "refreshWorkOrders exception " + ise);
				}

			}
		} else {
			Toast.makeText(this, "Please enter a " + workOrderLabel + " number.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Splits on every character other than a colon, digit, letter, underscore or hyphen. For
	 * example "A-1, B_2\nC:3" gives ["A-1", "", "B_2", "C:3"]. Trailing empties are dropped by
	 * split, but a leading separator gives an empty first element, which addWorkOrders rejects.
	 */
	private String[] parseIds(String ids) {
		return ids.split("[^:0-9a-zA-Z\\_\\-]");
	}

	/**
	 * Losing connectivity sets offline at once; any other change runs the ping task again, which
	 * reports back through onPingResult.
	 */
	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
				online = false;
			} else {
				connectivityMonitor.startTask();
			}
		}
	}

}
