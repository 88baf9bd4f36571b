/*
 * Stores the Firebase messaging token and re-validates the saved login for an already validated
 * user. checkValidation starts the chain: it fetches the Firebase installation id, and on
 * completion sendRegistration asks for the messaging token to save and runs ValidateTask with the
 * stored email and password. When validation completes, ValidationLauncher sends a local
 * CHECK_VALIDATION broadcast aimed at LoginActivity.
 */
package com.lanralor.mobile.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.LoginActivity;

import app.workorders.sync.ValidateTask;
import app.workorders.sync.ValidationListener;

/**
 * Stores the push registration token and re-validates the saved login
 * once the user is validated.
 */
public class PushRegistrationManager {

	private Context context;
	private ValidationListener listener;
	private SharedPreferences prefs;

	public PushRegistrationManager(Context context) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.listener = new ValidationLauncher();
	}

	/**
	 * Writes the token under "gcm_regid" only when the task succeeded with a non-null result, so a
	 * failure keeps the previous value.
	 */
	private void saveRegistrationId(Task<String> result) {
		if (result.isSuccessful() && result.getResult() != null) {
			this.prefs.edit().putString("gcm_regid",
					String.valueOf(result.getResult())).apply();
		}
	}

	/**
	 * Validation runs whether or not the installation id task succeeded; only fetching the token
	 * depends on that result.
	 */
	private void sendRegistration(UserInfo info, Task<String> result) {
		if (result.isSuccessful() && result.getResult() != null) {
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> saveRegistrationId( task ));
		}

		new ValidateTask(context, this.listener).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, 
				new String[] {info.email, info.password});
	}

	/**
	 * Users who are not validated get neither registration nor validation.
	 */
	public void checkValidation() {
        UserInfo info = UserInfo.getInstance(context);
        if (info.isValidated()) {
			FirebaseInstallations.getInstance().getId()
					.addOnCompleteListener(task -> sendRegistration( info, task ));
        }
    }
	
	/**
	 * notify the Login activity through a local broadcast
	 */
	private class ValidationLauncher implements ValidationListener {
		@Override
		public void onValidated(UserInfo info, String message) {
			Intent checkIntent = new Intent("CHECK_VALIDATION").setClass(context, LoginActivity.class);			
			
			LocalBroadcastManager.getInstance(context).sendBroadcast(checkIntent);
		}
	}
}
