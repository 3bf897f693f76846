package com.google.android.gms.maps.model;

import java.util.Collection;

/** Stand-in for the maps client's circle: on its map until remove() takes it off. */
public final class Circle {
    private final Collection<Circle> map;

    public Circle(Collection<Circle> map) {
        this.map = map;
    }

    /** Removes the circle from its map. */
    public void remove() {
        map.remove(this);
    }
}
