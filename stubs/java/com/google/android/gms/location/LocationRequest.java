// Stand-in for Google Play services' location LocationRequest: how often and how precisely
// to ask for location updates.
package com.google.android.gms.location;

/**
 * Location update settings, set fluently. Intervals are in milliseconds.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** Balanced power/accuracy priority, the value a new request starts with. */
    private static final int DEFAULT_PRIORITY = 102;

    private int priority = DEFAULT_PRIORITY;
    private long interval = 60L * 60L * 1000L;
    private long fastestInterval = 10L * 60L * 1000L;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        // No check here; the real class throws IllegalArgumentException for a negative interval.
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
