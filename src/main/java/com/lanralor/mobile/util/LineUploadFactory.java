/*
 * Turns a work-order line's ContentValues into a queued upload record. buildRequestJson wraps the
 * line fields in a {"line": ..., "method": action} envelope. buildUpload copies upload settings
 * and user identity from default shared preferences into a Bundle, turns it into an UploadVO
 * through PicMetaData, then stamps line-specific keys and the serialized JSON onto it. A JSON
 * failure makes both methods return null, so callers must check the result.
 */
package com.lanralor.mobile.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.model.UploadVO;

import org.json.JSONException;
import org.json.JSONObject;

public class LineUploadFactory {

    private SharedPreferences preferences;
    private Context context;

    public LineUploadFactory(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }

    private JSONObject buildRequestJson(ContentValues values, String action) {
        JSONObject root = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            // workOrderId and uuid are sent for every action. putOpt drops null values, so absent
            // columns are left out rather than sent as JSON null.
            body.putOpt("workOrderId", values.getAsString("workOrderId"));
            body.putOpt("uuid", values.getAsString("uuid"));

            // The descriptive fields go only with create and edit, so any other action carries the
            // identifiers alone.
            if ("create".equals(action) || "edit".equals(action)) {
                body.putOpt("description", values.getAsString("description"));
                body.putOpt("comment", values.getAsString("comment"));
                body.putOpt("complete", values.getAsInteger("complete"));
                body.putOpt("cost", values.getAsDouble("cost"));
                body.putOpt("price", values.getAsDouble("price"));
                body.putOpt("quantity", values.getAsInteger("quantity"));
            }

            root.put("line", body);
            root.put("method", action);
        } catch (JSONException jsonException) {
            DbLogger.logError("LinesUtil", "JSON serialization error: " + jsonException.getMessage());
            // A null envelope is what makes buildUpload skip building a record and return null.
            root = null;
        }
        return root;
    }

    public UploadVO buildUpload(ContentValues values, String uuid, String action) {
        JSONObject requestJson = buildRequestJson(values, action);
        UploadVO upload = null;
        if (requestJson != null) {
            // Settings missing from preferences come back as null and are stored in the bundle as
            // null.
            String oemCode = preferences.getString(LanralorConfig.ConfigKey.oem_code.toString(), null);
            String apiKey = preferences.getString(LanralorConfig.ConfigKey.lanralor_api_key.toString(), null);
            String uploadUrl = preferences.getString(LanralorConfig.ConfigKey.lanralor_upload_url.toString(), null);
            Bundle lanralorIntentExtras = new Bundle();
            lanralorIntentExtras.putString("LANRALOR_OEM_CODE", oemCode);
            lanralorIntentExtras.putString("LANRALOR_API_KEY", apiKey);
            lanralorIntentExtras.putString("LANRALOR_UPLOAD_URL", uploadUrl);
            // This bundle status feeds updateLocation only. The stored status is set again below.
            lanralorIntentExtras.putString("UPLOAD_STATUS", "UPLOAD_COMPLETE");
            lanralorIntentExtras.putString("CREATED_BY", UserInfo.getInstance(context).entity);
            lanralorIntentExtras.putString("CREATED_BY_SUBUSER", UserInfo.getInstance(context).email);
            lanralorIntentExtras.putString("ATTRIBUTE_18", preferences.getString("crew", null));

            upload = PicMetaData.fromBundle(lanralorIntentExtras).updateLocation(null, null);

            upload.fileType = "line";
            // Stamped with the current wall-clock time in milliseconds, as a decimal string.
            upload.gpsTimestamp = String.valueOf(System.currentTimeMillis());
            // Whatever status updateLocation derived, the record ends up as PENDING_UPLOAD.
            upload.uploadStatus = "PENDING_UPLOAD";

            // key2 is the caller's uuid, key1 is the work order id and parentId is the uuid from
            // the values, so the record points at both the line and its work order.
            upload.key2 = uuid;
            upload.key1 = values.getAsString("workOrderId");
            upload.parameters = requestJson.toString();
            upload.parentId = values.getAsString("uuid");
            upload.evidenceType = "Line";
        }
        return upload;
    }
}
