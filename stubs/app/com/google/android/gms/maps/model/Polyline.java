package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' Polyline: a line through points on the stand-in GoogleMap.
 */
public final class Polyline {
    private final List<Polyline> mOwner;
    private final View mMapView;
    private final List<LatLng> mPoints;
    private final int mColor;
    private final float mWidth;

    /** Made by the stand-in GoogleMap, which passes its line list and its view. */
    public Polyline(PolylineOptions options, List<Polyline> owner, View mapView) {
        mOwner = owner;
        mMapView = mapView;
        mPoints = new ArrayList<>(options.getPoints());
        mColor = options.getColor();
        mWidth = options.getWidth();
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public int getColor() {
        return mColor;
    }

    public float getWidth() {
        return mWidth;
    }

    public void remove() {
        mOwner.remove(this);
        mMapView.invalidate();
    }
}
