/*
 * Loads app settings into the default shared preferences from a bundled JSON asset or from
 * imported text, and also dumps and resets them. loadConfig and importConfigJson both send JSON
 * through applyConfigJson. For each key, applyConfigJson decides whether to keep an existing
 * value, checks the key against ConfigKey and stores the value by its JSON type, then migrates
 * older values and commits. Text that is not valid JSON is parsed as key=value lines instead,
 * without key checks. Every commit goes through commitWithRetry.
 */
package com.lanralor.mobile.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.lanralor.customer.model.SurveyProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.util.CryptoUtils;
import com.lanralor.mobile.util.DbLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods for loading and auditing app configuration from JSON and dump configuration properties
 * to logs and display.
 *
 */
@SuppressLint("CommitPrefEdits")
public class LanralorConfig {

	/**
	 * Tries commit() up to five times (retries 0 through 4) and logs each failure; after the fifth
	 * failure it stops without telling the caller.
	 */
	public static void commitWithRetry(SharedPreferences.Editor prefs, Context context) {
		int retries = 0;
		boolean success;
		while(retries <= 4) {
			success = prefs.commit();
			if(success){
				break;
			}

			else {
				DbLogger.logError("LanralorConfig", "commit() failure");
				retries++;
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static String dumpConfig(Context context) {
		StringBuilder sb = new StringBuilder();

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		TreeMap<String, Object> prefs = new TreeMap<String, Object>(sharedPreferences.getAll());
		
		String key;
		String value;

		for(Iterator<String> i = prefs.keySet().iterator(); i.hasNext();) {
			key = i.next();
			value = prefs.get(key).toString();

			if (key.equalsIgnoreCase(LanralorConfig.ConfigKey.lanralor_api_key.toString())) {
				value = value.substring(0, 4) + "********";
			}
			
			if (key.equalsIgnoreCase("password")) {
				value = "********";
			}
			
			sb.append(key).append(" = ").append(value).append("\n");
		}
		
		return sb.toString();
	}
	
	public static String getConfigValue(Context context,
			ConfigKey configKey) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
			
		// Returns null when the key is absent.
		return sharedPreferences.getString(configKey.toString(), null);
	}
	
	/**
	 * keepExistingPrefs matters only when the installed version matches the stored versionCode;
	 * after an upgrade every JSON value is applied again.
	 */
	public static void loadConfig(Context context, Boolean keepExistingPrefs) {
		String configJson = null;
		HashMap<String, Boolean> configKeysFound = new HashMap<String, Boolean>();
		
		try { 
			// A missing or unreadable asset stops the whole load with a toast before any
			// preference is touched.
			configJson = readAssetFile(context, "config/config.json");
		}
		catch(IOException e) {
			Toast.makeText(context, "Missing configuration file assets/config/config.json", Toast.LENGTH_LONG).show();
			Log.e("LanralorConfig", "Configuration file IOException: " + e.getMessage());
			return;
		}
		
		try {
			// On a JSON syntax error configKeysFound stays empty, so the check below then reports
			// every ConfigKey as missing.
			configKeysFound = applyConfigJson(context, new JSONObject(configJson), keepExistingPrefs);
		}
		catch(JSONException e) {
			Toast.makeText(context, "Invalid configuration JSON: " + e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("LanralorConfig", "Invalid configuration JSON: " + e.getMessage());
		}
		
		// Check for any keys that need to be set but have not been, and alert the user
		for(ConfigKey k: LanralorConfig.ConfigKey.values()) {
			if(!configKeysFound.containsKey(k.toString())) {
				Toast.makeText(context, "No configuration specified for key: " + k.toString(), Toast.LENGTH_LONG).show();
				Log.e("LanralorConfig", "No configuration specified for key: " + k.toString());
			}
		}
	}
	
	/**
	 * Apply configuration values from JSON to the preferences and migrate settings
	 * when the application version changes
	 */
	private static HashMap<String, Boolean> applyConfigJson(Context appContext, JSONObject configJSON, Boolean keepExistingPrefs) {
		// Records every key seen in the JSON, including ones skipped or rejected below, so the
		// caller's missing-key check counts them as present.
		HashMap<String, Boolean> keysFound = new HashMap<String, Boolean>();

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor prefsEditor=sharedPreferences.edit();
		PackageInfo packageInfo;
		Boolean skipExistingKeys;
		
		// See if the app has been upgraded
	    try {
	    	packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);

	    	// A stored versionCode that is missing reads as 0. A mismatch commits the new version
	    	// and the upgraded flag right away and sets skipExistingKeys to false.
	    	if (sharedPreferences.getInt("versionCode", 0) != packageInfo.versionCode) {
	    		skipExistingKeys = false;
				prefsEditor.putInt("versionCode", packageInfo.versionCode);
				prefsEditor.putBoolean("upgraded", true);
	    		Log.d("LanralorConfig", "new version detected.");
	    		commitWithRetry(prefsEditor, appContext);
	    	}
	    	else {
	    		skipExistingKeys = keepExistingPrefs;
	    	}
	    	   	
	    } catch (PackageManager.NameNotFoundException e) {
	    	DbLogger.logError("LanralorConfig", "loadConfigJson could not retrieve app version from PackageInfo.");
	    	Log.e("loadConfigJson", "Could not retrieve app version from PackageInfo.");
	    	// Without version info, this run overwrites the existing value of every JSON key.
	    	skipExistingKeys = false;
	    }
		
		// Snapshot taken after the version commit, used to decide which keys already had values.
		Map<String,?> existingPrefs = sharedPreferences.getAll();
		
		Iterator<String> keyIterator = configJSON.keys();
	    String currentKey;
	    
		while(keyIterator.hasNext()) {
			currentKey = keyIterator.next();
			
			keysFound.put(currentKey, true);
						
			// Keep values already present unless they must be replaced or the app was upgraded
    		if(skipExistingKeys && existingPrefs.containsKey(currentKey))
				continue;

			// Ensure that the current key is valid
			try {
				// Only names in ConfigKey are stored; other keys are reported and skipped. The
				// keep-existing check runs first, so an unknown key that already exists in
				// preferences is skipped without a report.
				@SuppressWarnings("unused")
                ConfigKey ck = ConfigKey.valueOf(currentKey);
			}
			catch(IllegalArgumentException e) {
				Toast.makeText(appContext, "Unknown configuration key: " + currentKey, Toast.LENGTH_LONG).show();
				Log.e("LanralorConfig", "Unknown configuration key: " + currentKey);
				continue;
			}
			
			try {
	    		// The runtime class of the JSON value picks the stored type: strings, booleans and
	    		// ints are stored as such, and nested objects and arrays as their JSON text.
	    		// Password is checked first and stored encrypted, and crew is always a string, so
	    		// "crew": 5 is stored as "5". A decimal such as 1.5 parses as Double and is
	    		// reported as an unknown value class.
	    		@SuppressWarnings("rawtypes")
				Class valueClass = configJSON.get(currentKey).getClass();
        		
	    		if(currentKey.equalsIgnoreCase("password"))
	    			prefsEditor.putString(currentKey, CryptoUtils.aesWithDefaultKey(configJSON.getString(currentKey), true));
                else if(currentKey.equalsIgnoreCase("crew"))
                    prefsEditor.putString(currentKey, configJSON.getString(currentKey));
                else if(valueClass.equals(String.class))
	    			prefsEditor.putString(currentKey, configJSON.getString(currentKey));
	    		else if(valueClass.equals(Boolean.class))
	    			prefsEditor.putBoolean(currentKey, configJSON.getBoolean(currentKey));
	    		else if(valueClass.equals(Integer.class))
	    			prefsEditor.putInt(currentKey, configJSON.getInt(currentKey));
	    		else if(valueClass.equals(JSONObject.class) || valueClass.equals(JSONArray.class))
	    			prefsEditor.putString(currentKey, configJSON.getString(currentKey));
	    		else{
					Toast.makeText(appContext, "Unknown configuration value class: " + currentKey, Toast.LENGTH_LONG).show();
					Log.e("LanralorConfig", "Unknown configuration value class: " + currentKey);
				}
	    	} 
			catch (JSONException e) {
	    		Toast.makeText(appContext, "JSON error in configuration key: " + currentKey + " error: " + e.getMessage(), Toast.LENGTH_LONG).show();
	    		Log.e("LanralorConfig", "JSON error in configuration key: " + currentKey + " error: " + e.getMessage());
	    	}
		}

		try {
			// Migrates photo_timestamp from a boolean to a string. An absent value counts as true
			// and becomes "datetime". Reads see only committed values, not puts queued on
			// prefsEditor above. A string value applied from the JSON above is kept as queued.
			boolean photo_timestamp = sharedPreferences.getBoolean("photo_timestamp", true);
			if(configJSON.opt("photo_timestamp") instanceof String
					&& !(skipExistingKeys && existingPrefs.containsKey("photo_timestamp"))) {
				// configured value already queued
			}
			else if(photo_timestamp)
				prefsEditor.putString("photo_timestamp", "datetime");
			else
				prefsEditor.putString("photo_timestamp", "off");
		} catch(ClassCastException ce)
		{
			//value was migrated already
		}

		// Prefixed orientation values are rewritten to the short form, so
		// "camera_orientation_portrait" becomes "portrait". Any other value, including the default
		// "auto", is left unchanged.
		String orientation = sharedPreferences.getString("camera_orientation", "auto");
		Log.d("LanralorConfig", "Old orientation: " + orientation);
		if(orientation.equals("camera_orientation_auto")){
			prefsEditor.putString("camera_orientation", "auto");
		}
		if(orientation.equals("camera_orientation_landscape")){
			prefsEditor.putString("camera_orientation", "landscape");
		}
		if(orientation.equals("camera_orientation_portrait")){
			prefsEditor.putString("camera_orientation", "portrait");
			Log.d("LanralorConfig", "Putting orientation: portrait");
		}
		// One commit for all queued puts; the version change was committed on its own earlier.
		commitWithRetry(prefsEditor, appContext);
		return keysFound;
	}

	
	/**
	 * Import a JSON string with a set of configuration keys and values,
	 * falling back to key=value lines when it is not valid JSON
	 */
	public static void importConfigJson(Context appContext, String configJSON) {
		// Null input is ignored.
		if((appContext == null) || (configJSON == null))
			return;
		
		JSONObject importedConfig = null;

		try {
			importedConfig = new JSONObject(configJSON);
			// Imported JSON always replaces existing values, since false leads to skipExistingKeys
			// being false on every branch; the returned key set is not used.
			applyConfigJson(appContext, importedConfig, false);
		}
		catch(JSONException e) {
			Log.e("LanralorConfig", "Invalid configuration JSON: " + e.getMessage());
			// Any JSON parse failure, plain text included, falls back to line parsing.
			importConfigLines(appContext, configJSON);
		}

	}

    /**
     * Import a text string with a set of configuration keys and values
     */
    private static void importConfigLines(Context appContext, String configTxt) {
        String keyValPairs[] = configTxt.split("\n");

        if((keyValPairs == null) || (keyValPairs.length <= 0))
            return;

        String keyVal[] = null;
        String key = null;
        String val = null;
		SharedPreferences.Editor prefEditor = PreferenceManager
				.getDefaultSharedPreferences(appContext).edit();

        for(String pair : keyValPairs) {
            // Only the whole line is trimmed, so "debug = true" gives the key "debug " and the
            // value " true", which does not match "true" and is stored as a string.
            keyVal = pair.trim().split("=");
            // A pair must split into exactly two parts, so "url=a=b" with three parts and a line
            // with no "=" are both skipped.
            if((keyVal == null) || (keyVal.length != 2)) {
                continue;
            }

            key = keyVal[0];
            val = keyVal[1];

			// crew is always stored as a string, so "crew=5" is put as the string "5".
			if(key.equalsIgnoreCase("crew"))
			    prefEditor.putString(key, val);

            else if(key.equalsIgnoreCase("password"))
                prefEditor.putString(key, CryptoUtils.aesWithDefaultKey(val, true));
            else if(val.equalsIgnoreCase("true")) {
                prefEditor.putBoolean(key, true);
            }
            else if(val.equalsIgnoreCase("false")) {
                prefEditor.putBoolean(key, false);
            }
            else if(val.matches("^-?\\d+$")) {
                // Digits beyond int range, such as "99999999999", fail parseInt and the pair is
                // dropped.
                try {
                    prefEditor.putInt(key, Integer.parseInt(val));
                }
                catch(NumberFormatException ex) {
                    // Ignore this key/val pair
                }

            } else {
                // Any other value is stored as a string under its key, whether or not ConfigKey
                // lists it.
                prefEditor.putString(key, val);
            }
        }

		commitWithRetry(prefEditor, appContext);

    }

	private static String readAssetFile(Context appContext, String assetFile) throws IOException {
		AssetManager assetManager = appContext.getAssets();
		InputStream is = assetManager.open(assetFile);
		int size = is.available();
		byte[] buffer = new byte[size];
		is.read(buffer);
		is.close();

		return new String(buffer);
	}

	@SuppressLint("CommitPrefEdits")
	public static void resetSessionData(Context context)
	{
		// Deletes every survey row, sets the work order refresh time to 0 and removes the
		// created_by fields. It then rebuilds the UserInfo singleton from preferences.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		// CLEAR DATA
		context.getContentResolver().delete(SurveyProvider.contentUri, null, null);

		// RESET STATE
		editor.putLong("lastWoRefreshTimeMS", 0);
		editor.remove("created_by");
		editor.remove("created_by_subuser");
		// Committed before UserInfo is reloaded, so the reload runs against the updated
		// preferences.
		commitWithRetry(editor, context);

		// RESET SINGLETONS ///////////////
		UserInfo.resetInstance(context);
		UserInfo userInfo = UserInfo.getInstance(context);
		userInfo.loadUserFromPreferences(context, false);
	}


	/**
	 * Accepted configuration keys. applyConfigJson rejects any JSON key whose exact name is not
	 * listed here, and loadConfig warns about each listed name that the asset omits. toString()
	 * and name() both give the stored preference key.
	 */
	public enum ConfigKey {
		oem_code,
		lanralor_api_key,
		lanralor_upload_url,
		lanralor_support_url,
		web_api_base_url,
		logo_image,
		default_evidence_type,
		wo_button_label,
		survey_button_label,
		default_service,
		service_label,
		survey_label,
		camera_activity_button_label,
		wo_label,
		wo_info_label,
		photo_button_label,
		mark_complete_button_label,
		crew,
		evidence_type_label,
		wo_instructions_label,
		service_instructions_label,
		focus_mode,
		mark_complete_mode,
		photo_timestamp,
		delete_pictures_after_upload,
		mark_complete_button_hidden,
        mark_complete_confirmation,
		find_nearest_button_hidden,
        allow_user_upload_service_pause,
        enable_surveys,
        upload_pics_only_when_wo_complete,
        allow_manual_work_order_creation,
        allow_work_order_load,
        allow_work_order_delete,
        manual_work_order_mgmt,
        gps_tracking,
        debug,
		enable_photo_res_selection,
		refresh_wo_on_select,
		upload_enabled,
		photo_timestamp_user_editable,
		device_use_nickname,
		auto_relay,
		certified_time_permissive,
		force_work_order_refresh_minutes,
		certified_location_lock_minutes,
		certified_location_relock_accuracy_feet,
		certified_location_master_expiration_minutes,
		certified_accuracy_feet,
		certified_range_feet,
		default_photo_res_width,
		default_photo_res_height,
		upload_purge_warning_threshold,
		certified_time_difference,
		check_in_timeout,
	};

}
