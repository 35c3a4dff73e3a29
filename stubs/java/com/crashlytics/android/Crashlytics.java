// Stand-in for Crashlytics crash reporting: exceptions go to the Android log instead.
package com.crashlytics.android;

import android.util.Log;

/**
 * Reports handled exceptions by writing them to the log under tag "Crashlytics".
 */
public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        // Only logs here; real Crashlytics also reports it as a non-fatal issue.
        Log.w(TAG, "Logged exception", throwable);
    }
}
