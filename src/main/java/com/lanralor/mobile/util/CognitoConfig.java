/*
 * Reads the Cognito identity region from the AWSMobileClient configuration through
 * CredentialsProvider, CognitoIdentity, Default and Region, returning null when any level is
 * missing.
 */
package com.lanralor.mobile.util;

import android.util.Log;

import com.amazonaws.mobile.client.AWSMobileClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Config util for AWS cognito identity provider region
 */
public class CognitoConfig {
    public static String getRegion() {
        String region;
        JSONObject object = AWSMobileClient.getInstance().getConfiguration().optJsonObject("CredentialsProvider");
        if (object == null) {
            return null;
        }
        try {
            // JSONObject.get throws JSONException for a missing key, which the catch turns into a
            // null result.
            region = (String) ((JSONObject) ((JSONObject) object.get("CognitoIdentity")).get("Default")).get("Region");
        } catch (JSONException e) {
            Log.e("VideoChatUtils", "Got exception when extracting region from cognito setting.", e);
            region = null;
        }
        return region;
    }
}
