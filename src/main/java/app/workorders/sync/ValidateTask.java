/*
 * Signs a user in against the web service in the background, with an optional fallback to cached
 * credentials when the network fails. The constructor loads or creates a persistent device id and
 * reads the optional nickname. Both are sent with the login, along with the stored push
 * registration id. doInBackground expects params[0] as email and params[1] as password, and
 * returns either an error text or the account's message. onPostExecute reloads location settings
 * for a validated account, then passes the account and text to the listener. setOfflineAllowed
 * must be called before execute for the fallback to apply.
 */
package app.workorders.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.util.DbLogger;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;

public class ValidateTask extends AsyncTask<String, Void, String> {

	private UserInfo account = null;
	private boolean offlineAllowed = false;
	private Context context;
	private ValidationListener listener;
	private SharedPreferences preferences;
	private WebApiClient webApi;
	private String deviceUid;
	private String nickname;

	public ValidateTask(Context context, ValidationListener listener) {
		this.listener = listener;
		this.context = context;
		this.webApi = new WebApiClient(context);

		loadDeviceInfo();
	}

	private void loadDeviceInfo() {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		deviceUid = preferences.getString("device_uid", "");
		if (TextUtils.isEmpty(deviceUid)) {
			// The id is generated once and saved, so later runs send the same value; nickname
			// stays null when that preference was never set.
			deviceUid = "android-" + UUID.randomUUID().toString();
			preferences.edit().putString("device_uid", deviceUid).apply();
		}
		if (preferences.contains("device_nickname")) {
			nickname = preferences.getString("device_nickname", "");
		}
	}

	private String handleError(Exception ex) {
		String errorMsg = ex.getMessage();
		if (TextUtils.isEmpty(errorMsg)) {
			// Some I/O failures carry no message, so a fixed text is logged; the user only ever
			// sees the generic text returned below.
			errorMsg = "connection reset by peer";
		}
		DbLogger.logWarning("ValidateTask", "webapi validation exception: " + errorMsg);
		context.sendBroadcast(new Intent(context.getPackageName() + ".WEB_SERVICE_ERROR"));
		return "Error communicating with validation service. Please check your data connection and try again.";
	}

	@Override
	protected String doInBackground(String... params) {
		String errorMsg = null;

		try {
			String gcmRegId = preferences.getString("gcm_regid", null);
			account = webApi.validateUser(params[0], params[1], deviceUid, "", nickname, gcmRegId);
		} catch (JSONException jex) {
			errorMsg = handleError(jex);
		} catch (IOException iox) {
			// Only I/O failures can fall back to a cached login, and only when offline login was
			// enabled; JSON failures always report the generic service error.
			if (offlineAllowed) {
				boolean result = UserInfo.tryCachedLogin(context, params[0], params[1]);
				if (result) {
					account = UserInfo.getInstance(context);
				} else {
					errorMsg = "Offline validation failed. Please check the user ID and password, or try again with an Internet connection.";
				}
			} else {
				errorMsg = handleError(iox);
			}
		}

		if (account == null || errorMsg != null) {
			return errorMsg;
		}

		return account.getMsg();

	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}

	@Override
	protected void onPostExecute(final String result) {

		if (account != null && account.isValidated()) {
			CertifiedLocationManager.getInstance(context.getApplicationContext()).reloadSettings();
		}
		if (listener != null) {
			listener.onValidated(account, result);
		}
	}

	public void setOfflineAllowed(boolean offlineAllowed) {
		this.offlineAllowed = offlineAllowed;
	}
}
