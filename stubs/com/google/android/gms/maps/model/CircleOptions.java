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

    /** Stroke colour. */
    public CircleOptions k(int color) {
        return this;
    }

    /** Stroke width. */
    public CircleOptions a(float width) {
        return this;
    }

    /** Fill colour. */
    public CircleOptions j(int color) {
        return this;
    }
}
