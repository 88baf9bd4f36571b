/*
 * Default EvidenceHandler: it assembles the Bundle of work-order, service, evidence-type,
 * photo-setting and global configuration values that the Cordova survey screen reads, and wraps
 * that Bundle in an Intent. createSurveyIntent resolves the work order and service, then calls
 * buildSurveyBundle through the registry. buildSurveyBundle fills the bundle with
 * putWorkOrderExtras, then content-provider queries for services and upload counts, then
 * putPhotoSettings and finally putGlobalSettings. Option values are looked up through a service,
 * then work order, then user fallback chain before shared preferences are consulted. The media,
 * upload and menu callbacks do nothing here.
 */
package com.lanralor.mobile;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.core.database.DatabaseUtilsCompat;
import androidx.preference.PreferenceManager;

import com.lanralor.customer.model.OptionsBase;
import com.lanralor.customer.model.OptionsBase.OptionKey;
import com.lanralor.customer.model.Service;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.util.EvidenceTypeMapper;
import com.lanralor.mobile.util.TimeUtil;
import com.lanralor.mobile.webapp.survey.CordovaSurveyActivity;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class SurveyEvidenceHandler implements EvidenceHandler {
    @Override
    public String[] getRequiredStatuses() { return new String[]{"complete"}; }

    @Override
    public int getSurveyStatus(Bundle bizData, Object key) {
        String templateId = bizData.getString("SURVEY_TEMPLATE_ID");
        String jsonSurveyResult = bizData.getString("surveyDynamic");
        if (TextUtils.isEmpty(templateId) && TextUtils.isEmpty(jsonSurveyResult))
            return 0;
        else
            return 1;
    }

    @Override
    public Bundle buildSurveyBundle(Context context, Object... keyParams) {

        Bundle bizData = new Bundle();
        UserInfo info = UserInfo.getInstance(context);
        WorkOrder wo = null;
        Service service = null;

        try {
            wo = (WorkOrder) keyParams[0];
            if (keyParams.length > 1) service = (Service) keyParams[1];
        } catch (ClassCastException e) {
            throw new InvalidParameterException();
        }

        putWorkOrderExtras(bizData, wo, service, context);

        ArrayList<String> services = new ArrayList<>();
        ArrayList<HashMap> serviceValues = new ArrayList<>();

        // A work order that names a check-in service drops that service from the list: a NOT LIKE
        // clause is appended to the selection and its argument to the args, keeping placeholders
        // and values in the same order.
        String checkInServiceName = wo.getString2(OptionKey.check_in_service.name(), null);

        String[] serviceProjection = new String[]{"serviceName", "serviceId", "attribute1", "workOrderId", "surveyTemplateId"};
        String serviceWhere = "workOrderId=?";
        String[] serviceWhereArgs = new String[]{wo.workOrderId};
        if (!TextUtils.isEmpty(checkInServiceName)) {
            serviceWhere += " AND serviceName NOT LIKE ?";
            serviceWhereArgs = DatabaseUtilsCompat.appendSelectionArgs(serviceWhereArgs, new String[]{checkInServiceName});
        }

        Cursor cursor = context.getContentResolver().query(ServiceProvider.contentUri, serviceProjection, serviceWhere, serviceWhereArgs, null);

        String[] photoProjection = new String[]{"_id"};
        // The work order's setting overrides the user's setting, which defaults to false.
        boolean cameraIconHidden = wo.getBoolean(OptionKey.camera_icon_hidden.name(), info.getBoolean(OptionKey.camera_icon_hidden.name(), false));

        if (cursor != null) {

            int templateIdIndex = cursor.getColumnIndex("surveyTemplateId");
            int serviceNameIndex = cursor.getColumnIndex("serviceName");
            int workOrderIndex = cursor.getColumnIndex("workOrderId");
            int serviceIdIndex = cursor.getColumnIndex("serviceId");
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                // services and serviceValues grow together, one entry per row, so index i in
                // LIST_1 and LIST_1_VALUES describes the same service.
                services.add(cursor.getString(serviceNameIndex));

                // Counts pictures and videos uploaded for this row's service id (key3) and work
                // order id (key1).
                Cursor photos = context.getContentResolver().query(UploadsProvider.contentUri, photoProjection, "fileType IN(?,?) AND key3=? AND key1=?",
                        new String[]{"picture", "video", cursor.getString(serviceIdIndex), cursor.getString(workOrderIndex)}, null);

                HashMap<String, Object> serviceItem = new HashMap<>();

                // Services with a survey template are hidden when the camera icon is hidden. Only
                // a visible row can become the initial selection, namely the row whose work order
                // id and name match the passed service.
                if (cameraIconHidden && !TextUtils.isEmpty(cursor.getString(templateIdIndex))) {
                    serviceItem.put("HIDDEN", true);
                } else {
                    serviceItem.put("HIDDEN", false);
                    if (service != null && service.workOrderId != null && service.workOrderId.equals(cursor.getString(workOrderIndex)) &&
                            service.serviceName != null && service.serviceName.equals(cursor.getString(serviceNameIndex))) {

                        // The cursor position equals the row's index in LIST_1, because each row
                        // adds exactly one service name.
                        bizData.putInt("LIST_1_INITIAL_SELECTED_INDEX", cursor.getPosition());
                    }
                }
                // PHOTO_COUNT is set for every row, hidden or not.
                serviceItem.put("PHOTO_COUNT", photos.getCount());
                serviceValues.add(serviceItem);
                photos.close();

                cursor.moveToNext();
            }
        }
        cursor.close();

        // The LIST_1 keys are written only when at least one service row was found.
        if (services.size() > 0) {
            bizData.putStringArrayList("LIST_1", services);
            bizData.putSerializable("LIST_1_VALUES", serviceValues);
        }

        // A blank Service lets the option chains below run without a null check; its null
        // serviceId also skips the per-type count queries.
        if (service == null) service = new Service();

        ArrayList<HashMap> evidenceValues = new ArrayList<>();
        // Evidence types come from the first of the service, work order or user options, else the
        // user's evidenceTypes field. Each entry is then replaced in place by its
        // EvidenceTypeMapper label, so LIST_2 holds labels.
        ArrayList<String> evidenceTypes = service.getStringList(OptionKey.evidenceTypes.name(),
                wo.getStringList(OptionKey.evidenceTypes.name(), info.getStringList(OptionKey.evidenceTypes.name(), info.evidenceTypes)));
        for (int i = 0; i < evidenceTypes.size(); i++) {
            String evidenceType = EvidenceTypeMapper.getLabel(evidenceTypes.get(i));
            evidenceTypes.set(i, evidenceType);
            HashMap<String, Object> evidenceItem = new HashMap<>();
            evidenceItem.put("EVIDENCE_TYPE", evidenceType);
            if (service.serviceId != null) {
                // Counts uploads for this service, work order and evidence label; without a
                // service id the item gets no PHOTO_COUNT.
                Cursor photos = context.getContentResolver().query(UploadsProvider.contentUri, photoProjection, "fileType IN(?,?) AND key3=? AND key1=? AND evidenceType=?",
                        new String[]{"picture", "video", service.serviceId, service.workOrderId, evidenceType}, null);
                evidenceItem.put("PHOTO_COUNT", photos.getCount());
                photos.close();
            }
            evidenceValues.add(evidenceItem);
        }

        // no evidence types configured: fall back to Before/After
        if (evidenceValues.size() == 0) {
            // Labels go into evidenceTypes and evidenceValues together so LIST_2 and LIST_2_VALUES
            // stay index-aligned; these fallback items carry no PHOTO_COUNT.
            evidenceTypes.add("Before");
            evidenceTypes.add("After");
            HashMap<String, Object> evidenceItem = new HashMap<>();
            evidenceItem.put("EVIDENCE_TYPE", "Before");
            evidenceValues.add(evidenceItem);
            evidenceItem = new HashMap<>();
            evidenceItem.put("EVIDENCE_TYPE", "After");
            evidenceValues.add(evidenceItem);
        }

        bizData.putStringArrayList("LIST_2", evidenceTypes);
        bizData.putSerializable("LIST_2_VALUES", evidenceValues);

        // putPhotoSettings dereferences service, so it must run after the blank-Service assignment
        // above.
        putPhotoSettings(bizData, wo, service, context);
        putGlobalSettings(context, bizData);
        return bizData;
    }

    @Override
    public Intent createSurveyIntent(Context context, Object... keyParams) {
        boolean canUseExternal = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q  || EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        if (!canUseExternal) return null;

        WorkOrder wo = null;
        Service service = null;
        try {
            wo = (WorkOrder) keyParams[0];
        } catch (ClassCastException e) {
            throw new InvalidParameterException();
        }
        if (keyParams.length == 2) {
            try {
                service = (Service) keyParams[1];
            } catch (Exception e) {
                throw new InvalidParameterException();
            }
        } else if (keyParams.length > 2) {
            throw new InvalidParameterException();
        } else {
            // Without an explicit service, one is chosen only when exactly one service of the work
            // order has a survey template; zero or several leave service null, and the method
            // returns null.
            Cursor c = context.getContentResolver().query(ServiceProvider.contentUri, null, "workOrderId=? AND surveyTemplateId IS NOT NULL", new String[]{wo.workOrderId}, null);
            if (c.getCount() == 1) {
                c.moveToFirst();
                service = ServiceProvider.fromCursor(c);
            }
            c.close();
        }
        if (service == null) {
            return null;
        }

        Intent intent = new Intent(context, CordovaSurveyActivity.class);

        // The bundle is built through the registry, so a handler installed with setInstance
        // supplies the data even when this class creates the intent.
        Bundle bizData = EvidenceHandlerRegistry.getInstance().buildSurveyBundle(context, wo, service);
        // Set after building, so this value is the one the survey screen receives under
        // EVIDENCE_TYPE.
        bizData.putString("EVIDENCE_TYPE", "Survey");
        intent.putExtra("BUSINESS_DATA", bizData);
        intent.putExtra("SURVEY_COMPLETE", service.surveyComplete);
        if (!TextUtils.isEmpty(service.instructions)) {
            intent.putExtra("SERVICE_INSTRUCTIONS", service.instructions);
        }
        return intent;
    }

    @Override
    public void markUnpublished(String workOrderId, Context context) {
        ContentValues values = new ContentValues();
        values.put("unpublished", 1);
        context.getContentResolver().update(WorkOrderProvider.contentUri, values, "workOrderId=?", new String[]{workOrderId});
    }

    @Override
    public void onMediaSaved(String workOrderId, boolean saved, Context context, WorkOrder wo) { }

    @Override
    public void onUploadFinished(UploadVO datum, WorkOrder wo) { }

    @Override
    public boolean onMenuItemSelected(MenuItem item) { return false; }

    protected void putGlobalSettings(Context context, Bundle bizData) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        bizData.putString("LANRALOR_API_KEY", prefs.getString(LanralorConfig.ConfigKey.lanralor_api_key.toString(), null));
        bizData.putString("LANRALOR_OEM_CODE", prefs.getString(LanralorConfig.ConfigKey.oem_code.toString(), null));
        bizData.putString("LANRALOR_UPLOAD_URL", prefs.getString(LanralorConfig.ConfigKey.lanralor_upload_url.toString(), null));
        bizData.putString("UPLOAD_STATUS", "PENDING_UPLOAD");
        bizData.putString("CREATED_BY", UserInfo.getInstance(context).entity);
        bizData.putString("CREATED_BY_SUBUSER", UserInfo.getInstance(context).email);
        bizData.putInt("CERTIFIED_ACCURACY_FEET", prefs.getInt(LanralorConfig.ConfigKey.certified_accuracy_feet.toString(), 1500));
        bizData.putInt("CERTIFIED_RANGE_FEET", prefs.getInt(LanralorConfig.ConfigKey.certified_range_feet.toString(), 300));
        bizData.putString("ATTRIBUTE_18", prefs.getString("crew", null));
        // CSR_CERTIFIED_TIME is fixed at 0, while LAST_CERTIFIED_TIME takes the server time from
        // TimeUtil.
        bizData.putInt("CSR_CERTIFIED_TIME", 0);
        bizData.putInt("LAST_CERTIFIED_TIME", TimeUtil.getServerTime(context));

    }

    protected void putWorkOrderExtras(Bundle bizData, WorkOrder wo, Service service, Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        bizData.putString("TARGET_LATITUDE", wo.gpsLatitude);
        bizData.putString("TARGET_LONGITUDE", wo.gpsLongitude);
        bizData.putString("PARENT_ID", wo.workOrderId);
        bizData.putString("BROKER", wo.broker);
        bizData.putString("CLIENT_CODE", wo.clientCode);
        bizData.putString("KEY_1", wo.workOrderId);
        bizData.putString("KEY_2", wo.workOrderNumber);
        if (service != null) {
            bizData.putString("KEY_3", service.serviceId);
            bizData.putString("KEY_4", service.serviceName);
            bizData.putString("KEY_5", service.attribute1);
        }
        bizData.putString("ATTRIBUTE_1", wo.address1);
        bizData.putString("ATTRIBUTE_2", wo.address2);
        bizData.putString("ATTRIBUTE_3", wo.city);
        bizData.putString("ATTRIBUTE_4", wo.state);
        bizData.putString("ATTRIBUTE_5", wo.zip);
        bizData.putString("ATTRIBUTE_6", wo.country);
        bizData.putString("ATTRIBUTE_8", wo.invoiceNumber);
        bizData.putString("ATTRIBUTE_9", wo.status);
        bizData.putString("ATTRIBUTE_10", wo.attribute5);
        bizData.putString("ATTRIBUTE_11", wo.attribute7);
        bizData.putString("ATTRIBUTE_12", wo.attribute8);
        bizData.putString("ATTRIBUTE_13", wo.attribute10);
        bizData.putString("TEXT_1", prefs.getString(LanralorConfig.ConfigKey.wo_label.toString(), "Work Order"));
        bizData.putString("TEXT_2", wo.workOrderNumber);
        // Example: address "1 Main St", city "Springfield", state "IL", zip "62701" gives "1 Main
        // St\nSpringfield, IL 62701"; null parts appear as the text "null".
        bizData.putString("TEXT_3", wo.address1 + "\n" + wo.city + ", " + wo.state + " " + wo.zip);
    }

    protected void putPhotoSettings(Bundle bizData, WorkOrder wo, Service service, Context context) {

        OptionsBase info = UserInfo.getInstance(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // service options take precedence over work order options, which take precedence over user options
        String photoSizeKey = service.getString2("photo_size", wo.getString2("photo_size", info.getString2("photo_size", null)));
        String photoSize;
        // With no fixed key, the preference holds the size itself, default 640x480. With a key,
        // the size is read from the photo_resolution_set JSON under photo_size. For example, key
        // "high" with {"photo_size":{"high":"1280x960"}} gives 1280x960, and a missing or
        // malformed set or an absent key gives 640x480.
        if (photoSizeKey == null) {
            photoSize = prefs.getString("photo_size", "640x480");
            bizData.putBoolean("RESOLUTION_ALLOWED", true);
        }
        else {
            bizData.putBoolean("RESOLUTION_ALLOWED", false);
            try {
                String resolutionSet = prefs.getString("photo_resolution_set", null);
                JSONObject jsonSet = new JSONObject(resolutionSet);
                photoSize = jsonSet.getJSONObject("photo_size").getString(photoSizeKey);
            } catch (JSONException | NullPointerException e) {
                photoSize = "640x480";
            }
        }
        bizData.putString("photo_size", photoSize);


        String photoTimestamp = service.getString2("photo_timestamp", wo.getString2("photo_timestamp", info.getString2("photo_timestamp", null)));
        // isEmpty is used here, so an empty fixed value also falls back to the preference (default
        // "datetime"); editing is then allowed only if photo_timestamp_user_editable is true,
        // default false.
        if (TextUtils.isEmpty(photoTimestamp)) {
            photoTimestamp = prefs.getString("photo_timestamp", "datetime");
            bizData.putBoolean("TIMESTAMP_ALLOWED", prefs.getBoolean(LanralorConfig.ConfigKey.photo_timestamp_user_editable.toString(), false));
        }
        else {
            bizData.putBoolean("TIMESTAMP_ALLOWED", false);
        }
        bizData.putString("photo_timestamp", photoTimestamp);


        String cameraOrientation = service.getString2("camera_orientation", wo.getString2("camera_orientation", info.getString2("camera_orientation", null)));
        if (cameraOrientation == null) {
            bizData.putBoolean("ORIENTATION_ALLOWED", true);
            cameraOrientation = prefs.getString("camera_orientation", "auto");
        }
        else {
            bizData.putBoolean("ORIENTATION_ALLOWED", false);
        }
        bizData.putString("camera_orientation", cameraOrientation);

        // Photo import skips the service level. Unset means allowed; only the exact strings "true"
        // and "false" set the flag, so any other value leaves photo_import out of the bundle.
        String photoImport = wo.getString2("photo_import", info.getString2("photo_import", null));
        if (photoImport == null) {
            bizData.putBoolean("photo_import", true);
        }
        else if ("true".equals(photoImport)) {
            bizData.putBoolean("photo_import", true);
        }
        else if ("false".equals(photoImport)) {
            bizData.putBoolean("photo_import", false);
        }

        // Auto relay defaults to "off" except for "Ad Hoc" work orders, which take the device
        // preference; work order and then user options override that default.
        String defaultAutoRelay = "off";
        if (wo.status.equals("Ad Hoc")) defaultAutoRelay = prefs.getString(LanralorConfig.ConfigKey.auto_relay.toString(), "off");
        String autoRelay = wo.getString2(LanralorConfig.ConfigKey.auto_relay.toString(), info.getString2(LanralorConfig.ConfigKey.auto_relay.toString(), defaultAutoRelay));
        bizData.putString(LanralorConfig.ConfigKey.auto_relay.toString(), autoRelay);
    }
}
