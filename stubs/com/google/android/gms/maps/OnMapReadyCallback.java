package com.google.android.gms.maps;

/** Stand-in for the maps client's callback: called once the map can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
