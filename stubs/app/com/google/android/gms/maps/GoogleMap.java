/*
 * Keeps markers and lines in lists shared with them, and on each redraw projects their points with
 * Web Mercator around the camera target, placed at the view's centre.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (the maps renderer is not available): keeps the markers and
 * lines added to it and a camera (target + zoom), and draws them on a plain background in its
 * view, projecting lat/lon (Web Mercator, 256 px tiles at zoom 0) around the camera target.
 */
public final class GoogleMap {
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final MapView mView;
    private LatLng mCameraTarget = new LatLng(0, 0);
    private float mZoom = 2f;

    GoogleMap(Context context) {
        mView = new MapView(context);
    }

    View getView() {
        return mView;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers, mView);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines, mView);
        mPolylines.add(polyline);
        mView.invalidate();
        return polyline;
    }

    /** Removes every marker and line. */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mView.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            mCameraTarget = update.target;
        }
        // Zoom is taken unclamped here, unlike Google Maps, which keeps it between the map's
        // minimum and maximum zoom.
        if (!Float.isNaN(update.zoom)) {
            mZoom = update.zoom;
        }
        mView.invalidate();
    }

    /** No animation here: the camera jumps. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    private class MapView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mDensity;

        MapView(Context context) {
            super(context);
            mDensity = context.getResources().getDisplayMetrics().density;
            mPaint.setTextSize(14 * mDensity);
        }

        private PointF project(LatLng point) {
            double world = 256 * mDensity * Math.pow(2, mZoom);
            double x = (point.longitude + 180) / 360 * world;
            double sin = Math.sin(Math.toRadians(point.latitude));
            double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
            return new PointF((float) x, (float) y);
        }

        private PointF toScreen(LatLng point, PointF center) {
            PointF p = project(point);
            return new PointF(getWidth() / 2f + p.x - center.x, getHeight() / 2f + p.y - center.y);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(232, 236, 226));
            PointF center = project(mCameraTarget);

            mPaint.setStyle(Paint.Style.STROKE);
            for (Polyline line : mPolylines) {
                mPaint.setColor(line.getColor());
                mPaint.setStrokeWidth(line.getWidth());
                PointF last = null;
                for (LatLng point : line.getPoints()) {
                    PointF p = toScreen(point, center);
                    if (last != null) {
                        canvas.drawLine(last.x, last.y, p.x, p.y, mPaint);
                    }
                    last = p;
                }
            }

            mPaint.setStyle(Paint.Style.FILL);
            for (Marker marker : mMarkers) {
                if (marker.getPosition() == null) {
                    continue;
                }
                PointF p = toScreen(marker.getPosition(), center);
                mPaint.setColor(Color.RED);
                canvas.drawCircle(p.x, p.y, 8 * mDensity, mPaint);
                mPaint.setColor(Color.BLACK);
                float textY = p.y - 12 * mDensity;
                if (marker.isInfoWindowShown() && marker.getSnippet() != null) {
                    canvas.drawText(marker.getSnippet(), p.x + 12 * mDensity, p.y + 5 * mDensity, mPaint);
                }
                // Titles are always drawn beside the dot here; in Google Maps a marker's title and
                // snippet appear only in its info window.
                if (marker.getTitle() != null) {
                    canvas.drawText(marker.getTitle(), p.x + 12 * mDensity, textY, mPaint);
                }
            }
        }
    }
}
