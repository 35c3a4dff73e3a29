// Stand-in for Google Play services' maps SupportMapFragment: a support-library fragment
// that holds a GoogleMap and shows an empty view in its place.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A fragment with a map. Usable from a layout {@code <fragment class=...>} tag and as a base
 * class. Its view is an empty FrameLayout; its map is made on first use and kept for the
 * life of the fragment.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** This fragment's map (the same one on every call). */
    public GoogleMap getMap() {
        // Never null here, unlike the real getMap before the map is ready.
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }
}
