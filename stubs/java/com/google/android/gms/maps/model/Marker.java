/*
 * Stand-in for Google Play services maps' Marker: a marker the map holds as a plain object; only
 * one marker's info window is shown at a time.
 */
package com.google.android.gms.maps.model;

public class Marker {
    private final MarkerOptions options;
    private final Marker[] shownInfoWindow;

    public Marker(MarkerOptions options, Marker[] shownInfoWindow) {
        this.options = options;
        this.shownInfoWindow = shownInfoWindow;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public void showInfoWindow() {
        shownInfoWindow[0] = this;
    }

    public boolean isInfoWindowShown() {
        return shownInfoWindow[0] == this;
    }
}
