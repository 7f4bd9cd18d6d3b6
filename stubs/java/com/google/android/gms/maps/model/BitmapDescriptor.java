/*
 * Stand-in for Google Play services maps' BitmapDescriptor: the marker icon.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
}
