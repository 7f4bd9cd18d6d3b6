/*
 * Stand-in for Google Play services maps' BitmapDescriptor: the marker icon, here just the hue of
 * the default marker.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
