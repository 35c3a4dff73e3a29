package com.bi.location;

import android.location.Location;
import android.os.Bundle;

/**
 * Implemented by the activity that owns a LocationMonitor.
 */
public interface LocationMonitorHostInterface {

    /**
     * Called once the monitor is ready; the hint is always null.
     */
    void onLocationMonitorConnected(Bundle connectionHint);

    Location getLocation(boolean forceUpdate);

    Location getLocation();

    /**
     * Receives each fix of the updates started by LocationMonitor.getLocation(request).
     */
    void onLocationChanged(Location location);
}
