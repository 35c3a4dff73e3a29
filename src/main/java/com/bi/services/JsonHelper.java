package com.bi.services;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates the API sends: "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" or "dd-MM-yy". An empty
 * value, "null" (what JSONObject.getString gives for a JSON null) or an unreadable one gives null.
 */
public final class JsonHelper {

    private JsonHelper() {
    }

    public static Date DateFromString(String value) {
        return DateTimeFromString(value);
    }

    public static Date DateTimeFromString(String value) {
        if (value == null || value.length() == 0 || "null".equals(value)) {
            return null;
        }
        String pattern;
        // A 'T' after the first character selects date-time. A '-' at index 4 means a four-digit
        // year comes first. Anything else is read as day-month-year.
        if (value.indexOf('T') > 0) {
            pattern = "yyyy-MM-dd'T'HH:mm:ss";
        } else if (value.indexOf('-') == 4) {
            pattern = "yyyy-MM-dd";
        } else {
            pattern = "dd-MM-yy";
        }
        try {
            // The value is read in the device's default time zone. A two-digit year is placed
            // within 80 years before and 20 years after the present.
            return new SimpleDateFormat(pattern, Locale.US).parse(value);
        } catch (Exception e) {
            return null;
        }
    }
}
