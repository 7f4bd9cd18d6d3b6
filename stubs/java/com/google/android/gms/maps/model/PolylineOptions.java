/*
 * Stand-in for Google Play services maps' PolylineOptions: the colour of a line.
 */
package com.google.android.gms.maps.model;

public class PolylineOptions {
    private int color = 0xff000000;

    public PolylineOptions add(LatLng point) {
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public int getColor() {
        return color;
    }
}
