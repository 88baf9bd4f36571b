/*
 * Turns a note's ContentValues into a queued upload record. buildRequestJson builds a {"data":
 * ..., "method": action} envelope. buildUpload wraps that envelope into an UploadVO obtained
 * through PicMetaData, adding preference-based settings and user identity. If JSON building fails,
 * buildRequestJson returns null and buildUpload then returns null without reading preferences.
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

public class NoteUploadFactory {

    private SharedPreferences preferences;
    private Context context;


    public NoteUploadFactory(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }

    private JSONObject buildRequestJson(ContentValues values, String action) {
        JSONObject root = new JSONObject();
        JSONObject body = new JSONObject();

        try {
            // ref and uuid are sent for every action, and putOpt skips any value that is null.
            body.putOpt("ref", values.getAsString("ref"));
            body.putOpt("uuid", values.getAsString("uuid"));

            // body, type and cc are only sent for create and edit.
            if ("create".equals(action) || "edit".equals(action)) {
                body.putOpt("body", values.getAsString("body"));
                body.putOpt("type", values.getAsInteger("type"));
                body.putOpt("cc", values.getAsString("cc"));
            }
            // Unlike the other content fields, visibleToRank is sent for every action whenever it
            // is present.
            body.putOpt("visibleToRank", values.getAsInteger("visibleToRank"));

            root.put("data", body);
            root.put("method", action);
        } catch (JSONException jsonException) {
            DbLogger.logError("NotesUtil", "JSON serialization error: " + jsonException.getMessage());
            root = null;
        }

        return root;
    }


    public UploadVO buildUpload(ContentValues values, String uuid, String type, String action) {
        JSONObject requestJson = buildRequestJson(values, action);
        UploadVO uploadVO = null;

        if (requestJson != null) {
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
            // The crew name comes from a plain preference key rather than a LanralorConfig key,
            // and it is null when unset.
            lanralorIntentExtras.putString("ATTRIBUTE_18", preferences.getString("crew", null));

            uploadVO = PicMetaData.fromBundle(lanralorIntentExtras).updateLocation(null, null);

            uploadVO.fileType = "note";
            // Stamped with the current wall-clock time in milliseconds, as a decimal string.
            uploadVO.gpsTimestamp = String.valueOf(System.currentTimeMillis());
            // Whatever status updateLocation derived, the record ends up as PENDING_UPLOAD.
            uploadVO.uploadStatus = "PENDING_UPLOAD";

            uploadVO.key2 = uuid;
            // key1 takes the caller's type argument, unlike line uploads, which use the work order
            // id there.
            uploadVO.key1 = type;
            uploadVO.parameters = requestJson.toString();
            uploadVO.parentId = values.getAsString("uuid");
            uploadVO.evidenceType = "Note";
        }

        return uploadVO;
    }
}
