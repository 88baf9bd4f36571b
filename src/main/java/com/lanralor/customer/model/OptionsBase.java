/*
 * Keeps a per-object JSON map of option values and offers typed reads that return the caller's
 * default when a key is missing, null or of the wrong type. parseOptions merges a JSON string into
 * the map, copying only keys named in OptionKey. toJson serializes the map back and returns null
 * when it is empty. WorkOrder uses this pair as a round trip for copying and parcelling.
 */
package com.lanralor.customer.model;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class holding JSON options for model objects
 * 
 */
public abstract class OptionsBase {

    /** Options keyed by option name */
    private JSONObject options = new JSONObject();
    
    /**
     * parseOptions looks each constant up by name(), so only keys spelled exactly like a constant
     * are accepted. Renaming or removing a constant drops that option from parsed input without
     * any error.
     */
    public static enum OptionKey {
        camera_icon_hidden,
        complete_icon_hidden,
        photo_timestamp,
        camera_orientation,
        video_enabled,
        all_required_tasks_complete,
        allow_manual_work_order_creation,
        photo_size,
        evidenceTypes,
        upload_pics_only_when_wo_complete,
        required,
        mark_complete_mode,
        mark_complete_label,
        auto_relay,
        allow_service_edits,
        allow_work_order_edits,
        check_in_required,
        check_in_photo_required,
        check_in_provider,
        check_in_relay,
        check_in_mode,
        check_in_service,
        check_in_timeout,
        acceptance_required,
        activity_timeout,
        mobile_project_review,
        photo_import,
    }
    
    public boolean hasOption(String key) {
        // JSONObject.isNull is true both for an absent key and for an explicit JSON null, so
        // either counts as no option.
        return !options.isNull(key);
    }
    
    public ArrayList<String> getStringList(String key, ArrayList<String> dflt) {
        ArrayList<String> list = dflt;
        if (!options.isNull(key)) {
            JSONArray arr;
            try {
                // A value that is not a JSON array, such as a plain string, throws here and the
                // default is returned.
                arr = options.getJSONArray(key);
            } catch (JSONException e) {
                return dflt;
            }
            list = new ArrayList<String>();
            for (int i=0;i<arr.length();i++) {
                String s;
                try {
                    s = arr.getString(i);
                    // Empty strings are skipped, and an element whose read fails is skipped rather
                    // than ending the loop.
                    if (!TextUtils.isEmpty(s)) {
                        list.add(s);
                    }
                }
                catch (JSONException e) {
                    // ignore
                }
            }
        }
        // An array that yields no non-empty strings, such as [] or ["", ""], also returns the
        // default, so a caller cannot tell an empty list from a missing key.
        return list != null && list.size() > 0 ? list : dflt;
    }
    
    public Object getObject(String key, Object dflt) {
        Object obj = dflt;
        if (!options.isNull(key)) {
            try {
                // Tries the key as a string list with a null default first. A non-array value, or
                // an array with no non-empty strings, gives null and falls through to the raw
                // value, so [""] comes back as the JSONArray itself while ["a"] comes back as an
                // ArrayList.
                ArrayList<String> list = getStringList(key, null);
                obj = list;
                if (list == null) {
                    obj = options.get(key);
                }
            } catch (JSONException e) {
                // ignore
            }
        }
        return obj;
    }
    
    public boolean getBoolean(String key, boolean dflt) {
        if (!options.isNull(key)) {
            try {
                // If the stored value cannot be read as a boolean, the exception is swallowed and
                // the default is kept.
                dflt = options.getBoolean(key);
            } catch (JSONException e) {
                // ignore
            }
        }
        return dflt;
    }
    
    public String getString2(String key, String dflt) {
        String value = dflt;
        if (!options.isNull(key)) {
            try {
                value = options.getString(key);
            } catch (JSONException e) {
                // ignore
            }
        }
        return value;
    }
    
    public int getInt(String key, int dflt) {
        int i = dflt;
        if (!options.isNull(key)) {
            try {
               i = options.getInt(key);
            } catch (JSONException e) {
                // ignore
            }
        }
        return i;
    }
    
    /** Go through the list of known option fields and overwrite those options
     * with given JSON string. Unknown options are ignored.
     * @param json JSON string with the options to parse
     * @throws JSONException if the string is not valid JSON */
    public void parseOptions(String json) throws JSONException {
        // A null or empty string leaves the options unchanged. Keys absent from the new JSON keep
        // their old values, so this merges rather than replaces.
        if (!TextUtils.isEmpty(json)) {
            JSONObject obj = new JSONObject(json);
            for (OptionKey o : OptionKey.values()) {
                if (obj.has(o.name())) {
                    Object oValue = obj.get(o.name());
                    options.put(o.name(), oValue);
                }
            }
        }
    }

    public String toJson() {
        // Returns null instead of "{}" for an empty map, and also when setOptions was given null.
        return options != null && options.length() > 0 ? options.toString() : null;
    }
    
    public JSONObject getOptions() {
        return options;
    }

    public void setOptions(JSONObject options) {
        this.options = options;
    }
}
