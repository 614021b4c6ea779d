package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps' CameraUpdate: a new camera target and, when set, a new zoom level.
 * Made by CameraUpdateFactory and applied by GoogleMap.moveCamera / animateCamera.
 */
public final class CameraUpdate {
    final LatLng target;
    /** NaN keeps the map's current zoom. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
