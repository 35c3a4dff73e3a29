// Stand-in for Google Play services' maps BitmapDescriptor: here only a marker colour (hue).
package com.google.android.gms.maps.model;

/**
 * A marker image. Nothing is drawn; the stand-in keeps the hue it was made with.
 */
public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /** The hue (0..360) given to {@link BitmapDescriptorFactory#defaultMarker(float)}. */
    public float getHue() {
        return hue;
    }
}
