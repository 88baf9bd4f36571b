/*
 * Maps full names of US states, territories, military mail regions and Canadian provinces to
 * two-letter codes, using one static HashMap filled when the class is first loaded.
 * getAbbreviation looks a name up in that map and, when the name is not a key, hands back the
 * input unchanged, so callers get a string they can display. The map is public and mutable, so
 * code that adds or replaces entries changes the result of every later lookup.
 */
package com.lanralor.mobile.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class StateAbbreviations {
    /**
     * Lookups are exact string matches, including case and spacing: "District Of Columbia" finds
     * "DC", but "District of Columbia" or "texas" is not a key and falls through to the unchanged
     * input.
     */
    public static Map<String, String> abbreviations = new HashMap<>();

    static {
        // The static block runs once, at class initialization, so the map is complete before any
        // call to getAbbreviation can read it.
        abbreviations.put("Alabama", "AL");
        abbreviations.put("Alaska", "AK");
        abbreviations.put("Alberta", "AB");
        abbreviations.put("American Samoa", "AS");
        abbreviations.put("Arizona", "AZ");
        abbreviations.put("Arkansas", "AR");
        // The key includes the parenthesised code, so a caller must pass this exact text to get
        // "AE".
        abbreviations.put("Armed Forces (AE)", "AE");
        abbreviations.put("Armed Forces Americas", "AA");
        abbreviations.put("Armed Forces Pacific", "AP");
        abbreviations.put("British Columbia", "BC");
        abbreviations.put("California", "CA");
        abbreviations.put("Colorado", "CO");
        abbreviations.put("Connecticut", "CT");
        abbreviations.put("Delaware", "DE");
        abbreviations.put("District Of Columbia", "DC");
        abbreviations.put("Florida", "FL");
        abbreviations.put("Georgia", "GA");
        abbreviations.put("Guam", "GU");
        abbreviations.put("Hawaii", "HI");
        abbreviations.put("Idaho", "ID");
        abbreviations.put("Illinois", "IL");
        abbreviations.put("Indiana", "IN");
        abbreviations.put("Iowa", "IA");
        abbreviations.put("Kansas", "KS");
        abbreviations.put("Kentucky", "KY");
        abbreviations.put("Louisiana", "LA");
        abbreviations.put("Maine", "ME");
        abbreviations.put("Manitoba", "MB");
        abbreviations.put("Maryland", "MD");
        abbreviations.put("Massachusetts", "MA");
        abbreviations.put("Michigan", "MI");
        abbreviations.put("Minnesota", "MN");
        abbreviations.put("Mississippi", "MS");
        abbreviations.put("Missouri", "MO");
        abbreviations.put("Montana", "MT");
        abbreviations.put("Nebraska", "NE");
        abbreviations.put("Nevada", "NV");
        abbreviations.put("New Brunswick", "NB");
        abbreviations.put("New Hampshire", "NH");
        abbreviations.put("New Jersey", "NJ");
        abbreviations.put("New Mexico", "NM");
        abbreviations.put("New York", "NY");
        abbreviations.put("Newfoundland", "NF");
        abbreviations.put("North Carolina", "NC");
        abbreviations.put("North Dakota", "ND");
        abbreviations.put("Northwest Territories", "NT");
        abbreviations.put("Nova Scotia", "NS");
        abbreviations.put("Nunavut", "NU");
        abbreviations.put("Ohio", "OH");
        abbreviations.put("Oklahoma", "OK");
        abbreviations.put("Ontario", "ON");
        abbreviations.put("Oregon", "OR");
        abbreviations.put("Pennsylvania", "PA");
        abbreviations.put("Prince Edward Island", "PE");
        abbreviations.put("Puerto Rico", "PR");
        abbreviations.put("Quebec", "PQ");
        abbreviations.put("Rhode Island", "RI");
        abbreviations.put("Saskatchewan", "SK");
        abbreviations.put("South Carolina", "SC");
        abbreviations.put("South Dakota", "SD");
        abbreviations.put("Tennessee", "TN");
        abbreviations.put("Texas", "TX");
        abbreviations.put("Utah", "UT");
        abbreviations.put("Vermont", "VT");
        abbreviations.put("Virgin Islands", "VI");
        abbreviations.put("Virginia", "VA");
        abbreviations.put("Washington", "WA");
        abbreviations.put("West Virginia", "WV");
        abbreviations.put("Wisconsin", "WI");
        abbreviations.put("Wyoming", "WY");
        abbreviations.put("Yukon Territory", "YT");
    }

    /**
     * Null or "" gives "", a known name gives its code, and anything else comes back as is; for
     * example "Texas" gives "TX", and "TX" also gives "TX" because it is not a key and is echoed.
     */
    public static String getAbbreviation(final String state) {
        // This initial "" is what empty or null input returns, since TextUtils.isEmpty is true for
        // both.
        String value = "";

        if (!TextUtils.isEmpty(state)) {
            value = abbreviations.get(state);
            // HashMap.get returns null for a missing key, and this fallback replaces that null
            // with the caller's own text.
            if (value == null) {
                value = state;
            }
        }

        return value;
    }
}
