// Stand-in for Google Play services' maps Marker: a pin on the map, recorded, not drawn.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map. It lives in its map's marker list until {@link #remove()}; at most one
 * marker of a map shows its info window at a time.
 */
public final class Marker {

    private final String id;
    private final List<Marker> mapMarkers;
    private final LatLng position;
    private final String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean infoWindowShown;

    /**
     * Made by the map; {@code mapMarkers} is the map's own list, which this marker joins.
     */
    public Marker(String id, MarkerOptions options, List<Marker> mapMarkers) {
        this.id = id;
        this.mapMarkers = mapMarkers;
        this.position = options.getPosition();
        this.title = options.getTitle();
        // A null icon stays null; the real marker then shows the default pin.
        this.icon = options.getIcon();
        mapMarkers.add(this);
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Shows this marker's info window and hides any other on the same map. */
    public void showInfoWindow() {
        for (Marker other : mapMarkers) {
            other.infoWindowShown = false;
        }
        infoWindowShown = mapMarkers.contains(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Takes the marker off its map. */
    public void remove() {
        infoWindowShown = false;
        mapMarkers.remove(this);
    }
}
