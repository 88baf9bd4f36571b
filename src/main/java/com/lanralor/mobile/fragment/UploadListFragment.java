/*
 * Shows the rows of the uploads content provider in a list and lets the user open, retry, force,
 * delete or clean up uploads, keeping the action bar, options menu and dialogs in step with the
 * loaded rows. Intent extras become a column filter for a CursorLoader. Each finished load swaps
 * the adapter cursor, recomputes the failed, pending and completed flags that onPrepareOptionsMenu
 * reads, and posts a handler message that may raise the purge warning. Per-row actions go through
 * numbered dialogs held by a DialogHelper, whose DialogActionListener calls back into
 * requeueUploads, deleteUploads or forceUpload; these write through the ContentResolver, and the
 * requeue and force paths then ask UploadScheduler to schedule work. A multi-choice action mode,
 * entered through setSelectionMode, handles bulk delete, retry, select-all and flip.
 */
package com.lanralor.mobile.fragment;

import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;

import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.service.UploadScheduler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

/**
 * Implements the loader callbacks itself; loader id 0 is the only loader it starts, and
 * onLoadFinished checks that id before touching the adapter.
 */
public class UploadListFragment extends androidx.fragment.app.ListFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> 
{
	/**
	 * Application-context resolver set in onActivityCreated; in this class it is used only for the
	 * MediaStore thumbnail lookups in showActionDialog.
	 */
	private ContentResolver contentResolver;
	/**
	 * Non-null once onCreateOptionsMenu has run; onLoadFinished invalidates the options menu only
	 * after that.
	 */
	private Menu optionsMenu;
	private android.widget.ListView listView;
	/**
	 * Created in onActivityCreated before the loader starts, because onLoadFinished and
	 * updateTitle both dereference it.
	 */
	private com.lanralor.mobile.view.UploadStatusAdapter adapter;
	/**
	 * The live action mode, stored by onCreateActionMode and set back to null in
	 * onDestroyActionMode; updateTitle and dialog 5 read it, so outside selection mode they see
	 * null.
	 */
	private androidx.appcompat.view.ActionMode actionMode;
	/**
	 * Menu of the current action mode, used by updateTitle to relabel item 3 between Select All
	 * and Select None.
	 */
	private Menu actionMenu;
	private boolean selectionMode = false;
	/**
	 * Read from the EDIT_MODE intent extra; when true the fragment opens straight into selection
	 * mode, and closing the action mode finishes the activity.
	 */
	private boolean editMode = false;
	/**
	 * True once any intent extra other than EDIT_MODE became a column filter; it hides Clean Up
	 * and Retry All Failed and makes openUpload pass key1 to the photo viewer.
	 */
	private boolean filtered = false;
	/**
	 * Cleared only by an ALLOW_RETRY extra of false; it hides the Retry action item and disables
	 * the retry button of dialog 1.
	 */
	private boolean allowRetry = true;
	private boolean allSelected = false;
	/**
	 * List position of the row last clicked or long-clicked; the callbacks of dialog 1 read their
	 * row from this position, so it must be set before dialog 1 is shown.
	 */
	private int longClickPosition;

	// Loader query filter built from the intent extras
	private String selection;
	/**
	 * Both stay null when the activity has no extras, and the loader then queries every row with
	 * no filter at all.
	 */
	private String[] selectionArgs;

	// Upload state tracking
	private boolean hasFailedUploads = false;
	/**
	 * Recomputed on each load; true when at least one row has a status outside the five named in
	 * isOtherUploadStatus, and it controls the force-upload menu group.
	 */
	private boolean hasPendingUploads = false;
	/**
	 * Set when any loaded row is UPLOAD_COMPLETE; together with an unfiltered list it shows the
	 * Clean Up group.
	 */
	private boolean hasCompletedUploads = false;
	private final int reserved = 0;

	/**
	 * Holds the fragment through a weak reference so a queued message does not keep a destroyed
	 * fragment in memory; if the fragment is gone the message does nothing.
	 */
	private static class PurgeWarningHandler extends Handler 
	{

		private final WeakReference<UploadListFragment> fragmentRef;

		public PurgeWarningHandler(UploadListFragment fragment) 
		{
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message message) 
		{
			switch (message.what) 
			{
				case 0:
					// Drops any further queued what-0 messages, so several loads finishing close
					// together lead to a single warning check.
					removeMessages(0);
					UploadListFragment fragment = fragmentRef.get();
					if (fragment != null) 
					{
						fragment.showPurgeWarningIfNeeded();
					}
					break;
			}
		}
	}

	private PurgeWarningHandler handler;

	/**
	 * Cursor column indexes cached by onLoadFinished and read by openUpload; they keep the int
	 * default of 0 until the first load completes.
	 */
	private int idColumn;
	private int fileTypeColumn;
	private int key1Column;
	private int key2Column;
	private int key4Column;
	private int uploadStatusColumn;

	/**
	 * Created in onCreate and shared by every dialog, so all button presses arrive in one listener
	 * keyed by dialog id.
	 */
	private DialogActionListener dialogListener;
	/**
	 * createDialogs registers dialogs 2 through 6 here, while dialog 1 is rebuilt for each row by
	 * showActionDialog and handed over with setDialog.
	 */
	private com.lanralor.mobile.util.DialogHelper dialogManager;

	/**
	 * Launches the survey form from openUpload; its result callback only reschedules uploads.
	 */
	private androidx.activity.result.ActivityResultLauncher<android.content.Intent> intentLauncher;

	/**
	 * Row count above which the purge warning may appear; replaced in onCreate by the
	 * maxKeepUploads preference.
	 */
	private int maxKeepUploads;

	private SharedPreferences prefs;
	/**
	 * Filled by getWorkOrder with found work orders only; nothing in this class removes entries,
	 * so they last for the fragment's life.
	 */
	private HashMap<String, com.lanralor.customer.model.WorkOrder> workOrderCache;
	/**
	 * Argument for forceUpload when dialog 6 is confirmed: null forces every eligible row, a
	 * number limits it to that work order, and the empty string makes forceUpload return without
	 * changes.
	 */
	private String forcedWorkOrderNumber;
	/**
	 * Fallback for the per-work-order option of the same key, read in requeueUploads and
	 * showActionDialog when deciding whether a PENDING_SURVEY_COMPLETE row counts as done.
	 */
	private boolean uploadPicsOnlyWhenWoComplete;

	/**
	 * Fragments are re-created by the framework through a public no-argument constructor, so only
	 * defaults and the handler are set here.
	 */
	public UploadListFragment() 
	{
		super();
		maxKeepUploads = 0;
		handler = new PurgeWarningHandler(this);
		workOrderCache = new HashMap<String, com.lanralor.customer.model.WorkOrder>();
		forcedWorkOrderNumber = "";
	}

	// Show purge warning if needed and not marked to suppress.
	private void showPurgeWarningIfNeeded() 
	{
		// The stored value has three meanings: -1 turns the warning off for good, the default 0
		// allows it now, and a later time in milliseconds snoozes it until then.
		long expires = prefs.getLong("purge_warning_expires", 0);
		// Example: with maxKeepUploads at 5000, a list of 5001 rows passes this check and a list
		// of 5000 rows does not.
		if (adapter.getCount() > maxKeepUploads) 
		{
			// Example: after a snooze set at time T the value is T plus one day, so the warning
			// returns only on a load finishing after that time.
			if ((expires >= 0) && (System.currentTimeMillis() > expires)) 
			{
				showActionDialog(4, null);
			}
		}
	}

	/**
	 * Must run before dialogManager.processQueues in onActivityCreated, since dialogs 2, 4, 5 and
	 * 6 are later shown by id alone through showActionDialog.
	 */
	private void createDialogs() 
	{
		// Purge warning
		com.lanralor.mobile.fragment.AlertDialogFragment notice = com.lanralor.mobile.fragment.AlertDialogFragment
				.newConfirmDialog(
						4,
						getString(com.lanralor.mobile.res.StringIds.purgeWarningMessage),
						getString(com.lanralor.mobile.res.StringIds.purgeWarningTitle),
						"OK", "Do not show again", dialogListener);
		notice.setOkText(getString(com.lanralor.mobile.res.StringIds.purgeWarningNeutral))
				.setIcon(android.R.drawable.ic_dialog_info);
		dialogManager.registerDialog(notice);

		// Delete selected items confirmation
		dialogManager.registerDialog(com.lanralor.mobile.fragment.AlertDialogFragment
				.newConfirmDialog(5, "Any pictures not yet uploaded will be removed. This cannot be undone!", "Discard Pictures?", "Yes", "No", dialogListener));

		com.lanralor.mobile.fragment.ProgressDialogFragment messageDialog = com.lanralor.mobile.fragment.ProgressDialogFragment.newInstance(3, getString(com.lanralor.mobile.res.StringIds.messageDialogText), null, true);
		dialogManager.registerDialog(messageDialog);

		// Clean up prompt
		dialogManager.registerDialog(com.lanralor.mobile.fragment.AlertDialogFragment
				.newConfirmDialog(2, getString(com.lanralor.mobile.res.StringIds.cleanUpMessage), getString(com.lanralor.mobile.res.StringIds.cleanUpTitle), getString(com.lanralor.mobile.res.StringIds.cleanUpConfirm), "No", dialogListener));

		// Force upload prompt
		dialogManager.registerDialog(com.lanralor.mobile.fragment.AlertDialogFragment
				.newConfirmDialog(6, getString(com.lanralor.mobile.res.StringIds.forceUploadMessage), null, getString(com.lanralor.mobile.res.StringIds.forceUploadConfirm), getString(com.lanralor.mobile.res.StringIds.forceUploadCancel), dialogListener));
	}

	// Internal Delete selected items. actionMode can be null if called not
	// within the context of an action mode.
	private void deleteSelectedItems(androidx.appcompat.view.ActionMode actionMode) 
	{
		// Checked ids are adapter item ids, which deleteUploads treats as upload row ids.
		long[] itemIds = listView.getCheckedItemIds();
		if (itemIds.length != 0) 
		{
			String[] uploadIds = new String[itemIds.length];
			for (int i = 0; i < itemIds.length; i++) 
			{
				// PurgeUploadsTask takes its ids as strings, so each long id is converted.
				uploadIds[i] = String.valueOf(itemIds[i]);
			}

			deleteUploads(uploadIds);

			// Exit the selection mode if all items were deleted, else just
			// clear the choices.
			if (itemIds.length == listView.getCount() && actionMode != null) 
			{
				// Example: with 3 rows and all 3 checked the mode ends; setSelectionMode runs
				// first, so the second call from onDestroyActionMode finds the mode already off.
				setSelectionMode(false);
				actionMode.finish();
			} 
			else 
			{
				// Some rows remain, so only the checks are dropped and the action mode stays open.
				listView.clearChoices();
			}
		}
	}

	// Internal setSelectionMode method.
	private void setSelectionMode(boolean flag) 
	{
		// A repeated call with the same flag returns at once, which keeps the double call during
		// action-mode teardown harmless.
		if (selectionMode != flag) 
		{
			selectionMode = flag;
			if (selectionMode) 
			{
				listView.clearChoices();
				// Multiple choice lets taps toggle checks, which getCheckedItemIds and
				// getCheckedItemPositions later read.
				listView.setChoiceMode(android.widget.ListView.CHOICE_MODE_MULTIPLE);
				adapter.setCheckVisible(true);
				// Restart the loader
				getLoaderManager().restartLoader(0, null, this);
				((androidx.appcompat.app.AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
			} 
			else 
			{
				listView.clearChoices();
				// Single choice turns off multi-row checking once selection mode ends.
				listView.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
				adapter.setCheckVisible(false);
				// Restart the loader
				getLoaderManager().restartLoader(0, null, this);
			}
			// Refreshes the subtitle for the new mode; in selection mode it also sets the Select
			// All label.
			updateTitle();
		}
	}

	// Quote a column name for use as an SQL identifier
	private static String quoteIdentifier(String name) 
	{
		// Doubles embedded quotes, so an extra key like a"b becomes "a""b" and cannot close the
		// identifier early.
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Returns true for any status outside the five named ones, including null and states such as
	 * PENDING_MARK_COMPLETE or PENDING_SURVEY_COMPLETE; rows with such states count as pending and
	 * get the force option.
	 */
	private boolean isOtherUploadStatus(String uploadStatus) 
	{
		return !("UPLOAD_ERROR".equalsIgnoreCase(uploadStatus)
				|| "VERSION".equalsIgnoreCase(uploadStatus)
				|| "UPLOAD_RUNNING".equalsIgnoreCase(uploadStatus)
				|| "UPLOAD_COMPLETE".equalsIgnoreCase(uploadStatus) || "PENDING_UPLOAD"
					.equalsIgnoreCase(uploadStatus));
	}

	/**
	 * Moves every row whose status is outside the five named states to PENDING_UPLOAD, optionally
	 * limited to one work order held in key2, then logs the count and schedules uploads.
	 */
	private void forceUpload(String workOrderNumber) 
	{
		// Skip an empty, non-null work order number
		if (TextUtils.isEmpty(workOrderNumber) && workOrderNumber != null) 
		{
			return;
		}

		// The same five states as isOtherUploadStatus, so the rows forced here match those the
		// menu and dialog offered as forceable.
		String where = "uploadStatus NOT IN(?,?,?,?,?)";
		String[] selectionArgs = new String[] { "VERSION", "UPLOAD_ERROR",
		"UPLOAD_RUNNING", "UPLOAD_COMPLETE", "PENDING_UPLOAD" };
		String msg = "";
		// Example: for work order W1 the final arguments are the five states followed by W1,
		// filling all six placeholders.
		if (workOrderNumber != null) 
		{
			msg = " for work order number " + workOrderNumber;
			where += " AND key2 = ?";
			// add work order number to selectionArgs
			selectionArgs = androidx.core.database.DatabaseUtilsCompat.appendSelectionArgs(
					selectionArgs, new String[] { workOrderNumber });
		}
		ContentValues values = new ContentValues();
		values.put("uploadStatus", "PENDING_UPLOAD");
		int n = getActivity().getContentResolver()
				.update(UploadsProvider.contentUri, values, where, selectionArgs);
		com.lanralor.mobile.util.DbLogger.logNotice("UploadManager", "User forced " + n + msg + " to upload.");
		// Scheduling runs even when the update changed no row.
		UploadScheduler.getInstance(getContext()).schedule();
	}

	/**
	 * A work order that is not found is not cached, so each call for it repeats the lookup; a
	 * found one is served from the map on later calls.
	 */
	private com.lanralor.customer.model.WorkOrder getWorkOrder(String workOrderNumber) 
	{
		com.lanralor.customer.model.WorkOrder workOrder = null;
		if (!workOrderCache.containsKey(workOrderNumber)) 
		{
			workOrder = com.lanralor.customer.model.WorkOrderProvider.findWorkOrderByNumber(workOrderNumber, getActivity()
					.getApplicationContext());
			if (workOrder != null) 
			{
				workOrderCache.put(workOrderNumber, workOrder);
			}
		} 
		else 
		{
			workOrder = workOrderCache.get(workOrderNumber);
		}
		return workOrder;
	}

	private void openUpload(Cursor cursor) 
	{
		// The column indexes come from the last onLoadFinished, and the cursor was already moved
		// to the clicked row by getItemAtPosition.
		long id = cursor.getLong(idColumn);
		String uploadStatus = cursor.getString(uploadStatusColumn);
		String fileType = cursor.getString(fileTypeColumn);
		String key1 = cursor.getString(key1Column);
		// Pictures and videos open in the pager unless their upload failed; a failed one falls
		// through to the action dialog in the last branch.
		if ((("picture".equals(fileType) || "video".equals(fileType)) && !"UPLOAD_ERROR".equals(uploadStatus))) 
		{
			Intent intent = new Intent(getActivity().getApplicationContext(),
					com.lanralor.mobile.view.PhotoViewPagerActivity.class);
			intent.putExtra("UPLOAD_ID", id);
			if (filtered) 
			{
				// key1 is passed only when the list was filtered by intent extras.
				intent.putExtra("key1", key1);
			}
			startActivity(intent);
		} 
		else if ("survey".equals(fileType)) 
		{
			// check whether or not this upload has been completed and whether
			// or not it is currently running. If either state exists, don't
			// start the
			// survey activity. otherwise, start the survey activity in the
			// context
			// of the work order for which this survey upload data exists.
			if (!("UPLOAD_COMPLETE".equals(uploadStatus)) && !("UPLOAD_RUNNING".equals(uploadStatus))) 
			{
				// send broadcast to pause uploads since we are about to start
				getActivity().getApplicationContext().sendBroadcast(
						new Intent("PAUSE_UPLOADS"));
				// key2 holds the work order number, and key4 together with key1 are passed to
				// findService.
				String woNumber = cursor.getString(key2Column);

				com.lanralor.customer.model.WorkOrder wo = com.lanralor.customer.model.WorkOrderProvider
						.findWorkOrderByNumber(woNumber, getContext());

				String serviceDate = cursor.getString(key4Column);
				com.lanralor.customer.model.Service svc = com.lanralor.customer.model.ServiceProvider.findService(serviceDate,
						key1, getContext());
				// if either the work order or the service is null, show the
				// upload dialog and trigger the uploads
				if (wo == null || svc == null) 
				{
					// Without a work order or service the survey form cannot be built, so the
					// row's action dialog is shown and the scheduler is asked to run.
					ContentValues values = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cursor, values);
					showActionDialog(1, values);
					UploadScheduler.getInstance(getContext())
							.schedule();
				} 
				else 
				{
					// The upload id travels as a string extra; the launcher's result callback
					// reschedules uploads when the form returns.
					Intent i = com.lanralor.mobile.EvidenceHandlerRegistry
							.getInstance().createSurveyIntent(getContext(), wo, svc);
					i.putExtra("uploadId", Long.toString(id));
					try 
					{
						intentLauncher.launch(i);
					} 
					catch (ActivityNotFoundException anfe) 
					{
						// A missing survey activity is only logged.
						com.lanralor.mobile.util.DbLogger.logError("UploadManager",
								"Cannot launch Survey Activity");
					}
				}
			} 
			else 
			{
				// A completed or running survey is not reopened; only its action dialog appears.
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				showActionDialog(1, values);
			}
		} 
		else 
		{
			// Any other file type, including failed pictures and videos, goes to the action
			// dialog.
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, values);
			showActionDialog(1, values);
		}
	}

	// Mark all failed uploads for a re-attempt
	public static void retryFailedUploads(Context context) 
	{
		// Static and context-based, so it needs no fragment state; it resets failureCount to 0,
		// treats VERSION rows as failed too, and schedules uploads afterwards.
		ContentValues values = new ContentValues();
		values.put("uploadStatus", "PENDING_UPLOAD");
		values.put("failureCount", Integer.valueOf(0));
		// Log count of failed items updated
		ContentResolver contentResolver = context.getContentResolver();
		String[] selectionArgs = { "UPLOAD_ERROR", "VERSION" };
		int nrows = contentResolver.update(UploadsProvider.contentUri, values, "uploadStatus IN(?,?)", selectionArgs);
		com.lanralor.mobile.util.DbLogger.logInfo("UploadManager", "ScheduledUploadService: retrying " + nrows + " failed uploads.");
		UploadScheduler.getInstance(context).schedule();
	}

	// Mark upload record(s) for a retry
	private void requeueUploads(ContentValues[] workItems) 
	{
		// Builds one update per row that is not yet complete, then applies them together as one
		// batch.
		ArrayList<ContentProviderOperation> operations = new ArrayList<>();

		for (ContentValues workItem : workItems) 
		{
			long uploadId = workItem.getAsLong("_id");
			String woNumber = workItem.getAsString("key2");
			String serviceDate = workItem.getAsString("key1");
			String fileName = workItem.getAsString("key3");
			String uuid = workItem.getAsString("uuid");
			String fileType = workItem.getAsString("fileType");
			String uploadStatus = workItem.getAsString("uploadStatus");
			boolean isSurveyEvidence = "survey".equalsIgnoreCase(fileType);
			boolean isSurveyComplete = false;
			// Work-order options override the global fallback; when the work order is missing,
			// isSurveyComplete stays false.
			com.lanralor.customer.model.OptionsBase surveyOptions = getWorkOrder(woNumber);
			if (surveyOptions != null) 
			{
				isSurveyComplete = surveyOptions.getBoolean(com.lanralor.mobile.model.LanralorConfig.ConfigKey.upload_pics_only_when_wo_complete
						.toString(), uploadPicsOnlyWhenWoComplete);
			}
			// Example: a PENDING_SURVEY_COMPLETE row counts as done only when that option is true;
			// otherwise it is reset to PENDING_UPLOAD with failureCount 0.
			boolean uploadCompleted = "UPLOAD_COMPLETE".equals(uploadStatus)
					|| "PENDING_MARK_COMPLETE".equals(uploadStatus)
					|| ("PENDING_SURVEY_COMPLETE".equals(uploadStatus) && isSurveyComplete);
			
			if (!uploadCompleted) 
			{
				ContentValues values = new ContentValues();
				values.put("failureCount", Integer.valueOf(0));
				values.put("uploadStatus", "PENDING_UPLOAD");
				// Each update targets one row by appending its _id to the content URI.
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newUpdate(ContentUris.withAppendedId(
								UploadsProvider.contentUri,
										uploadId));
				builder.withValues(values);
				operations.add(builder.build());
			}
		}

		// A selection made only of completed rows leaves the list empty, and then neither the
		// batch nor the scheduler runs.
		if (operations.size() > 0) 
		{
			try 
			{
				getActivity().getContentResolver()
						.applyBatch(UploadsProvider.authority, operations);
			} 
			catch (RemoteException e) 
			{
				com.lanralor.mobile.util.DbLogger.logWarning("UploadManager",
						"Failed to apply transaction: " + e.getMessage());
			} 
			catch (OperationApplicationException e) 
			{
				com.lanralor.mobile.util.DbLogger.logWarning("UploadManager",
						"Failed to apply transaction: " + e.getMessage());
			}
			// The scheduler runs even after a batch failure, which is only logged.
			UploadScheduler.getInstance(getContext())
					.schedule();
		}
	}

	private void deleteUploads(String... uploadIds) 
	{
		// The task receives the ids as varargs; the Clean Up path calls this with no ids at all.
		com.lanralor.mobile.service.PurgeUploadsTask purgeTask = new com.lanralor.mobile.service.PurgeUploadsTask(
				getActivity().getApplicationContext(), false, 0);

		try 
		{
			// On the thread pool the purge runs in parallel with other tasks; a saturated pool
			// throws RejectedExecutionException.
			purgeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uploadIds);
		} 
		catch (RejectedExecutionException rejectExecEx) 
		{
			// On rejection, if the adapter still reports pending deletes, a task without ids is
			// queued on the default serial executor; otherwise the user is told to try again.
			if (adapter.getPendingDeleteCount() > 0) 
			{
				new com.lanralor.mobile.service.PurgeUploadsTask(
						getActivity().getApplicationContext(), false, 0).execute();
			} 
			else 
			{
				Toast.makeText(getActivity(),
						"Unable to delete. Please try again later.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Called on each adapter change and after check changes; it reads list state and writes only
	 * titles and allSelected.
	 */
	private void updateTitle()
	{
		if (selectionMode && actionMode != null) 
		{
			long idsLength = listView.getCheckedItemIds().length;
			actionMode.setSubtitle(Long.toString(idsLength)
					+ com.lanralor.mobile.util.Pluralizer.pluralizeForCount(" Item", (int) idsLength)
					+ " Selected");
			// Example: with 4 of 4 rows checked, item 3 reads Select None and allSelected becomes
			// true; with 3 of 4 it reads Select All.
			if ((int) idsLength == listView.getCount()) 
			{
				MenuItem selectAll = actionMenu.findItem(3);
				if (selectAll != null) 
				{
					selectAll.setTitle("Select None");
				}
				allSelected = true;
			} 
			else 
			{
				MenuItem selectAll = actionMenu.findItem(3);
				if (selectAll != null) 
				{
					selectAll.setTitle("Select All");
				}
				allSelected = false;
			}
			// invalidate reruns onPrepareActionMode, which enables Delete and Retry only while at
			// least one row is checked.
			actionMode.invalidate();
		} 
		else 
		{
			androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity())
					.getSupportActionBar();
			// Counts the rows the adapter holds, so the subtitle reflects the filtered query.
			int count = listView.getAdapter().getCount();
			if (count > 0) 
			{
				actionBar.setSubtitle(Integer.toString(count) + " Items");
			} 
			else 
			{
				actionBar.setSubtitle("Your uploads list is empty.");
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		// Get a reference to the shared preferences.
		prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		// Reset to true each time, so only a present ALLOW_RETRY extra can turn retry off.
		allowRetry = true;
		Bundle bundle = getActivity().getIntent().getExtras();

		if (null != bundle && !bundle.isEmpty()) 
		{

			// A false ALLOW_RETRY extra disables retrying
			if (bundle.containsKey("ALLOW_RETRY")) 
			{
				allowRetry = bundle.getBoolean("ALLOW_RETRY");
				// Removed so it is neither counted nor turned into a column filter below.
				bundle.remove("ALLOW_RETRY");
			}

			// dynamically create the select
			selection = "fileType!=?";

			// i counts slots beyond the key count: EDIT_MODE uses a key but no filter, so it needs
			// none; otherwise one slot is added for the tracking argument.
			int i;
			if (bundle.containsKey("EDIT_MODE")) 
			{
				i = 0;
			} 
			else 
			{
				// We will include the created common filter query param into
				// selectionArgs[0]
				i = 1;
			}

			// add one for the built in "tracking" filter query param
			selectionArgs = new String[bundle.keySet().size() + i];

			// add the standard non-tracking filter selection arguments to
			// selection args
			selectionArgs[0] = "tracking";
			// Example: extras key2=W1 give fileType!=? AND "key2"=? with arguments tracking and
			// W1; adding EDIT_MODE adds a key but no slot, so the array still holds two; i now
			// serves as the write index.
			i = 1;

			for (String key : bundle.keySet()) 
			{
				// do not include edit_mode in the query filter
				if (key.equals("EDIT_MODE")) 
				{
					continue;
				}

				filtered = true;
				// selection always starts non-empty here, so every filter is joined with AND.
				if (selection.length() > 0) 
				{
					selection += " AND ";
				}
				selection += quoteIdentifier(key) + "=?";
				selectionArgs[i++] = bundle.getString(key);
			}
		}

		contentResolver = getActivity().getApplicationContext()
				.getContentResolver();

		// getListView needs the view from onCreateView, which exists by the time onActivityCreated
		// runs.
		listView = getListView();
		((androidx.appcompat.app.AppCompatActivity) getActivity())
				.getSupportActionBar().setSubtitle("No Uploads Pending");

		// Starts without a cursor; the loader fills it in onLoadFinished, and the observer keeps
		// the subtitle current on every change.
		adapter = new com.lanralor.mobile.view.UploadStatusAdapter(getActivity(), null);
		adapter.registerDataSetObserver(new android.database.DataSetObserver() 
		{
			@Override
			public void onChanged() 
			{
				updateTitle();
			}
		});
		// initLoader reuses an existing loader with id 0 after re-creation instead of querying
		// again.
		getLoaderManager().initLoader(0, null, this);

		listView.setItemsCanFocus(false);
		listView.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
		listView.setFastScrollEnabled(true);
		// The adapter must be attached before updateTitle below, which reads
		// listView.getAdapter().
		setListAdapter(adapter);
		listView.setFocusable(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) 
			{
				// In multiple-choice mode the ListView has already toggled the row's check, so
				// only the counts need refreshing.
				if (selectionMode) 
				{
					updateTitle();
				} 
				else 
				{
					// Recorded for the callbacks of dialog 1, which openUpload may show.
					longClickPosition = position;
					Cursor cursor = (Cursor) parent.getItemAtPosition(position);
					openUpload(cursor);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// A long press always opens the action dialog, even in selection mode.
				longClickPosition = position;
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues((Cursor) parent.getItemAtPosition(position), values);
				showActionDialog(1, values);
				return true;
			}
		});
		updateTitle();
		// Lets DialogHelper process its queues now that the list and listeners exist.
		dialogManager.processQueues();

		// If this activity was started with the "editMode" intent hint,
		// immediately switch to "selectionMode".
		setSelectionMode(editMode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// Kept as a string preference, so it is parsed here; the default allows 5000 rows before
		// the warning.
		maxKeepUploads = Integer.valueOf(prefs.getString("maxKeepUploads", "5000"));
		uploadPicsOnlyWhenWoComplete = prefs.getBoolean(com.lanralor.mobile.model.LanralorConfig.ConfigKey.upload_pics_only_when_wo_complete.name(), false);

		setHasOptionsMenu(true);

		dialogListener = new DialogActionListener();
		// Passing savedInstanceState lets DialogHelper restore the state saved by
		// onSaveInstanceState.
		dialogManager = new com.lanralor.mobile.util.DialogHelper(getFragmentManager(), savedInstanceState, dialogListener);
		createDialogs();

		editMode = getActivity().getIntent().getBooleanExtra("EDIT_MODE", false);

		// Register for activity result, used to launch the survey form
		intentLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), new androidx.activity.result.ActivityResultCallback<ActivityResult>() 
		{
			@Override
			public void onActivityResult(ActivityResult result) 
			{
				// Every return from the survey form, whatever its result code, reschedules
				// uploads, which openUpload paused before launching it.
				UploadScheduler.getInstance(getContext()).schedule();
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Item and group ids match from 0 to 3, so onPrepareOptionsMenu can toggle each item by
		// group; show-as-action 2 means always and 0 means never.
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(0, 0, 0, "Edit").setIcon(
				com.lanralor.mobile.res.DrawableIds.editIcon),
				2);
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(1, 1, 1, "Clean Up"), 2);
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(2, 2, 2, "Retry All Failed"), 2);
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(3, 3, 3, getString(com.lanralor.mobile.res.StringIds.forceUploadMenuTitle)), 0);
		super.onCreateOptionsMenu(menu, inflater);
		optionsMenu = menu;
	}

	@Override
	public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(com.lanralor.mobile.res.LayoutIds.uploadList, container, false);
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case 0:
				setSelectionMode(true);
				break;

			case 1:
				showActionDialog(2, null);
				break;

			case 2:
				// Resets every failed and VERSION row regardless of any list filter.
				retryFailedUploads(getActivity()
						.getApplicationContext());
				break;

			case 3:
				// null widens forceUpload to every work order once dialog 6 is confirmed.
				forcedWorkOrderNumber=null;
				showActionDialog(6, null);
				return false;

			default:
				return false;
		}

		return true;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		// Retry All Failed shows for an unfiltered list that has a failed row and allows retry.
		if (hasFailedUploads && !filtered) 
		{
			if (allowRetry)
				menu.setGroupVisible(2, true);
		} 
		else 
		{
			menu.setGroupVisible(2, false);
		}

		// Clean Up shows only for an unfiltered list that has at least one completed row.
		if (hasCompletedUploads && !filtered) 
		{
			menu.setGroupVisible(1, true);
		} 
		else 
		{
			menu.setGroupVisible(1, false);
		}

		// The force-upload item follows hasPendingUploads, whatever the filter.
		menu.setGroupVisible(3, hasPendingUploads);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		// Saves dialog state so onCreate can restore it through the DialogHelper constructor.
		dialogManager.saveState(outState);

		super.onSaveInstanceState(outState);
	}

	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		// _id supplies adapter ids, recNo and filePath feed the thumbnails in showActionDialog,
		// and the other columns feed openUpload and the dialogs.
		String[] projection = new String[]
				{ "_id",
						"gpsTimestamp",
						"fileType",
						"key1",
						"key2",
						"key3",
						"key4",
						"evidenceType",
						"failureCount",
						"uploadStatus",
						"errorMsg",
						"recNo",
						"uuid", "filePath" };

		// Ranks VERSION and UPLOAD_ERROR as 1, UPLOAD_RUNNING 2, PENDING_MARK_COMPLETE 3,
		// PENDING_SURVEY_COMPLETE 4, PENDING_UPLOAD 5 and every other status 6, with the newest
		// _id first within each rank.
		androidx.loader.content.Loader<Cursor> uploadsLoader = new androidx.loader.content.CursorLoader(
				getActivity(), UploadsProvider.contentUri, projection,
				selection, selectionArgs,
				"CASE  WHEN uploadStatus LIKE 'VERSION' THEN 1  WHEN uploadStatus LIKE 'UPLOAD_ERROR' THEN 1  WHEN uploadStatus LIKE 'PENDING_MARK_COMPLETE' THEN 3  WHEN uploadStatus LIKE 'PENDING_SURVEY_COMPLETE' THEN 4  WHEN uploadStatus LIKE 'PENDING_UPLOAD' THEN 5  WHEN uploadStatus = 'UPLOAD_RUNNING' THEN 2 ELSE 6 END, _id DESC");

		return uploadsLoader;
	}

	@Override
	public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) 
	{
		if (loader.getId() == 0) 
		{
			// Swapping the cursor fires the data-set observer, so the subtitle updates before the
			// flags below are recomputed.
			adapter.changeCursor(data);

			hasFailedUploads = false;
			hasPendingUploads = false;

			// The scans below move the cursor the adapter now uses, so its position is saved and
			// restored afterwards.
			int oldpos = data.getPosition();

			// Cached for openUpload, which reads rows without looking up columns again.
			idColumn = data.getColumnIndex("_id");
			fileTypeColumn = data.getColumnIndex("fileType");
			key1Column = data.getColumnIndex("key1");
			key2Column = data.getColumnIndex("key2");
			key4Column = data.getColumnIndex("key4");
			uploadStatusColumn = data.getColumnIndex("uploadStatus");



			if (data.moveToFirst()) 
			{
				do 
				{
					// A null or non-string status counts as an empty string, which
					// isOtherUploadStatus treats as pending.
					String uploadStatus = "";
					if (!data.isNull(uploadStatusColumn)
							&& data.getType(uploadStatusColumn) == Cursor.FIELD_TYPE_STRING) 
					{
						uploadStatus = data.getString(uploadStatusColumn);
						if (uploadStatus.equals("UPLOAD_ERROR")) 
						{
							hasFailedUploads = true;
						}
					}

					// The loop ends early once both flags are true, since further rows cannot
					// change them.
					if (!hasPendingUploads
							&& isOtherUploadStatus(uploadStatus)) 
					{
						hasPendingUploads = true;
					}

				} 
				while((!hasPendingUploads || !hasFailedUploads) && data.moveToNext());
			} 
			else 
			{
				// Empty cursor
			}

			// A separate pass stops at the first UPLOAD_COMPLETE row.
			hasCompletedUploads = false;
			if (data.moveToFirst()) 
			{
				do 
				{
					if (!data.isNull(uploadStatusColumn)
							&& data.getType(uploadStatusColumn) == Cursor.FIELD_TYPE_STRING) 
					{
						String uploadStatus = data.getString(uploadStatusColumn);
						if (uploadStatus.equals("UPLOAD_COMPLETE")) 
						{
							hasCompletedUploads = true;
							break;
						}
					}
				} 
				while( data.moveToNext());
			} 
			else 
			{
				// Empty cursor
			}

			data.moveToPosition(oldpos);
			// Before the menu exists there is nothing to invalidate; once it does, the menu groups
			// are recomputed from the new flags.
			if (optionsMenu != null) 
			{
				// Rerun onPrepareOptionsMenu(Menu)
				getActivity().supportInvalidateOptionsMenu();
			}

			// Post the purge warning check so it runs after this completes
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) 
	{
		// Detaches the cursor so the list no longer reads from it after the loader resets.
		adapter.changeCursor(null);
	}

	/**
	 * Dialog 1 is rebuilt from the row's values on each call, while every other id is shown as
	 * registered in createDialogs.
	 */
	void showActionDialog(int dialogId, ContentValues values) 
	{
		if (dialogId == 1) 
		{
			SharedPreferences spref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			String woName = spref.getString(com.lanralor.mobile.model.LanralorConfig.ConfigKey.wo_label.toString(), "Work Order");
			String surveyName = spref.getString(com.lanralor.mobile.model.LanralorConfig.ConfigKey.survey_label
					.toString(), "Survey");

			if (values != null) 
			{
				String fileType = values.getAsString("fileType");
				String itemTitle = values.getAsString("key2");
				// recNo doubles as the MediaStore id for the thumbnail lookup; a negative value
				// sends the row to the file-path branch.
				long id = values.getAsLong("recNo");
				if ("survey".equalsIgnoreCase(fileType)) 
				{
					// Example: labels Survey and Work Order with key2 W7 give the title Survey for
					// work order W7.
					itemTitle = surveyName + " for " + woName.toLowerCase(java.util.Locale.US)
							+ " " + itemTitle;
				} 
				else 
				{
					String modifier = values
							.getAsString("key4");
					if (modifier == null) 
					{
						modifier = "";
					}
					// A null key4 becomes empty, so a picture row with key2 W7 and no key4 gets
					// the title W7 followed by a space.
					itemTitle = itemTitle + " " + modifier;
				}

				android.graphics.Bitmap bitmap = null;
				// Default thumbnail kept for file types with no branch below.
				BitmapDrawable tmpDrawable = (BitmapDrawable) getResources()
						.getDrawable(
								com.lanralor.mobile.res.DrawableIds.defaultThumbnail);

				// A completion row or a negative recNo takes the file-path branch, which handles
				// only pictures and videos; anything else keeps the default.
				if (!"completion".equalsIgnoreCase(fileType) && id >= 0) 
				{
					if ("video".equals(fileType)) 
					{
						bitmap = android.provider.MediaStore.Video.Thumbnails.getThumbnail(contentResolver,
								id, android.provider.MediaStore.Video.Thumbnails.MINI_KIND, null);
						tmpDrawable = new BitmapDrawable(getResources(), bitmap);
					} 
					else if ("picture".equals(fileType)) 
					{
						bitmap = android.provider.MediaStore.Images.Thumbnails.getThumbnail(contentResolver,
								id, android.provider.MediaStore.Images.Thumbnails.MINI_KIND, null);
						tmpDrawable = new BitmapDrawable(getResources(), bitmap);
					}
				} 
				else 
				{
					if ("picture".equals(fileType)) 
					{
						bitmap = BitmapFactory.decodeFile(values.getAsString("filePath"));
						// Scales the decoded image to a 384 by 512 thumbnail.
						bitmap = ThumbnailUtils.extractThumbnail(bitmap, 384, 512);
						tmpDrawable = new BitmapDrawable(getResources(), bitmap);
					} 
					else if ("video".equals(fileType)) 
					{
						bitmap = ThumbnailUtils
								.createVideoThumbnail(
										values.getAsString("filePath"),
										android.provider.MediaStore.Video.Thumbnails.MINI_KIND);
						tmpDrawable = new BitmapDrawable(getResources(), bitmap);
					}
				}

				com.lanralor.mobile.fragment.NoteDialogFragment notificationDlg = com.lanralor.mobile.fragment.NoteDialogFragment.newInstance(1, itemTitle, tmpDrawable, dialogListener);

				String uploadStatus = values.getAsString("uploadStatus");
				// Rows in states outside the five named ones get FORCE mode and carry their work
				// order number for dialog 6.
				if (isOtherUploadStatus(uploadStatus)) 
				{
					notificationDlg.getArguments().putSerializable(
							"MODE",
							com.lanralor.mobile.fragment.NoteDialogFragment.ButtonMode.FORCE);
					notificationDlg.getArguments().putString("KEY2",
							values.getAsString("key2"));
				}

				boolean isSurveyComplete = false;
				String woNumber = values.getAsString("key2");
				com.lanralor.customer.model.OptionsBase surveyOptions = getWorkOrder(woNumber);
				if(surveyOptions != null) 
				{
					isSurveyComplete = surveyOptions.getBoolean(com.lanralor.mobile.model.LanralorConfig.ConfigKey.upload_pics_only_when_wo_complete.toString(),
							uploadPicsOnlyWhenWoComplete);
				}
				boolean uploadCompleted = "UPLOAD_COMPLETE".equals(uploadStatus)
						|| "PENDING_MARK_COMPLETE".equals(uploadStatus)
						|| ("PENDING_SURVEY_COMPLETE".equals(uploadStatus) && isSurveyComplete);
				boolean enableRetry = allowRetry;

				// The positive button stays enabled only in FORCE mode, or when retry is allowed
				// and the row is not complete.
				if (!enableRetry || uploadCompleted) 
				{
					// Disable the positive button unless the dialog is in force mode
					com.lanralor.mobile.fragment.NoteDialogFragment.ButtonMode mode = (com.lanralor.mobile.fragment.NoteDialogFragment.ButtonMode) notificationDlg
							.getArguments().getSerializable("MODE");
					if (mode == null || mode.equals(com.lanralor.mobile.fragment.NoteDialogFragment.ButtonMode.RETRY)) 
					{
						notificationDlg.setPositiveEnabled(false);
					}
				}

				// Replaces the previous dialog 1, so its callbacks act on this row.
				dialogManager.setDialog(notificationDlg);
			}
		}

		dialogManager.showDialog(dialogId);
	}

	/**
	 * Routes each button press of the numbered dialogs; the ids match those registered in
	 * createDialogs and built in showActionDialog.
	 */
	private class DialogActionListener extends com.lanralor.mobile.fragment.EmptyDialogResponseListener 
	{
		@Override
		public void onClearClicked(int dialogId) 
		{

			if (dialogId == 4) // Settings (from warning)
			{
				Intent intent = new Intent(getContext().getApplicationContext(),
						com.lanralor.customer.view.LanralorPreferences.class);
				startActivity(intent);
			}
		}

		@Override
		public void onItemDismissed(int dialogId) 
		{
			switch (dialogId) 
			{
				case 1:
					// Attempt to upload immediately.
					Bundle args = dialogManager
							.getDialog(dialogId).getArguments();
					// FORCE was set by showActionDialog for rows whose state lies outside the five
					// named ones.
					com.lanralor.mobile.fragment.NoteDialogFragment.ButtonMode mode = (com.lanralor.mobile.fragment.NoteDialogFragment.ButtonMode) args.getSerializable("MODE");
					if (mode == com.lanralor.mobile.fragment.NoteDialogFragment.ButtonMode.FORCE) 
					{
						// The work order number is held here until dialog 6 is confirmed.
						forcedWorkOrderNumber = args.getString("KEY2");
						// delegate this to confirm action
						showActionDialog(6, null);
					} 
					else 
					{
						// Dialog 1 actions work on the row at longClickPosition, which a click or
						// long click sets.
						ContentValues[] workItems = new ContentValues[] { new ContentValues() };
						// The row is read again from the adapter at the stored position, not from
						// the dialog's arguments.
						Cursor c = (Cursor) getListAdapter().getItem(longClickPosition);
						DatabaseUtils.cursorRowToContentValues(c, workItems[0]);
						requeueUploads(workItems);
					}
					break;

				// Clean Up passes no ids to the purge task.
				case 2:
					// Clean up uploads.
					deleteUploads();
					break;

				case 4:
					// Set "warning period" for one day to avoid warning
					// again.
					long duration = 86400000L;
					// 86400000 ms is 24 hours; showPurgeWarningIfNeeded stays silent until this
					// time has passed.
					long exp = System.currentTimeMillis() + duration;
					prefs.edit().putLong("purge_warning_expires", exp).apply();
					break;

				case 5:
					// Uses the action mode field, which is null outside selection mode, so the
					// mode is then left as it is.
					deleteSelectedItems(actionMode);
					break;

				case 6:
					forceUpload(forcedWorkOrderNumber);
					// Resetting to empty makes a later confirmation without a fresh number leave
					// every row unchanged in forceUpload.
					forcedWorkOrderNumber = "";
					break;

			}
		}

		@Override
		public void onNegativeClicked(int dialogId) 
		{
			// For dialog 1 the adapter id at the stored position is the row to delete; for dialog
			// 4 the value -1 is the permanent-off value showPurgeWarningIfNeeded checks for.
			if (dialogId == 1) 
			{
				// Delete the single upload record.
				deleteUploads(String.valueOf(getListAdapter().getItemId(longClickPosition)));
			} 
			else if (dialogId == 4) {
				// Disable the warning
				prefs.edit().putLong("purge_warning_expires", -1).apply();
			}
		}
	};

	/**
	 * Builds and runs the multi-choice action mode started by setSelectionMode; group ids equal
	 * item ids: 1 Delete, 2 Retry, 3 Select All, 4 Flip.
	 */
	private final class ActionModeCallback implements androidx.appcompat.view.ActionMode.Callback 
	{
		private void setAllItemsChecked(boolean isChecked) 
		{
			for (int i = 0; i < listView.getCount(); i++) 
			{
				listView.setItemChecked(i, isChecked);
			}
			allSelected = !isChecked;
		}

		@Override
		public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode actionMode, Menu menu) 
		{
			// Delete and Retry are disabled while nothing is checked; updateTitle triggers this
			// pass through invalidate.
			if (listView.getCheckedItemIds().length <= 0) 
			{
				menu.setGroupEnabled(2, false);
				menu.setGroupEnabled(1, false);
			} 
			else 
			{
				menu.setGroupEnabled(2, true);
				menu.setGroupEnabled(1, true);
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(androidx.appcompat.view.ActionMode actionMode) 
		{
			// In edit mode the activity exists only for selection, so leaving the mode closes it.
			if (editMode) 
			{
				getActivity().finish();
			}
			// setSelectionMode(false) does nothing if the caller already left selection mode.
			setSelectionMode(false);
			// Clearing these makes updateTitle fall back to the action bar subtitle.
			UploadListFragment.this.actionMode = null;
			actionMenu = null;
		}

		@Override
		public boolean onActionItemClicked(androidx.appcompat.view.ActionMode actionMode, MenuItem item) 
		{
			int id = item.getItemId();
			switch (id) 
			{

				case 1:
					// Deletion waits for the confirmation of dialog 5, which reads the checked ids
					// at that point.
					showActionDialog(5, null);
					break;

				case 2:
					// The positions array can hold false entries for rows that were unchecked, so
					// each value is tested.
					SparseBooleanArray itemPositions = listView.getCheckedItemPositions();
					ArrayList<ContentValues> checkedItems = new ArrayList<>();
					for (int i = 0; i < itemPositions.size(); i++) 
					{
						if (!itemPositions.valueAt(i)) 
						{
							continue;
						}
						ContentValues workItem = new ContentValues();
						Cursor c = (Cursor) listView
								.getItemAtPosition(itemPositions.keyAt(i));
						DatabaseUtils.cursorRowToContentValues(c, workItem);
						checkedItems.add(workItem);
					}
					// The rows are copied before the checks are cleared, since clearing would
					// empty the selection.
					ContentValues[] workItems = checkedItems.toArray(new ContentValues[0]);
					setAllItemsChecked(false);
					requeueUploads(workItems);
					break;

				case 3:
					setAllItemsChecked(!allSelected);
					updateTitle();
					break;

				case 4:
					// Example: with rows 0 and 2 of 3 checked, Flip leaves only row 1 checked.
					for (int i = 0; i < listView.getCount(); i++) 
					{
						listView.setItemChecked(i, !listView.isItemChecked(i));
					}
					updateTitle();
					break;

				default:
					// Exit action mode since we've already seen all 
					// the valid menu item IDs
					setSelectionMode(false);
					// setSelectionMode runs first, so the same call from onDestroyActionMode is a
					// no-op.
					actionMode.finish();
					return true;
			}
			return true;
		};

		@Override
		public boolean onCreateActionMode(androidx.appcompat.view.ActionMode actionMode, Menu menu) 
		{
			// Retry is added only when allowed; storing the mode and menu here gives updateTitle
			// what it needs for the subtitle and the Select All label.
			androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(1, 1, 0, "Delete").setIcon(
					com.lanralor.mobile.res.DrawableIds.deleteIcon),
					2);
			androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(3, 3, 3, "Select All"), 2);

			if (allowRetry)
				androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(2, 2, 2, "Retry"), 2);
			androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(4, 4, 4, "Flip"), 2);

			actionMode.setTitle("Edit");
			UploadListFragment.this.actionMode = actionMode;
			actionMenu = menu;
			return true;
		}
	};

}
