// Stand-in for Google Play services' maps CameraUpdateFactory: makes camera changes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes {@link CameraUpdate}s.
 */
public final class CameraUpdateFactory {

    /** Closest and farthest zoom levels the stand-in map allows. */
    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition.target, cameraPosition.zoom);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, clampZoom(zoom));
    }

    /**
     * Centres on the bounds and picks the zoom at which the larger side of the box spans
     * about one 256-pixel map tile (zoom 0 shows 360 degrees). A box of one point gets the
     * closest zoom. Nothing is drawn, so the padding is not used.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Works at any time; the real update throws if the map has no layout yet.
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double span = Math.max(latSpan, lngSpan);
        float zoom = span <= 0 ? MAX_ZOOM : (float) (Math.log(360.0 / span) / Math.log(2));
        return new CameraUpdate(bounds.getCenter(), clampZoom(zoom));
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
