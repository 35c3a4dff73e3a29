// Stand-in for Google Play services' maps BitmapDescriptorFactory: makes marker icons.
package com.google.android.gms.maps.model;

/**
 * Makes {@link BitmapDescriptor}s.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /** The default marker pin tinted with the given hue (0..360). */
    public static BitmapDescriptor defaultMarker(float hue) {
        // Works at once here; the real factory throws until maps are initialised.
        return new BitmapDescriptor(hue);
    }
}
