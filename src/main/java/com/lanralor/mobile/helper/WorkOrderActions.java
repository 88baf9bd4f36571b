package com.lanralor.mobile.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.lanralor.customer.model.Service;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.EvidenceHandlerRegistry;
import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.service.UploadScheduler;

/**
 * Helper methods for marking work orders complete and launching the capture activity
 * for a work order's service.
 */
@Deprecated
public class WorkOrderActions {
	private Context context = null;
	private SharedPreferences preferences;
	
	public WorkOrderActions(Context objContext) {
		this.context = objContext;

		preferences = PreferenceManager
				.getDefaultSharedPreferences(this.context);
	}
	
	@Deprecated
	public boolean markComplete(WorkOrder workOrder) {
		boolean requireAtLeastOnePic;

		// Lookup order: the work order's value first, then UserInfo, then preferences, defaulting
		// to false.
		requireAtLeastOnePic = workOrder.getBoolean(LanralorConfig.ConfigKey.upload_pics_only_when_wo_complete.toString(),
				UserInfo.getInstance(context.getApplicationContext())
						.getBoolean(LanralorConfig.ConfigKey.upload_pics_only_when_wo_complete.name(),
								preferences.getBoolean(LanralorConfig.ConfigKey.upload_pics_only_when_wo_complete.toString(), false)));

		ContentResolver contentResolver = this.context.getContentResolver();

		// Matches this work order's rows that are PENDING_MARK_COMPLETE or whose evidenceType is
		// Survey.
		if (requireAtLeastOnePic) {

			// Check if there are any pictures for the work order...
			String args[] = { workOrder.workOrderId, "PENDING_MARK_COMPLETE", "Survey" };

			// This query finds whether current work order is associated with at least one image or not
			Cursor cursor = contentResolver.query(UploadsProvider.contentUri, null,
					"key1=? AND (uploadStatus=? OR evidenceType=?)", args, null);

			int numPendingPics = 0;

			if (cursor != null) {
				numPendingPics = cursor.getCount();
				cursor.close();
			}

			// A null cursor counts as zero pictures, so completion is refused.
			if (numPendingPics <= 0) //Checks if current work order is associated with at least one image or not using cursor
			{
				Toast.makeText(this.context, "Must take pictures first",
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		String lanralor_oem_code = preferences.getString(
				LanralorConfig.ConfigKey.oem_code.toString(), null);

		String lanralor_api_key = preferences.getString(
				LanralorConfig.ConfigKey.lanralor_api_key.toString(), null);

		String lanralor_upload_url = preferences.getString(
				LanralorConfig.ConfigKey.lanralor_upload_url.toString(), null);

		// Create an entry for the work order completion
		Bundle bundle = EvidenceHandlerRegistry.getInstance().buildSurveyBundle(this.context,
				workOrder);

		// These values come straight from preferences and are null when the config never set them.
		bundle.putString("LANRALOR_OEM_CODE", lanralor_oem_code);
		bundle.putString("LANRALOR_API_KEY",
				lanralor_api_key);
		bundle.putString("LANRALOR_UPLOAD_URL",
				lanralor_upload_url);
		bundle.putString("UPLOAD_STATUS",
				"UPLOAD_COMPLETE");

		bundle.putString("CREATED_BY",
				UserInfo.getInstance(this.context).entity);

		bundle.putString("CREATED_BY_SUBUSER",
				UserInfo.getInstance(this.context).email);

        bundle.putString("ATTRIBUTE_18", preferences.getString("crew", null));

		// Only set when pictures are required, tying the completion upload to this work order's
		// id.
		if(requireAtLeastOnePic)
			bundle.putString("DEPENDENCY_ID",
					workOrder.workOrderId);

		PicMetaData pmd = PicMetaData.fromBundle(bundle);

		UploadVO uplmarkcompletevo = pmd.updateLocation(null, null);

		uplmarkcompletevo.fileType = "completion";
		uplmarkcompletevo.gpsTimestamp = Long.toString(System
				.currentTimeMillis());
		uplmarkcompletevo.evidenceType = "Mark Complete";
		uplmarkcompletevo.uploadStatus = "PENDING_GROUP_COMPLETE";
		uplmarkcompletevo.parentId = null;

		EvidenceHandlerRegistry.getInstance().onUploadFinished(uplmarkcompletevo,
				workOrder);
		
		// Release the pictures waiting for this completion so they can be uploaded
		String whereClause = "key1=? AND uploadStatus=?";
		ContentValues values = new ContentValues();
		values.put("uploadStatus", "PENDING_UPLOAD");
		// Releases this work order's held pictures to PENDING_UPLOAD before the completion row is
		// inserted.
		String []updateargs = {uplmarkcompletevo.key1, "PENDING_MARK_COMPLETE"};

		//This sets the upload status in database for pending images
		contentResolver.update(UploadsProvider.contentUri, values, whereClause, updateargs);
		
		// Persist the status of picture upload
		contentResolver.insert(UploadsProvider.contentUri,
				UploadVO.uploadToContentValues(uplmarkcompletevo));
					
		/* 
		 *  Mark the item as not unpublished and handle the display locally until
		 * 	we can query the status from the server
		 */	
		ContentValues wmvalues = new ContentValues();
		// Local change only. The server status is picked up on the next full refresh.
		wmvalues.put("unpublished", 0);
		wmvalues.put("fieldStatus", "complete");

		workOrder.fieldStatus = "complete"; // Handle the status locally until we do a full refresh
		workOrder.status = "complete";

		// This updates the workorders as Mark Completed in the database
		contentResolver.update(WorkOrderProvider.contentUri, wmvalues, 
				"workOrderId=?",
				new String[] { workOrder.workOrderId });
		
		// Starts uploads only after all rows above are written.
		UploadScheduler.getInstance(this.context).schedule();

		return true;
	}

	@Deprecated
	public boolean launchActivity(Activity parentActivity, WorkOrder workOrder, Service service) {
		// Returns false only when no activity resolves the intent. A null intent still returns
		// true.
		boolean activityStarted = true;
		
		// Get the activity
		Intent intent = EvidenceHandlerRegistry.getInstance().createSurveyIntent(this.context.getApplicationContext(), workOrder, service);
			
		// Launch the activity
		if(intent != null) {
			try {
				// Required because context may not be an Activity; starting an activity from a
				// non-Activity context needs a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.context.startActivity(intent);
			} catch(ActivityNotFoundException e) {
				activityStarted = false;
			}
		}
		else {
			activityStarted = true;
		}
		
		return activityStarted;
		
	}
}
