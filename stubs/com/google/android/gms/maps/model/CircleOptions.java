package com.google.android.gms.maps.model;

/** Stand-in for the maps client's circle options: centre, radius in metres, colours, stroke. */
public final class CircleOptions {
    LatLng center;
    double radius;
    int strokeColor;
    float strokeWidth;
    int fillColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /** Stroke colour. */
    public CircleOptions k(int color) {
        this.strokeColor = color;
        return this;
    }

    /** Stroke width. */
    public CircleOptions a(float width) {
        this.strokeWidth = width;
        return this;
    }

    /** Fill colour. */
    public CircleOptions j(int color) {
        this.fillColor = color;
        return this;
    }
}
