/*
 * Capitalises words in a string for display in a single pass over its characters.
 */
package com.lanralor.mobile.util;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Turns stored names (statuses, field statuses, evidence types, labels, camera modes) into their
 * display form: the first letter of every space-separated word is upper-cased and the rest is
 * kept, so "in process" becomes "In Process" and "Red-eye Reduction" stays as it is.
 */
public class EvidenceTypeMapper {
    public static String getLabel(String s) {
        // Null and empty input come back unchanged.
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        boolean wordStart = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(wordStart ? String.valueOf(c).toUpperCase(Locale.ENGLISH) : String.valueOf(c));
            // A character after any whitespace, including tab and newline, starts a word. Hyphens
            // do not, so "red-eye" gives "Red-eye".
            wordStart = Character.isWhitespace(c);
        }
        return sb.toString();
    }
}
