/*
 * Forms simple English plurals by suffix.
 */
package com.lanralor.mobile.util;

import android.text.TextUtils;

public class Pluralizer {
    public static String pluralize(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }

        int l = s.length() - 1;
        char c = s.charAt(l);

        // A final 'y' becomes "ies", e.g. "category" gives "categories"; anything else just gets
        // "s".
        if (c == 'y') {
            return s.substring(0, l).concat("ies");
        }

        return s.concat("s");
    }

    public static String pluralizeForCount(String s, int count) {
        // Only a count of exactly 1 keeps the singular.
        return (count == 1) ? s : pluralize(s);
    }
}
