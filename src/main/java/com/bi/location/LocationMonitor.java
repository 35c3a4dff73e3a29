package com.bi.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.LocationRequest;

/**
 * Location for a host activity through the platform LocationManager. It is ready at once; the
 * host hears of it through onLocationMonitorConnected, posted to run after the constructor.
 */
public class LocationMonitor {

    private final LocationMonitorHostInterface host;
    private final LocationManager locationManager;
    /**
     * This starts true because LocationManager needs no connecting. disconnect clears it, so a
     * connect callback still in the queue is dropped.
     */
    private boolean connected = true;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            host.onLocationChanged(location);
        }

        // Abstract before API 30.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public <A extends Activity & LocationMonitorHostInterface> LocationMonitor(A activity) {
        host = activity;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Posting lets the constructor return first, so the host can store the monitor before it
        // is told the monitor is connected.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    host.onLocationMonitorConnected(null);
                }
            }
        });
    }

    /**
     * @param request null for the last known location only; otherwise updates are also started,
     *                from GPS for high accuracy or from the network, delivered to the host's
     *                onLocationChanged
     * @return the newest last known fix of any provider, or null
     */
    public Location getLocation(LocationRequest request) {
        Location best = null;
        try {
            if (request != null) {
                String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                        ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
                // Asking for a provider the device lacks makes requestLocationUpdates throw
                // IllegalArgumentException. This check avoids that.
                if (locationManager.getAllProviders().contains(provider)) {
                    // With a minimum distance of 0, updates are paced by time alone. The main
                    // looper delivers them on the UI thread.
                    locationManager.requestLocationUpdates(provider, request.getInterval(), 0,
                            listener, Looper.getMainLooper());
                }
            }
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                // The newest fix wins, not the most accurate one, so a recent network fix beats an
                // older GPS fix.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // Without location permission both calls throw SecurityException. Any fix found before
            // that point, or null, is still returned.
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return best;
    }

    public void disconnect() {
        connected = false;
        // This stops updates from every provider this listener was registered with.
        locationManager.removeUpdates(listener);
    }
}
