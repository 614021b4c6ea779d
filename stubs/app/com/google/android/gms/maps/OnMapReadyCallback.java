package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' OnMapReadyCallback: told once the map of a SupportMapFragment can be
 * used.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
