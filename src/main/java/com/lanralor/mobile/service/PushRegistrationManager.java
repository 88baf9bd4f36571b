package com.lanralor.mobile.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import b.q.a.a;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.LoginActivity;

import app.workorders.sync.ValidateTask;
import app.workorders.sync.ValidationListener;

import d.b.a.b.g.i;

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
		// One listener instance serves every validation started by this manager.
		this.listener = new ValidationLauncher();
	}

	/**
	 * Nothing is stored unless both checks on the result pass; a stored value is overwritten each
	 * time.
	 */
	private void saveRegistrationId(i result) {
		if (result.m() && result.i() != null) {
			this.prefs.edit().putString("gcm_regid",
					String.valueOf(result.i())).apply();
		}
	}

	private void sendRegistration(UserInfo info, i result) {
		if (result.m() && result.i() != null) {
			FirebaseMessaging.f().i().b(task -> saveRegistrationId( task ));
		}

		// Validation runs whether or not a token was obtained. The thread pool executor lets it
		// run alongside other AsyncTasks.
		new ValidateTask(context, this.listener).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, 
				new String[] {info.email, info.password});
	}

	/**
	 * Does nothing unless the saved user is already validated.
	 */
	public void checkValidation() {
        UserInfo info = UserInfo.getInstance(context);
        if (info.isValidated()) {
			com.google.firebase.installations.g_2.k().getId()
					.b(task -> sendRegistration( info, task ));
        }
    }
	
	/**
	 * notify the Login activity through a local broadcast
	 */
	private class ValidationLauncher implements ValidationListener {
		@Override
		public void onValidated(UserInfo info, String message) {
			Intent checkIntent = new Intent("CHECK_VALIDATION").setClass(context, LoginActivity.class);			
			
			a.b(context).d(checkIntent);
		}
	}
}
