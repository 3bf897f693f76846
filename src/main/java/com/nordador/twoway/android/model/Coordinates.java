/*
 * Immutable latitude/longitude pair whose equality compares both values with Double.equals.
 */
package com.nordador.twoway.android.model;

public class Coordinates {
    private Double latitude;
    private Double longitude;

    public Coordinates(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object obj) {
        // Calls equals on the argument's fields, so the argument's latitude and longitude must be
        // non-null. Any object that is not a Coordinates compares unequal.
        if (obj instanceof Coordinates) {
            Coordinates coords = (Coordinates) obj;
            return (coords.getLatitude().equals(this.latitude) && coords.getLongitude().equals(this.longitude));
        }
        return false;
    }
}
