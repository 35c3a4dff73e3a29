package com.bi.core;

import android.os.Parcel;

import java.util.Date;

/**
 * Parcel read/write for types Parcel has no method for. A null date is written as Long.MIN_VALUE.
 */
public final class ParcelHelper {

    /**
     * A date at exactly this millisecond would read back as null.
     */
    private static final long NULL_DATE = Long.MIN_VALUE;

    private ParcelHelper() {
    }

    public static Date readDate(Parcel source) {
        long time = source.readLong();
        return time == NULL_DATE ? null : new Date(time);
    }

    public static void writeDate(Parcel dest, Date date) {
        dest.writeLong(date == null ? NULL_DATE : date.getTime());
    }

    /**
     * Any nonzero byte reads as true. The reads must come in the same order as the writes.
     */
    public static boolean readBoolean(Parcel source) {
        return source.readByte() != 0;
    }

    public static void writeBoolean(Parcel dest, boolean value) {
        dest.writeByte((byte) (value ? 1 : 0));
    }
}
