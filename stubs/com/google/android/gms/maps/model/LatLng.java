package com.google.android.gms.maps.model;

/** Stand-in for the maps client's point: b is the latitude, c the longitude, in degrees. */
public final class LatLng {
    public final double b;
    public final double c;

    public LatLng(double latitude, double longitude) {
        this.b = latitude;
        this.c = longitude;
    }
}
