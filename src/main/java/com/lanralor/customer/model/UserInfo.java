/*
 * Keeps the signed-in user's credentials, server-granted privileges, subscription features and
 * server options as one shared in-memory instance, saved by Java serialization to a private app
 * file followed by the options as a JSON string. getInstance loads that file lazily.
 * applyLoginResponse and tryCachedLogin fill in a user and hand it to updateUser, which accepts it
 * only if its sessionToken matches the current instance's, then stores and saves it. Logout clears
 * validation, saves, removes the preference password and broadcasts ACTION_LOGGED_OUT.
 * ensureSessionActive gates each activity: it sends unvalidated users to login and schedules PIN
 * re-entry after the activity_timeout option through TimeoutHandler and pinCheckDueAt.
 */
package com.lanralor.customer.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.firebase.installations.FirebaseInstallations;
import com.lanralor.customer.model.OptionsBase.OptionKey;
import com.lanralor.customer.view.LanralorPreferences;
import com.lanralor.mobile.LoginActivity;
import com.lanralor.mobile.SupportActivity;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.res.StringIds;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.util.CryptoUtils;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.view.PinEntryActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The options held by OptionsBase are written and read as a separate JSON string after the object
 * itself.
 */
public class UserInfo extends OptionsBase implements java.io.Serializable {

	/**
	 * Incompatible class changes make reading the stored file fail with an IOException, which
	 * loadFromFile answers with an empty user.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Delivers the idle-timeout message (what 256) scheduled by ensureSessionActive and opens PIN
	 * entry over the activity that scheduled it.
	 */
	public static final class TimeoutHandler extends Handler {
		/**
		 * Weak so a pending delayed message does not keep a finished activity alive; if the
		 * activity has been collected, the message is dropped.
		 */
		private WeakReference<Activity> activityRef;
		
    	/**
    	 * The no-argument Handler constructor binds this handler to the creating thread's looper,
    	 * so it must be built on a thread that has one.
    	 */
    	TimeoutHandler(Activity activity) {
        	super();
        	activityRef = new WeakReference<Activity>(activity);
        }
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				// 256 is the code ensureSessionActive sends and cancelTimeout removes; no other
				// message code is handled.
				case 256:
					final Activity activity = activityRef.get();
					if (activity != null) {
						// Builds the same PIN-check intent as startPinCheckIfDue.
						activity.startActivity(new Intent(activity.getApplicationContext(), PinEntryActivity.class).setAction("ACTION_CHECK_PIN"));
					}
					break;
			}
		}
		
	} // end of class TimeoutHandler
	
	/**
	 * Both are set from uiConfig in applyLoginResponse and stay 0 until a login response carries
	 * them.
	 */
	public int requiredMinimumVersion = 0;
	public int suggestedMinimumVersion = 0;
	
    public String type;
    public String partnerCode;

    /**
     * Comes from auth.check_in_number and is reset to null when a login response omits it or sends
     * null.
     */
    private String check_in_number;

    /**
     * An elapsedRealtime reading, so it counts from device boot and compares only with other
     * readings from the same boot; 0 until markServerTime runs.
     */
    private long lastServerTimeElapsed = 0;

    public String email;
    public String password;
    public String entity;
    public int rank;
    
    /**
     * validated means logged in now and is cleared on logout; lastValidationSuccessful stays true
     * after logout, which lets tryCachedLogin accept the saved credentials again.
     */
    private boolean validated = false;
    private boolean lastValidationSuccessful = false;
    /**
     * Holds the reason for the last logout or the first server error, and is cleared on a
     * successful login.
     */
    private String msg = null;
    /**
     * Cleared by performLogout; setPin also restarts the PIN timing.
     */
    private String pin = null;
    public int subscriptionLevel = 0;
    /**
     * Filled from uiConfig.evidenceTypes and null until a login response supplies it;
     * tryCachedLogin refuses to log in while it is null.
     */
    public ArrayList<String> evidenceTypes;
    /**
     * Maps a privilege name to its granted flag, from the privs object of a login response;
     * entries are added or overwritten, never removed here.
     */
    private HashMap<String, Boolean> privs = new HashMap<String, Boolean>();
    /**
     * Every entry added from a login response is TRUE, so a feature's presence is what matters.
     */
    private HashMap<String, Boolean> features = new HashMap<String, Boolean>();
    /**
     * Transient, so it is not stored in the file; a deserialized object gets a token only from
     * loadFromFile. updateUser compares it with the current instance's token to reject stale
     * copies.
     */
    private transient UUID sessionToken = UUID.randomUUID();
    
    /**
     * Static, so it is not part of the serialized user.
     */
    private static UserInfo currentUser = null;
    // elapsed-realtime at which the next PIN check is due
    private static transient long pinCheckDueAt;
    /**
     * Holds the handler of the activity that last scheduled a timeout; each new schedule replaces
     * it.
     */
    private static TimeoutHandler timeoutHandler;

    /**
     * Opens PIN entry only once the due time has passed, and reports whether it did so the caller
     * can skip scheduling a new timeout.
     */
    private static boolean startPinCheckIfDue(Activity activity) {
    	boolean msgStarted = false;
    	if (SystemClock.elapsedRealtime() >= pinCheckDueAt) {
			msgStarted = true;
			activity.startActivity(new Intent(activity.getApplicationContext(), PinEntryActivity.class).setAction("ACTION_CHECK_PIN"));
    	}
		return msgStarted;
    }
    
    /**
     * Zero makes ensureSessionActive skip the immediate check and only schedule a fresh timeout,
     * so a user who has just proved identity is not asked again at once.
     */
    public static void resetPinCheckTimer() {
        pinCheckDueAt = 0;
    }
    
    /**
     * Drops a pending timeout only on the most recent handler; handlers already replaced in
     * ensureSessionActive are not touched.
     */
    public static void cancelTimeout() {
		if (null != timeoutHandler) timeoutHandler.removeMessages(256);
    }
    
    /**
     * The constructor is in-memory only. To load or create from disk, use loadFromFile().
     */
    private UserInfo() {
    }
    
    /**
     * Accepts an offline login only when the saved user last validated successfully and has
     * evidence types, and the email and stored password both equal the given values by exact
     * string comparison; a null user or stored password fails.
     */
    public static synchronized boolean tryCachedLogin(Context context, String user, String password) {
    	final UserInfo info = UserInfo.loadFromFile(context);
    	
    	if (!info.wasLastValidationSuccessful() || info.evidenceTypes == null 
      		  || user == null || !user.equals(info.email)
      		  || info.password == null || !info.password.equals(password)) {
    		// On any mismatch nothing is saved, and false is returned.
    		return false;
    	}

    	DbLogger.logInfo("UserInfo", "Cached login succeeded");
        info.validated = true;
        resetPinCheckTimer();
    	info.msg = null;

        // The loaded copy has a fresh token that differs from the current instance's, so
        // updateUser would reject it unless the current user is cleared first.
        UserInfo.currentUser = null;	// must clobber for a real update
    	UserInfo.updateUser(context, info);
    	
    	// Always true here, since validated was just set and updateUser does not change it.
    	return info.validated;
    }
    
    /**
     * Drops the in-memory user, so the next getInstance reads it from the file again.
     */
    public static synchronized void resetInstance(Context context) {
        UserInfo.currentUser = null;
    }

    /**
     * Synchronized so that concurrent first calls load the file only once.
     */
    public static synchronized UserInfo getInstance(Context context) {
        if (null == UserInfo.currentUser) {
            UserInfo.currentUser = loadFromFile(context.getApplicationContext());
            // A freshly loaded instance makes the PIN check due at once, so the next
            // ensureSessionActive with a positive timeout opens PIN entry.
            pinCheckDueAt = SystemClock.elapsedRealtime();	// if new instance, always show pin check if pin is in effect
        }
        return UserInfo.currentUser;
    }
	
    private boolean wasLastValidationSuccessful() {
		return this.lastValidationSuccessful;
	}

	public long getLastServerTimeElapsed() {
    	return this.lastServerTimeElapsed;
    }
    
    public String getPin() {
		return pin;
	}

    @Deprecated
	public long getLastWoRefreshTime( SharedPreferences prefs ) {
    	// Wall-clock milliseconds kept in preferences, not in the user file; 0 if never marked.
    	return prefs.getLong("lastWoRefreshTimeMS", 0);
    }

    @Deprecated
    public void markWoRefreshTime( SharedPreferences prefs ) {
    	prefs.edit().putLong("lastWoRefreshTimeMS", System.currentTimeMillis() ).apply();
    }

    public void markServerTime() {
		this.lastServerTimeElapsed = SystemClock.elapsedRealtime();
    }

    public String getCheckInNumber() {
    	return this.check_in_number;
    }

	public final boolean isValidated() {
		return this.validated;
	}
	
    public final String getMsg() {
    	return this.msg;
    }

	/**
	 * Loads the stored user from the app's private file or creates an empty instance.
	 * @param context - can be application context
	 */
    private static UserInfo loadFromFile(Context context) {
        // Starts from an empty user so that every failed read still returns a usable object.
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        UserInfo info = new UserInfo();
        
        try {
            // The name is the package name plus ".user", the same name saveToFile writes.
            fis = context.openFileInput(context.getPackageName() + ".user");
            ois = new ObjectInputStream(fis);

            // Two objects are read in the order saveToFile wrote them: the user, then its options
            // as a JSON string.
            info = (UserInfo) ois.readObject();
            try {
                String optionsFromFile = (String) ois.readObject();
                info.parseOptions(optionsFromFile);
            } catch (JSONException e) {
                DbLogger.logWarning("UserInfo", "Corrupt mobileConfig found in user data!");
            }
            fis.close();
        } catch (FileNotFoundException e) {
            DbLogger.logNotice("UserInfo", "No userInfo file found: " + e.getMessage());
        } catch (IOException e) {
            DbLogger.logNotice("UserInfo", "IOException reading user from file: " + e.getMessage());
        } catch (ClassNotFoundException e) {
        	DbLogger.logWarning("UserInfo", "ClassNotFoundException reading user from file: " + e.getMessage());
        	// Rebuilds the current user from preferences and saves it, then returns that instance;
        	// getInstance finds it already set and does not load again.
        	info.loadUserFromPreferences(context, true);
        	return UserInfo.getInstance(context);
        }

        if (!TextUtils.isEmpty(info.password)) {
        	// The stored password is passed through encryptWithDefaultKey before the user is
        	// handed out; tryCachedLogin compares the given password with this value.
        	info.password = CryptoUtils.encryptWithDefaultKey(info.password);
        }
        
        // Needed because deserialization does not restore the transient token; each load gets a
        // token no other instance holds.
        info.sessionToken = UUID.randomUUID();	// to signal a safe update in-memory
        return info;
    }

    /**
     * Logs "manual action" as the logout reason; does nothing if the user is not validated.
     */
    public static void logoutManual(Context context) {
    	final UserInfo user = getInstance(context);
    	user.msg = "manual action";
    	
    	performLogout(context, user);
    }

	private static void performLogout(Context context, UserInfo info) {
    	// Acts only for a validated user, so a repeated logout neither logs nor broadcasts again.
    	if (info.validated) {
    		final StringBuilder sb = new StringBuilder("Logged out");
    		if (!TextUtils.isEmpty(info.msg)) sb.append(": ").append(info.msg);
    		DbLogger.logInfo("UserInfo", sb.toString());
    		info.pin = null;
    		info.validated = false;
    		// Saves the cleared pin and flag; lastValidationSuccessful and the file's password are
    		// kept, and tryCachedLogin checks both.
    		UserInfo.updateUser(context, info);
    		
    		// Only the preference copy of the password is removed; the copy in the user file
    		// stays.
    		PreferenceManager.getDefaultSharedPreferences(context).edit()
    			.remove("password")
    			.apply();

            // A local broadcast, so only receivers inside this app get it.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_LOGGED_OUT"));
    	}
	}
	
    /**
     * Same as logoutManual but with a caller-supplied reason, which getMsg returns.
     */
    public static void logoutWithMessage(final Context context, final String msg) {
    	final UserInfo user = getInstance(context);
    	user.msg = msg;
    	
    	performLogout(context, user);
    }

    /**
     * Parse JSONObject of the user attributes from the web app into an updated user object.
     * 
     * @param context
     * @param user the user object returned from login.
     * @param responseData
     * @throws JSONException
     */
    public static synchronized UserInfo applyLoginResponse(Context context, UserInfo user, String responseData) throws JSONException {
    	// Both flags start false, so any path that returns early or throws leaves the user
    	// unvalidated.
    	user.lastValidationSuccessful = false;
    	user.validated = false;

        JSONTokener jsonToken = new JSONTokener(responseData);
    	JSONObject json = new JSONObject(jsonToken);

        // getJSONArray throws if "errors" is absent, so the response must carry the array even
        // when it is empty.
        JSONArray errors = json.getJSONArray("errors");
        if (errors != null && errors.length() > 0) {
            // Only the first error text is kept, available through getMsg.
            user.msg = errors.getString(0);
            performLogout(context, user);
            return user;
        }

        // handle auth information
        if (!json.isNull("auth")) {
            JSONObject jsonObj = json.getJSONObject("auth");
            // Auth succeeds only when auth.type is present and non-empty; its value is not checked
            // further.
            if (jsonObj.has("type") && !TextUtils.isEmpty(jsonObj.getString("type"))) {
                user.validated = true;
                user.lastValidationSuccessful = true;
                resetPinCheckTimer();
                user.msg = null;
            
                if (jsonObj.has("entity")) {
                    user.entity = jsonObj.getString("entity");
                }
                
                if (jsonObj.has("rank")) {
                    user.rank = jsonObj.getInt("rank");
                }

                if (!jsonObj.isNull("partnerCode")) {
                    user.partnerCode = jsonObj.getString("partnerCode");
                } else {
                    user.partnerCode = null;
                }

                if (!jsonObj.isNull("check_in_number")) {
                    user.check_in_number = jsonObj.getString("check_in_number");
                } else {
                    user.check_in_number = null;
                }
            }
        }
        
        // Covers a missing auth object as well as an empty type.
        if (!user.validated) {
            performLogout(context, user);
            return user;
        }

        if (!json.isNull("privs")) {
            JSONObject jsonObj = json.getJSONObject("privs");
            Iterator<String> keys = jsonObj.keys();
            while( keys.hasNext() ) {
                String key = keys.next();
                // A non-boolean value throws and ends the method before preferences are written or
                // the user is saved.
                user.putPrivilege(key, jsonObj.getBoolean(key));
            }
        }

        if (!json.isNull("subscription")) {
        	// Errors here are logged and skipped, but features added before a bad entry remain.
        	try {
        		JSONObject jsonObj = json.getJSONObject("subscription");
        		
        		if (jsonObj.has("features")) {
        			JSONArray featureList = jsonObj.getJSONArray("features");
        			final int len = featureList.length();
        			for (int ii = 0; ii < len; ++ii) {
        				user.putFeature(featureList.getString(ii), Boolean.TRUE);
        			}
        		}
        		
        		// The can* entitlement checks require a level above 5.
        		if (jsonObj.has("level")) user.subscriptionLevel = jsonObj.getInt("level");
        	}
            catch (JSONException ex) {
            	DbLogger.logNotice("UserInfo", "Login: Invalid subscription features ignored: " + ex.getMessage());
            }
        }

        // Config values are gathered in one editor and committed together further down.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        if (!json.isNull("uiConfig")) {
            JSONObject jsonObj = json.getJSONObject("uiConfig");

            if (jsonObj.has("requiredMinimumVersion")) {
            	user.requiredMinimumVersion = jsonObj.getInt("requiredMinimumVersion");
            }
            
            if (jsonObj.has("suggestedMinimumVersion")) {
            	user.suggestedMinimumVersion = jsonObj.getInt("suggestedMinimumVersion");            	
            }
            
            // certifiedAccuracy, certifiedRange and workOrderRefreshMinutes are required whenever
            // uiConfig is present; a missing one throws out of this method before anything is
            // committed or saved.
            editor.putInt(LanralorConfig.ConfigKey.certified_accuracy_feet.toString(), jsonObj.getInt("certifiedAccuracy")); 
            editor.putInt(LanralorConfig.ConfigKey.certified_range_feet.toString(), jsonObj.getInt("certifiedRange"));
            editor.putInt(LanralorConfig.ConfigKey.force_work_order_refresh_minutes.toString(), jsonObj.getInt("workOrderRefreshMinutes"));
            if (jsonObj.has("wo_label")) {
            	editor.putString(LanralorConfig.ConfigKey.wo_label.toString(), jsonObj.getString("wo_label"));
            }
            if (jsonObj.has("service_label")) {
            	editor.putString(LanralorConfig.ConfigKey.service_label.toString(), jsonObj.getString("service_label"));
            }
            if (jsonObj.has("survey_label")) {
            	editor.putString(LanralorConfig.ConfigKey.survey_label.toString(), jsonObj.getString("survey_label"));
            }
            if (jsonObj.has("evidenceType_label")) {
            	editor.putString(LanralorConfig.ConfigKey.evidence_type_label.toString(), jsonObj.getString("evidenceType_label"));
            }
            
            if (jsonObj.has("evidenceTypes")) {
                // The value's string form is parsed as a JSON array, and the new list replaces any
                // earlier one.
                JSONArray evidenceTypesJson = new JSONArray(jsonObj.getString("evidenceTypes"));

                user.evidenceTypes = new ArrayList<String>(evidenceTypesJson.length());
                for (int ii = 0; ii < evidenceTypesJson.length(); ++ii) {
                    user.evidenceTypes.add(evidenceTypesJson.getString(ii));
                }
            }
            
        	if (jsonObj.has("production")) {
        		// A non-production server turns debug logging on and a production one turns it
        		// off; the notice is logged only when this call turns it on.
        		final boolean isProduction = jsonObj.getBoolean("production");
        		final boolean isOldDebug = DbLogger.isDebugEnabled();
        		
            	DbLogger.setDebugEnabled(!isProduction);
            	if (!isProduction && !isOldDebug) {
           			DbLogger.logDebug("UserInfo", "Debug enabled by server");
       			}
        	}
            if (jsonObj.has("certified_time_difference")) {
                editor.putInt(LanralorConfig.ConfigKey.certified_time_difference.name(), jsonObj.getInt("certified_time_difference"));
            }
        }
        
        if (!json.isNull("mobileConfig")) {
        	// On a bad mobileConfig the options are reset to empty instead of keeping the previous
        	// ones.
        	try {	// Also, there could be a JSONException parsing the mobileConfig
        		JSONObject jsonObj = json.getJSONObject("mobileConfig");
        		
        		user.setOptions(jsonObj);

                if (jsonObj.has("photo_import")) {
                    editor.putBoolean("photo_import", jsonObj.getBoolean("photo_import"));
                } else {
                    // When the key is absent the preference is removed, so a setting from an
                    // earlier login does not linger.
                    editor.remove("photo_import");
                }
        	}
        	catch (JSONException ex) {
            	user.setOptions(new JSONObject());
            	DbLogger.logNotice("UserInfo", "Login: Invalid mobileConfig ignored: " + ex.getMessage());
        	}
        } else {
            // A response without mobileConfig also leaves empty options.
            user.setOptions(new JSONObject());
        }
        
        editor.putString("username", user.email);
        

        // Makes up to five commit attempts, logs each failure and stops at the first success.
        for (int retries = 0; retries <= 4 && !editor.commit(); retries++) {
            DbLogger.logWarning("UserInfo", "UserInfo: commit() failure.");
        }

        // Mark the GCM token as sent when a registration id is stored
        if (!TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(context).getString("gcm_regid", null))) {
            // Set on the same editor after the commit, so the apply below is what writes it.
            editor.putBoolean("gcm_token_sent", true);
        }
        editor.apply();

        // Saved only if this object's token matches the current instance's; otherwise the response
        // stays in memory and is not stored.
        updateUser(context, user);
        // Runs only after the commit above, so any settings it reads from preferences are the new
        // ones.
        CertifiedLocationManager.getInstance(context).reloadSettings();
        // The returned task is not kept; the call only starts retrieving the installation id.
        FirebaseInstallations.getInstance().getId();
        return user;
    }

    private void putFeature(String name, Boolean value) {
    	if (features == null) {
    		features = new HashMap<String, Boolean>();
    	}
    	features.put(name, value);
	}

	private void putPrivilege(String name, Boolean value) {
		privs.put(name, value);
	}

	/**
     * Save the fields of the passed-in UserInfo object to persistent storage,
     * with the password encrypted.
     *
     * @param context
     * @param info
     */
    private static void saveToFile(Context context, UserInfo info) {
    	// The cleartext is kept so the in-memory user has the same password after writing.
    	final String cleartext = info.password;
    	if (!TextUtils.isEmpty(cleartext)) {
    		// Only the written copy goes through aesWithDefaultKey; an empty or null password is
    		// written as is.
    		info.password = CryptoUtils.aesWithDefaultKey(cleartext, true);
    	}
    	try {
            // MODE_PRIVATE replaces any previous file of this name.
            FileOutputStream fos = context.openFileOutput(context.getPackageName() + ".user", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(info);
            // The options follow the user as a second object, in the order loadFromFile reads
            // them.
            oos.writeObject(info.getOptions().toString());
            // Restored once both writes have succeeded.
            info.password = cleartext;
            fos.close();
        } catch (FileNotFoundException e) {
            DbLogger.logWarning("UserInfo", "FileNotFoundException saving user to file: " + e.getMessage());
        } catch (IOException e) {
            DbLogger.logWarning("UserInfo", "IOException saving user to file: " + e.getMessage());
        }
    }

    /**
     * See if the update is allowed.  It may fail if the user has
     * logged out in the meantime.
     *
     * @param context
     * @param info
     */
    public static synchronized void updateUser(Context context, UserInfo info) {
    	// Example: the current instance has token T, and a copy from loadFromFile has a new token
    	// U, so saving it is refused while currentUser is set. With no current user, any object is
    	// accepted.
    	if (UserInfo.currentUser != null && !UserInfo.currentUser.sessionToken.equals(info.sessionToken)) {
            DbLogger.logNotice("UserInfo", "UserInfo: rejected out-of-sync user change; ignoring " + info.toString() + ", orig: " + UserInfo.currentUser.toString());
    		return;
    	}

    	// See if anything really changed?  Meh, just save ourselves
    	info.sessionToken = UUID.randomUUID();
        UserInfo.currentUser = info;

        saveToFile(context.getApplicationContext(), info);
    }
    
    public void setPin(String pin) {
    	// Not written to the file here; it is stored by the next updateUser.
    	this.pin = pin;
    	
    	// Set/Reset idle timer
    	UserInfo.cancelTimeout();
    	// Zeroing means the next ensureSessionActive schedules a fresh timeout instead of
    	// prompting at once.
    	UserInfo.resetPinCheckTimer();
    }
    
    /**
     * Load the user fields from the old user preferences into a new user object.
     * Make sure that the "context" passed in is an application context.
     * 
     * @param context - use the app context
     * @param createNew - to create a new object and set it as current
     */
    public void loadUserFromPreferences(Context context, boolean createNew) {
    	// Works on the static current user rather than on the object it is called on.
    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

    	// A missing username becomes an empty string, and surrounding whitespace is trimmed.
    	final String username = sp.getString("username", "").trim();
    	if (createNew) {
    		// With createNew the current user is replaced by an empty one holding only the email.
    		UserInfo.currentUser = new UserInfo();
            UserInfo.currentUser.email = username;
    	}
    	
    	String password = null;
    	// Only a non-empty preference password is copied, after passing through
    	// encryptWithDefaultKey.
    	if (!TextUtils.isEmpty(password = sp.getString("password", null))) {
        	UserInfo.currentUser.password = CryptoUtils.encryptWithDefaultKey(password);
    	}

    	// The current user matches its own token, so this save is always accepted.
    	updateUser(context, UserInfo.currentUser);
    }
    
	/**
	 * Shows a toast, then opens LoginActivity; NEW_TASK lets this start from a context that is not
	 * an activity.
	 */
	private static void showLoginScreen(final Context context) {
        Toast.makeText(context, context.getResources().getString(StringIds.loginRequiredMessage), Toast.LENGTH_LONG).show();

        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TOP removes any activities above an existing login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
	}

    /**
     * @return false if the login screen was opened
     */
	public static boolean ensureSessionActive(final Activity activity) {
		// reset timer
		if (null != timeoutHandler) timeoutHandler.removeMessages(256);

		// For brand-new in-memory instances, this getInstance() call will force a pin check if pin is set
		final UserInfo user = UserInfo.getInstance(activity);
		
		// The login, preferences and support screens stay reachable without a validated session.
		final Class activityClass = activity.getClass();
		final boolean okActivity = activityClass.equals(LoginActivity.class)
										|| activityClass.equals(LanralorPreferences.class)
										|| activityClass.equals(SupportActivity.class);

		// An allowed screen passes even without login, and it still gets the PIN timeout below.
		final boolean loginOk = user != null && (user.validated || okActivity);

		if (loginOk) {
			// A negative option is clamped to 0, which turns off both the PIN check and the
			// timeout.
			final int timeoutSec = Math.max(0, UserInfo.getInstance(activity).getInt(OptionKey.activity_timeout.name(), 0));
			// Example: activity_timeout 300 gives 300000 ms.
			final long timeoutMs = timeoutSec * 1000;
			
			boolean pinRequested = false;
			
			// set/reset pin timer
			if (pinCheckDueAt > 0 && timeoutMs > 0) {
 				// Checked only when a due time is set; after resetPinCheckTimer it is 0 and no
 				// prompt happens here.
 				pinRequested = startPinCheckIfDue(activity);
			}
			// set/reset timeout handler
			if (timeoutMs > 0 && !pinRequested) {	// don't bother setting up if pin check is pending
				// Each confirmed session replaces the previous handler with a new one bound to
				// this activity.
				timeoutHandler = new TimeoutHandler(activity);
				// Schedule the next pin check
				UserInfo.pinCheckDueAt = SystemClock.elapsedRealtime() + timeoutMs;
				// With 300 s, both the due time and the message are 300000 ms away. The message
				// opens PIN entry unless a later call removes it first; a call made after the due
				// time prompts through startPinCheckIfDue.
				timeoutHandler.sendEmptyMessageDelayed(256, timeoutMs);
			}
			return true;
		}
		else {
			// A null user is reported separately from an unvalidated one.
			DbLogger.logInfo("UserInfo", "showing login: " + (user == null ? "no user" : "not validated"));
			showLoginScreen(activity);
			return false;
		}
	}
	
	/*
	 * Entitlements
	 */
	public Boolean canEditAllLines() {
		// Each check needs a subscription level above 5 and both the feature and the privilege
		// present and true; a missing key gives false. Example: level 6 with lines=TRUE but
		// EditAllLines=false gives false.
		if (this.subscriptionLevel > 5 && this.features != null && this.privs != null) { // valid subscription
			if (this.features.containsKey("lines")
				&& this.privs.containsKey("EditAllLines")) {
				return this.features.get("lines") && this.privs.get("EditAllLines");
			}
		}
		return false;
	}
	
	public Boolean canEditLines() {
		if (this.subscriptionLevel > 5 && this.features != null && this.privs != null) { // valid subscription
			if (this.features.containsKey("lines")
				&& this.privs.containsKey("EditLines")) {
				return this.features.get("lines") && this.privs.get("EditLines");
			}
		}
		return false;
	}
	
	public Boolean canCreateWorkOrders() {
		if (this.subscriptionLevel > 5 && this.features != null && this.privs != null) { // valid subscription
			if (this.features.containsKey("project-create")
				&& this.privs.containsKey("CreateWorkOrders")) {
				return this.features.get("project-create") && this.privs.get("CreateWorkOrders");
			}
		}
		return false;
	}
	
	public Boolean canCreateProject() {
		if (this.subscriptionLevel > 5 && this.features != null && this.privs != null) { // valid subscription
			// Creating a project checks the EditWorkOrders privilege together with the
			// project-create feature.
			if (this.features.containsKey("project-create")
				&& this.privs.containsKey("EditWorkOrders")) {
				return this.features.get("project-create") && this.privs.get("EditWorkOrders");
			}
		}
		return false;
	}
	
	public Boolean canBid() {
		if (this.subscriptionLevel > 5 && this.features != null && this.privs != null) { // valid subscription
			if (this.features.containsKey("bids")
				&& this.privs.containsKey("CreateBid")) {
				return this.features.get("bids") && this.privs.get("CreateBid");
			}
		}
		return false;
	}
	
	public Boolean canBidAsCustomer() {
		// Ignores the subscription level and features: ViewCustomers only has to be present, and
		// CreateBid must be TRUE.
		if (this.privs != null) {
			if (this.privs.containsKey("ViewCustomers")) {
				return Boolean.TRUE.equals(this.privs.get("CreateBid"));
			}
		}
		return false;
	}


	public Boolean canEnterNotes() {
		if (this.subscriptionLevel > 5 && this.features != null && this.privs != null) { // valid subscription
			if (this.features.containsKey("notes")
				&& this.privs.containsKey("EnterNotes")) {
				return this.features.get("notes") && this.privs.get("EnterNotes");
			}
		}
		return false;
	}
	
	public Boolean getFeature(String feature) {
		// A missing key returns false rather than null.
		if (this.features.containsKey(feature)) {
			return this.features.get(feature);
		}
		return false;
	}
	
	public Boolean getPrivilege(String priv) {
		if (this.privs.containsKey(priv)) {
			return this.privs.get(priv);
		}
		return false;
	}
	
    @Override
    public String toString() {
    	// Leaves out the password and pin; updateUser logs this text when it rejects a change.
    	return super.toString() + "{validated: " + validated 
        		+ ",username: \"" + this.email + "\""
        		+ ",msg: \"" + this.msg + "\""
        		+ "}";
    }
}
