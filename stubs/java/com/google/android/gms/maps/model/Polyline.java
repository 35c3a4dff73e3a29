// Stand-in for Google Play services' maps Polyline: a line on the map, recorded, not drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line on a map. It lives in its map's polyline list until {@link #remove()}.
 */
public final class Polyline {

    private final String id;
    private final List<Polyline> mapPolylines;
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final float zIndex;

    /**
     * Made by the map; {@code mapPolylines} is the map's own list, which this line joins.
     */
    public Polyline(String id, PolylineOptions options, List<Polyline> mapPolylines) {
        this.id = id;
        this.mapPolylines = mapPolylines;
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.width = options.getWidth();
        this.color = options.getColor();
        this.zIndex = options.getZIndex();
        mapPolylines.add(this);
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public float getZIndex() {
        return zIndex;
    }

    /** Takes the line off its map. */
    public void remove() {
        mapPolylines.remove(this);
    }
}
