/*
 * Null-tolerant string checks and trimming, plus a localized yes/no label for a boolean taken from
 * the app's string resources.
 */
package com.bi.core;

import android.content.Context;

import com.bi.totalaccess.homevisit.R;

public final class StringHelper {

    private StringHelper() {
    }

    /**
     * @return the trimmed value, or null for null
     */
    public static String safeTrim(String value) {
        return value == null ? null : value.trim();
    }

    public static boolean isNullOrWhitespace(String value) {
        // trim removes every character up to U+0020, so "  \t" counts as blank here but not in
        // isNullOrEmpty.
        return value == null || value.trim().length() == 0;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String booleanAsYesNo(Context context, boolean value) {
        return context.getString(value ? R.string.message_yes : R.string.message_no);
    }
}
