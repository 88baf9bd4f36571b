package com.lanralor.mobile.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.fragment.AlertDialogFragment;
import com.lanralor.mobile.fragment.EmptyDialogResponseListener;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.DrawableIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.StringIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.PurgeUploadsTask;
import com.lanralor.mobile.service.Refreshable;
import com.lanralor.mobile.util.DialogHelper;
import com.lanralor.mobile.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The purpose of this activity is to show pictures in full view with the ability to swipe across them.
 */
public class PhotoViewPagerActivity extends AppCompatActivity implements Refreshable
{
	/**
	 * The uploads that are loaded.
	 */
	private List<UploadVO> uploads;
	
	/**
	 * The readable file paths of the loaded uploads, used as labels.
	 */
	private List<String> uploadLabels;
	
	/**
	 * The label used for work order ID. Typically this just 'Work Order' but can be overridden by a configuration property.
	 */
	private String workOrderLabel = "Work Order";

	/**
	 * If there are work order associated with the loaded photos, the ID will be set here.
	 */
	private String workOrderId = null;
	
	/**
	 * The dialog controller which manages display of alerts.
	 */
	private DialogHelper dialogController;
	
	/**
	 * The view pager which displays the carousel.
	 */
	private ViewPager2 viewPager;
	
	/**
	 * The menu reference so that it can be refreshed.
	 */
	private Menu menu;
	
	/**
	 * The index of the last item that was viewed.
	 */
	private int currentIndex = 0;
	
	/**
	 * The ID of the item that should be focused if a specific item is supposed to be selected.
	 */
	private long uploadId = -1;
	
	/**
	 * Standard context object, useful for lower level components with context requirements.
	 */
	private Context context;
	
	/**
	 * Listener for the delete confirmation dialog.
	 */
	private ConfirmDeleteListener deleteListener;
	
	/**
	 * Launcher for the photo editor, which reports back a result.
	 */
	private ActivityResultLauncher<Intent> editLauncher;
	
	/**
	 * Load uploads. If a particular index is specified in the intent extras, it will be focused.
	 */
	private int loadUploads() {
		// Read the launch extras that narrow which uploads are shown and which one is focused
		// first.
		Bundle bundle = getIntent().getExtras();
		int index = 0;
		String pictureQuestionId = null;
		if (bundle != null){
			if (bundle.getBundle("BUSINESS_DATA") != null){
				workOrderId = bundle.getBundle("BUSINESS_DATA").getString("WORK_ORDER_ID");
			}
			// Checked after BUSINESS_DATA, so a "key1" extra overrides the work order ID found
			// there.
			if (bundle.containsKey("key1")){
				workOrderId = bundle.getString("key1");
			}
			if (bundle.containsKey("UPLOAD_ID")){
				uploadId = bundle.getLong("UPLOAD_ID");
			}
			if (bundle.containsKey("surveyQuestionId")){
				pictureQuestionId = bundle.getString("surveyQuestionId");
			}
		}
		
		// Show pictures and videos, never audio
		String where = "fileType IN(?,?) AND (managed_path IS NOT NULL OR filePath IS NOT NULL)";
		// The argument order must match the order of the ? placeholders, so each filter below
		// appends its clause and its argument together.
		String[] args = new String[] { "picture", "video"};
		
		if (workOrderId != null){
			args = DatabaseUtils.appendSelectionArgs(args, new String[] { workOrderId });
			where += " AND key1=?";
		}
		if (pictureQuestionId != null){
			where += " AND surveyQuestionId=?";
			args = DatabaseUtils.appendSelectionArgs(args, new String[] { pictureQuestionId });
		}
		
		
		// Newest first, so position 0 is the upload with the highest _id.
		Cursor cursor = getContentResolver().query(UploadsProvider.contentUri, null, where, args, "_id DESC");
		if (cursor != null) {
			uploads = new ArrayList<UploadVO>(cursor.getCount());
			uploadLabels = new ArrayList<String>(cursor.getCount());
			
			int count = 0;
			int foundIndex = -1;
			while (cursor.moveToNext()) {
				UploadVO upload = UploadsProvider.fromCursor(cursor);
				// Label = readable file path because it is displayed to the user
				String readablePath = ImageUtils.getReadablePath(upload);
				// Rows without a readable path are dropped from both lists together, keeping
				// uploads and uploadLabels the same length and index-aligned for the adapter.
				if (readablePath != null) {
					uploads.add(upload);
					uploadLabels.add(readablePath);
					
					// Column 0 of the row is compared with the requested uploadId; -1 means no
					// particular upload was asked for.
					if (cursor.getInt(0) == uploadId)
						foundIndex = count;
					count ++;
				}
			}
			cursor.close();
			// With no usable rows foundIndex stays -1, so the method returns -1, the value
			// onResume treats as "nothing to show".
			if (count == 0)
			{
				Toast.makeText(getBaseContext(), "No photos available currently for the selected " + workOrderLabel + ".", Toast.LENGTH_LONG).show();
			}
			else if (foundIndex == -1)
			{
				// Photos exist but the requested one was not among them, so focus starts at 0, the
				// newest.
				return index;
			}
			index = foundIndex;
		}
		else {
			if (workOrderId != null)
				Toast.makeText(getBaseContext(), "No photos available currently for the selected " + workOrderLabel + ".", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getBaseContext(), "No photos available currently.", Toast.LENGTH_LONG).show();			
			// On a null cursor the lists keep their previous contents, and -1 tells onResume not
			// to move the pager.
			index = -1;
		}
		return index;
	}
	
	private void showDeleteDialog() {
		dialogController.registerDialog(AlertDialogFragment.newConfirmDialog(0, 
				getResources().getString(StringIds.confirmDeleteMessage),  
				getResources().getString(StringIds.confirmDeleteTitle), 
				getResources().getString(StringIds.confirmDeletePositive), 
				getResources().getString(StringIds.confirmDeleteNegative),
				deleteListener));
	}
	
	/**
	 * Delete the selected upload as long as it has been uploaded unless force is true
	 * @param force
	 */
	private void deleteCurrent(boolean force) {
		// Remembered so refresh() can place the pager near the deleted item once the task reloads
		// the list.
		currentIndex = viewPager.getCurrentItem();
		PhotoAdapter adapter = (PhotoAdapter)viewPager.getAdapter();
		if (adapter != null) {
			int lastIndex = adapter.getItemCount() - 1;
			if (lastIndex != -1) {
				UploadVO upload = uploads.get(viewPager.getCurrentItem());
				
				// Uploads not yet complete need the user's confirmation; a positive answer calls
				// back here with force set to true.
				if (!upload.uploadStatus.equals("UPLOAD_COMPLETE") && !force) {
					dialogController.showDialog(0);
				} else 
				{
					// Deleting the only remaining item clears the pager's views before the list
					// empties.
					if (lastIndex == 0) {
						viewPager.removeAllViews();
					}
					// The activity is passed as the Refreshable the purge task receives.
					new PurgeUploadsTask(this.context, false, this).execute(String.valueOf(upload._id));
				}
			}
			else
				Toast.makeText(getApplicationContext(), "There are no files to delete.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Get the currently selected upload.
	 */
	private UploadVO currentUpload()
	{
		if (uploads.isEmpty())
			return null;
			
		int pos = viewPager.getCurrentItem();
		// The pager position can be past the end of a list that just shrank; that case returns
		// null like an empty list does.
		try
		{
			return uploads.get(pos);
		}
		catch (IndexOutOfBoundsException ex)
		{
			return null;
		}

	}
	
	/**
	 * Edit the currently selected file.
	 */
	private void editCurrent()
	{
		UploadVO currentUpload = currentUpload();
		if (currentUpload == null)
		{
			Toast.makeText(getApplicationContext(), "There are no files to edit.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		Intent intent = new Intent(getApplicationContext(), PhotoEditorActivity.class);
		String filePath = currentUpload.filePath;
		String path = null;
	
		// Managed path takes precedence
		String managedPath = currentUpload.getManagedPath();
		if (managedPath != null) {
			File managePathAsFile = new File(managedPath);
			if (managePathAsFile.exists() && managePathAsFile.canRead()) {
				path = managedPath;
				// The "location" extra records which field the editor's path came from.
				intent.putExtra("location", "managed_path");
			}
		}
		// Otherwise fall back to the filePath
		
		// If it exists as raw file we can use it
		if (path == null && filePath != null) {
			File file = new File(filePath);
			if (file.exists() && file.canRead()) {
				path = filePath;
				intent.putExtra("location", "filePath");
			} else {
				// A path that is not a readable file is accepted only when it is a content URI
				// that can actually be opened.
				Uri uri = Uri.parse(filePath);
				if (uri != null) {
					String scheme = uri.getScheme();
					if (scheme != null && scheme.equals(ContentResolver.SCHEME_CONTENT ) && ImageUtils.canOpenUri(uri, context)) {
						path = filePath;
						intent.putExtra("location", "filePath");
					}
				}
			}
		}
		
		// Path to filesystem where the file can be edited
		intent.putExtra("FILE_PATH", path);
		
		// The editor is launched only when one of the sources above produced a usable path.
		if (path!=null)
			this.editLauncher.launch(intent);
		else
			Toast.makeText(getApplicationContext(), "File does not exist on device", Toast.LENGTH_SHORT).show();
		
	}
	
	/**
	 * Update the menu for the given item.
	 * @param index the index of the item to configure the menu for.
	 */
	private void updateMenuForItem(int index){
		if (uploads!=null && index<uploads.size() && index!=-1){
			// Menu group 0 holds only Edit, so videos hide Edit while Delete, in group 1, stays
			// visible.
			if ("video".equals(uploads.get(index).fileType))
			{
				if (this.menu!=null)
					this.menu.setGroupVisible(0, false);
			}
			else{
				if (this.menu!=null)
					this.menu.setGroupVisible(0, true);
			}
		}
	}
	
	@Override
	public void refresh() {
		// Actually we just reload it since user could have updated
		loadUploads();
		PhotoAdapter adapter = (PhotoAdapter)viewPager.getAdapter();
		if (adapter != null) {
			adapter.updateData(uploads, uploadLabels);
			adapter.notifyDataSetChanged();
			viewPager.setCurrentItem(currentIndex);
			int itemCount = adapter.getItemCount();
			// Steps back one item after a deletion: deleting at index 3 leaves 2, and deleting at
			// 0 gives -1, which is clamped to 0 when items remain and stays -1 when the list is
			// empty.
			--currentIndex;
			if (itemCount > 0 && currentIndex < 0) 
				currentIndex = 0;
		}
	}
	
	@Override
	 public void onAttachedToWindow() {
	     super.onAttachedToWindow();
	     getWindow().setFormat(PixelFormat.RGBA_8888);
	 }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Allow for going "home"
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle("Photo Viewer");
			
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(ColorIds.colorPrimary)));
		}
		
		getWindow().setStatusBarColor(getResources().getColor(ColorIds.colorPrimary));
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		// Must be read before loadUploads() below, which uses the label in its empty-list message.
		workOrderLabel = prefs.getString(LanralorConfig.ConfigKey.wo_label.toString(),"Work Order");
	
		setContentView(LayoutIds.activityPhotoViewer);

		this.context = this;
		
		deleteListener = new ConfirmDeleteListener();
		dialogController = new DialogHelper(getSupportFragmentManager(), savedInstanceState, deleteListener);
		
		//Register the 'Are You Sure?' delete dialog
		showDeleteDialog();

		int index = loadUploads();
		
		// Initialize index from previous state
		if (savedInstanceState != null) {
			currentIndex = savedInstanceState.getInt("LAST_INDEX");
		} else {
			currentIndex = index;
		}
		// The result launcher is registered during creation, before the activity starts, as the
		// AndroidX result API requires.
		this.editLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						if (result.getResultCode() == RESULT_OK) {
							loadUploads();
							currentIndex++;
							PhotoAdapter adapter = (PhotoAdapter) viewPager.getAdapter();
							if (adapter != null) {
								adapter.updateData(uploads, uploadLabels);
								viewPager.setCurrentItem(0);
								adapter.notifyItemRangeChanged(0, uploads.size());
							}
							
						}
					}
				}
		);
		
		// Adapter to display the photos
		PhotoAdapter adapter = new PhotoAdapter(this, uploads, uploadLabels);
		
		// View pager which displays the focused photo as full view
		viewPager = (ViewPager2) findViewById(ViewIds.viewPager);
		viewPager.setAdapter(adapter);
		viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
		        @Override
		        public void onPageSelected(int position) {
		            super.onPageSelected(position);
		    		// Keeps Edit visibility in step with the page now shown.
		    		updateMenuForItem(position);
		        }
		 });
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item IDs 0 and 1 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, "Edit").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(1, 1, 1, "Delete").setIcon(DrawableIds.iconDelete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		this.menu = menu;
		// Set the correct view
		if (viewPager!=null)
			updateMenuForItem(viewPager.getCurrentItem());
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The camera key is consumed so it has no effect on this screen.
		if(keyCode == KeyEvent.KEYCODE_CAMERA) {
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case 0:
			editCurrent();
			break;
		case 1:
			deleteCurrent(false);
			break;
		}
		return true;
	}
	
	@Override
	public void onPause() {
		UserInfo.cancelTimeout();
		
		// Save the last item we viewed
		currentIndex = viewPager.getCurrentItem();
		
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		currentIndex = savedInstanceState.getInt("LAST_INDEX");
		dialogController.restoreState(savedInstanceState);
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		UserInfo.ensureSessionActive(this);
		dialogController.processQueues();
		
		// -1 means loadUploads() found nothing to show.
		if (currentIndex != -1)
			viewPager.setCurrentItem(currentIndex);
		
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Save the index we are looking at
		savedInstanceState.putInt("LAST_INDEX", currentIndex);
		dialogController.saveState(savedInstanceState);
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Listener for the deletion process
	 */
	private class ConfirmDeleteListener extends EmptyDialogResponseListener {
		@Override
		public void onItemDismissed(int which) {
			// Only a response of 0 deletes, and it skips the upload-status check.
			if (which == 0) {
				deleteCurrent(true);
			}
		}
	}
}
