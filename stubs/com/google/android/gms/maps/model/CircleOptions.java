package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps client's circle options: centre, radius in metres, colours, stroke. The
 * stand-in map draws no circles, so the options are taken and not kept.
 */
public final class CircleOptions {

    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }
}
