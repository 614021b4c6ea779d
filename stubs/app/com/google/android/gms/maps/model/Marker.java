package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

/**
 * Stand-in for Google Maps' Marker: a point on the stand-in GoogleMap drawn as a dot with its
 * title; when its info window is shown the snippet is drawn under the title. Changes redraw the
 * map view.
 */
public final class Marker {
    private final List<Marker> mOwner;
    private final View mMapView;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private boolean mInfoWindowShown;

    /** Made by the stand-in GoogleMap, which passes its marker list and its view. */
    public Marker(MarkerOptions options, List<Marker> owner, View mapView) {
        mOwner = owner;
        mMapView = mapView;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mMapView.invalidate();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
        mMapView.invalidate();
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
        mMapView.invalidate();
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
        mMapView.invalidate();
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void remove() {
        mOwner.remove(this);
        mMapView.invalidate();
    }
}
