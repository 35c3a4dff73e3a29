package com.bi.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateHelper {

    private DateHelper() {
    }

    /**
     * @return the date in the pattern and time zone, or "" for a null date
     */
    public static String formatDate(Date date, String pattern, String tzId) {
        if (date == null) {
            return "";
        }
        // Locale.US keeps digits and month and day names the same whatever the device language is.
        // A new format is made on each call because SimpleDateFormat is not thread safe.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // An unknown zone id does not fail: TimeZone.getTimeZone falls back to GMT.
        format.setTimeZone(TimeZone.getTimeZone(tzId));
        return format.format(date);
    }

    /**
     * @return the date in the pattern and the default time zone, or "" for a null date
     */
    public static String formatDate(Date date, String pattern) {
        return formatDate(date, pattern, TimeZone.getDefault().getID());
    }

    /**
     * @return the date read in the default time zone, or null if the value does not fit the pattern
     */
    public static Date parse(String value, String pattern) {
        if (value == null) {
            return null;
        }
        try {
            // parse reads only as much text as fits the pattern, so text left over after a match
            // is ignored.
            return new SimpleDateFormat(pattern, Locale.US).parse(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return whole hours from one date to the other; Long.MAX_VALUE when either is unknown, so
     * a missing date counts as far away
     */
    public static long hoursDifference(Date from, Date to) {
        if (from == null || to == null) {
            return Long.MAX_VALUE;
        }
        // Integer division truncates toward zero: 90 minutes gives 1 and minus 90 minutes gives
        // -1. The result is negative when "to" is earlier than "from".
        return (to.getTime() - from.getTime()) / 3600000L;
    }
}
