/*
 * Evidence handler for the direct app that turns a work order status change into a work order
 * update and, in most cases, a queued completion upload. onMediaSaved builds the upload from the
 * registered handler's survey bundle plus stored configuration. For a complete status it calls
 * onUploadFinished to attach check-in parameters. It then writes the new status through
 * WorkOrderProvider, inserts the upload into UploadsProvider and asks UploadScheduler to run.
 * putWorkOrderExtras fills the bundle keys that describe a work order and its optional service.
 */
package com.lanralor.mobile3.direct;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.lanralor.customer.model.OptionsBase.OptionKey;
import com.lanralor.customer.model.Service;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.EvidenceHandlerRegistry;
import com.lanralor.mobile.SurveyEvidenceHandler;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.service.UploadScheduler;

import org.json.JSONException;
import org.json.JSONObject;

public final class LanralorExtensionDirect extends SurveyEvidenceHandler
{
    @Override
    public void onUploadFinished(UploadVO uploadVO, WorkOrder workOrder) {
        // Check-in data is attached only when the work order names a provider; an empty or missing
        // provider leaves uploadVO untouched.
        String provider = workOrder.getString2(OptionKey.check_in_provider.toString(), null);
        if (! TextUtils.isEmpty(provider))
        {
            boolean ciRequired = workOrder.getBoolean(OptionKey.check_in_required.toString(), false);
            boolean ciRequirePhoto = workOrder.getBoolean(OptionKey.check_in_photo_required.toString(), false);
            String ciRelay = workOrder.getString2(OptionKey.check_in_relay.toString(), null);
            // putOpt skips null values, so a missing relay is left out of the JSON; the two
            // booleans, which default to false, are always written.
            JSONObject parameters = new JSONObject();
            try
            {
                parameters.putOpt(OptionKey.check_in_required.toString(), ciRequired);
                parameters.putOpt(OptionKey.check_in_photo_required.toString(), ciRequirePhoto);
                parameters.putOpt(OptionKey.check_in_relay.toString(), ciRelay);
                parameters.putOpt(OptionKey.check_in_provider.toString(), provider);
                // Replaces any earlier parameters string; on a JSONException the previous value is
                // kept.
                uploadVO.parameters = parameters.toString();
            }
            catch (JSONException e) { /*ignored*/ }
        }
    };

    @Override
    public void onMediaSaved(String newFieldStatus, boolean isFieldStatus, Context context, WorkOrder workOrder)
    {
        ContentResolver resolver = context.getContentResolver();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference comes back as null and is stored in the bundle as null.
        String oemCode = prefs.getString(LanralorConfig.ConfigKey.oem_code.toString(), null);
        String apiKey = prefs.getString(LanralorConfig.ConfigKey.lanralor_api_key.toString(), null);
        String uploadUrl = prefs.getString(LanralorConfig.ConfigKey.lanralor_upload_url.toString(), null);

        // The bundle comes from whichever handler is registered; LanralorApp registers an instance
        // of this class at startup.
        Bundle fieldValues = EvidenceHandlerRegistry.getInstance().buildSurveyBundle(context, workOrder);
        fieldValues.putString("LANRALOR_OEM_CODE", oemCode);
        fieldValues.putString("LANRALOR_API_KEY", apiKey);
        fieldValues.putString("LANRALOR_UPLOAD_URL", uploadUrl);

        fieldValues.putString("UPLOAD_STATUS", "UPLOAD_COMPLETE");
        fieldValues.putString("CREATED_BY", UserInfo.getInstance(context).entity);
        fieldValues.putString("CREATED_BY_SUBUSER", UserInfo.getInstance(context).email);
        // Replaces any ATTRIBUTE_18 from the survey bundle with the crew preference.
        fieldValues.putString("ATTRIBUTE_18", prefs.getString("crew", null));

        UploadVO uploadVO = PicMetaData.fromBundle(fieldValues).updateLocation(null, null);

        uploadVO.fileType = "completion";
        uploadVO.gpsTimestamp = Long.toString(System.currentTimeMillis());
        // Example: "complete" with isFieldStatus true gives "field status complete"; with
        // isFieldStatus false it gives "status complete".
        uploadVO.evidenceType = (isFieldStatus ? "field status " : "status ") + newFieldStatus;

        // newFieldStatus must not be null, since equals is called on it; a complete status marks
        // the upload PENDING_GROUP_COMPLETE, and any other value marks it PENDING_UPLOAD.
        if (newFieldStatus.equals("complete")) {
            uploadVO.uploadStatus = "PENDING_GROUP_COMPLETE";
        } else {
            uploadVO.uploadStatus = "PENDING_UPLOAD";
        }

        uploadVO.parentId = null;

        if (newFieldStatus.equals("complete"))
        {
            // For a complete status the check-in options are copied into uploadVO.parameters
            // before the upload row is built.
            onUploadFinished(uploadVO, workOrder);
        }

        ContentValues cVals = new ContentValues();

        // The in-memory workOrder is updated along with the values, so callers holding it see the
        // new status.
        cVals.put("fieldStatus", newFieldStatus);
        workOrder.fieldStatus = newFieldStatus;

        // A plain status change sets both status and fieldStatus; a field-status change sets only
        // fieldStatus and clears autoRelay on the upload.
        if (!isFieldStatus)
        {
            cVals.put("status", newFieldStatus);
            workOrder.status = newFieldStatus;
        }
        else
        {
            uploadVO.autoRelay = null;
        }

        // Updates the single row whose id is workOrder._id; no selection is used.
        resolver.update(ContentUris.withAppendedId(WorkOrderProvider.contentUri, workOrder._id), cVals, null, null);

        // The upload is skipped only for a field-status change on an Ad Hoc work order. Example:
        // isFieldStatus true with status "Ad Hoc" updates the work order alone, while
        // isFieldStatus false always queues the upload.
        if (!isFieldStatus || !"Ad Hoc".equals(workOrder.status))
        {
            ContentValues values = UploadVO.uploadToContentValues(uploadVO);
            resolver.insert(UploadsProvider.contentUri, values);
            // Scheduling runs after the insert, so the scheduler runs with the new row already
            // stored.
            UploadScheduler.getInstance(context).schedule();
        }
    }

    @Override
    protected void putWorkOrderExtras(Bundle extras, final WorkOrder workOrder, final Service service, Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        extras.putString("TARGET_LATITUDE", workOrder.gpsLatitude);
        extras.putString("TARGET_LONGITUDE", workOrder.gpsLongitude);

        // PARENT_ID and KEY_1 both carry workOrderId.
        extras.putString("PARENT_ID", workOrder.workOrderId);
        extras.putString("BROKER", workOrder.broker);
        extras.putString("CLIENT_CODE", workOrder.clientCode);

        extras.putString("KEY_1", workOrder.workOrderId);
        extras.putString("KEY_2", workOrder.workOrderNumber);
        // Without a service, KEY_3 to KEY_5 and ATTRIBUTE_16 to ATTRIBUTE_30 are not set at all;
        // KEY_5 and ATTRIBUTE_16 both carry attribute1.
        if (null != service)
        {
            extras.putString("KEY_3", service.serviceId);
            extras.putString("KEY_4", service.serviceName);
            extras.putString("KEY_5", service.attribute1);
            extras.putString("ATTRIBUTE_16", service.attribute1);
            extras.putString("ATTRIBUTE_17", service.attribute2);
            // onMediaSaved also writes ATTRIBUTE_18, using the crew preference.
            extras.putString("ATTRIBUTE_18", service.attribute3);
            extras.putString("ATTRIBUTE_19", service.attribute4);
            extras.putString("ATTRIBUTE_20", service.attribute5);
            extras.putString("ATTRIBUTE_21", service.attribute6);
            extras.putString("ATTRIBUTE_22", service.attribute7);
            extras.putString("ATTRIBUTE_23", service.attribute8);
            extras.putString("ATTRIBUTE_24", service.attribute9);
            extras.putString("ATTRIBUTE_25", service.attribute10);
            extras.putString("ATTRIBUTE_26", service.attribute11);
            extras.putString("ATTRIBUTE_27", service.attribute12);
            extras.putString("ATTRIBUTE_28", service.attribute13);
            extras.putString("ATTRIBUTE_29", service.attribute14);
            extras.putString("ATTRIBUTE_30", service.attribute15);
        }
        // ATTRIBUTE_1 to ATTRIBUTE_15 always come from the work order, with the address fields
        // first.
        extras.putString("ATTRIBUTE_1", workOrder.address1);
        extras.putString("ATTRIBUTE_2", workOrder.address2);
        extras.putString("ATTRIBUTE_3", workOrder.city);
        extras.putString("ATTRIBUTE_4", workOrder.state);
        extras.putString("ATTRIBUTE_5", workOrder.zip);
        extras.putString("ATTRIBUTE_6", workOrder.country);
        extras.putString("ATTRIBUTE_7", workOrder.attribute7);
        extras.putString("ATTRIBUTE_8", workOrder.attribute8);
        extras.putString("ATTRIBUTE_9", workOrder.attribute9);
        extras.putString("ATTRIBUTE_10", workOrder.attribute10);
        extras.putString("ATTRIBUTE_11", workOrder.attribute11);
        extras.putString("ATTRIBUTE_12", workOrder.attribute12);
        extras.putString("ATTRIBUTE_13", workOrder.attribute13);
        extras.putString("ATTRIBUTE_14", workOrder.attribute14);
        extras.putString("ATTRIBUTE_15", workOrder.attribute15);

        // The label falls back to "Work Order" when the preference is unset.
        extras.putString("TEXT_1", prefs.getString(LanralorConfig.ConfigKey.wo_label.toString(), "Work Order"));
        extras.putString("TEXT_2", workOrder.workOrderNumber);
        // Example: address1 "1 Main St", city "Springfield", state "IL" and zip "62701" give "1
        // Main St", a line break, then "Springfield, IL 62701"; a null part appears as the text
        // null.
        extras.putString("TEXT_3", workOrder.address1 + "\n" + workOrder.city + ", " + workOrder.state + " " + workOrder.zip);

    }
}
