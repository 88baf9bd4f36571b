/*
 * Background job that fetches the server's time, stores it encrypted in the default shared
 * preferences under serverTime, and tells UserInfo that the time was refreshed. A failure in the
 * request, JSON parsing or storage is logged as a warning. The SERVER_TIME_DONE broadcast is sent
 * in either case, so receivers learn the job ended whether or not the update worked.
 */
package com.lanralor.mobile.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.JobIntentService;
import androidx.preference.PreferenceManager;

import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.util.CryptoUtils;
import com.lanralor.mobile.util.DbLogger;

import app.workorders.sync.WebApiClient;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class ServerTimeService extends JobIntentService {

	@Override
	protected void onHandleWork(Intent intent) {
		DbLogger.logDebug("ServerTimeService", "Handling serverTime work");
		Context context = this.getApplicationContext();
		try {
			WebApiClient apiClient = new WebApiClient(context);
			HttpURLConnection con = apiClient
					.openConnection("serverTime.html");
			con.setConnectTimeout(10000);
			con.setReadTimeout(20000);

			String result = apiClient.readResponse(con);
			// The response must be a JSON object whose result object holds a serverTime string; a
			// missing key or malformed body throws and ends in the catch, leaving the stored value
			// unchanged.
			JSONObject jsonResult = new JSONObject(result);
			JSONObject jsonPayload = jsonResult.getJSONObject("result");
			String serverTime = jsonPayload.getString("serverTime");
			DbLogger.logDebug("ServerTimeService", "Recieved serverTime: " +serverTime);

			String nstime = CryptoUtils.encryptWithDefaultKey(serverTime);
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);

			SharedPreferences.Editor editor = sp.edit();
			editor.putString("serverTime", nstime);
			editor.apply();
			UserInfo.getInstance(context).markServerTime();
			DbLogger.logInfo("ServerTimeService", "updated serverTime.");
		} catch (Exception e) {
			DbLogger.logWarning("ServerTimeService", e.getMessage());
		} finally {
			context.sendBroadcast(new Intent(
					"SERVER_TIME_DONE"));
		}

	};

}
