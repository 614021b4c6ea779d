/*
 * Runs a map tab with two modes that share one GoogleMap. Live mode follows LocationEvents from
 * the event bus: each event replaces mLastLocation and, while mKeepUpdate is true, redraws the
 * single live marker. Playback mode fetches one day's detailed report for the vehicle set by the
 * last VehicleDataEvent. It draws the route and stop markers and moves a playback marker through
 * the positions with a Handler, the seek bar and the jump buttons. hideRouteLayout leaves
 * playback, and reset clears everything for another vehicle. mMap is null between onDestroyView
 * and the next onMapReady, and the report callbacks check for that.
 */
package com.talralin.iforces.views;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.talralin.iforces.R;
import com.talralin.iforces.data.LocationEvent;
import com.talralin.iforces.data.VehicleDataEvent;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.rest.NetworkUtil;
import com.talralin.iforces.rest.model.detailedreport.DetailedResponse;
import com.talralin.iforces.rest.model.detailedreport.Report;
import com.talralin.iforces.rest.model.detailedreport.StopIdle;
import com.talralin.iforces.utility.DateUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Map tab. Live: the last LocationEvent is shown as a marker with the camera on it. Playback: a
 * picked day's positions from the server are drawn as a route, with a marker that the playback
 * controls move along it; "now" goes back to live.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {
    private static final String TAG = MapFragment.class.getSimpleName();
    /**
     * Camera zoom used both for the live marker and for the start of a route.
     */
    private static final float ZOOM = 15f;
    /** Time between two playback steps. */
    private static final long PLAYBACK_STEP_MS = 500;
    /** Positions skipped by rewind and fast forward. */
    private static final int JUMP_STEPS = 10;

    @BindView(R.id.playbacklayout) LinearLayout mPlaybackLayout;
    @BindView(R.id.pick_date) Button mPickDate;
    @BindView(R.id.now_btn) Button mNow;
    @BindView(R.id.seekBar1) SeekBar mSeekBar;
    @BindView(R.id.time_tv) TextView mTimeTextView;
    @BindView(R.id.rewind) ImageButton mRewindButton;
    @BindView(R.id.playpause) ImageButton mPlayPauseButton;
    @BindView(R.id.fast_forward) ImageButton mFastForward;

    private Unbinder mUnbinder;
    private GoogleMap mMap;

    // Live
    private LocationEvent mLastLocation;
    /**
     * Starts true so the first map or location shows the live marker; showRoute sets it to false.
     */
    private boolean mKeepUpdate = true;
    Marker mMarker;

    // Vehicle for the playback report
    private String mServerVehicleId;
    private String mNumberPlate;

    // Playback
    List<Report.Position> mPositions;
    int mPlaybackIndex;
    Marker mPlaybackMarker;
    Polyline mRoute;
    private final List<Marker> mStopMarkers = new ArrayList<>();
    private boolean mPlaying;
    /**
     * pause removes every pending mPlaybackStep from this handler, and that is what stops
     * playback.
     */
    private final Handler mHandler = new Handler();

    private final Runnable mPlaybackStep = new Runnable() {
        @Override
        public void run() {
            // Advances one position per step and re-posts itself. At the last index it pauses
            // instead; for example, with 5 positions it stops after showing index 4.
            if (mPlaybackIndex < mPositions.size() - 1) {
                showPosition(mPlaybackIndex + 1);
                mHandler.postDelayed(this, PLAYBACK_STEP_MS);
            } else {
                pause();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, not only while a view exists. Locations that
        // arrive while the view is gone still update mLastLocation for the next map.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        mUnbinder = ButterKnife.bind(this, rootView);
        // The listener is set again for each new view, because the bound views are replaced on
        // every onCreateView.
        mSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map fragment stays in the child manager when this view is destroyed by the pager and
        // gets a new view (and map) with the next one.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().add(R.id.map, mapFragment).commitNow();
        }
        // onMapReady then runs once for each view and hands the new map to mMap.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // During playback the live marker is not drawn, so the route stays the only thing shown.
        if (mKeepUpdate) {
            initLastLocation();
        }
    }

    @Override
    public void onDestroyView() {
        // Runs before unbind, so the playback layout is still bound when it is hidden. The
        // playback state belongs to the old map, and mKeepUpdate returns to true so the next view
        // starts in live mode.
        hideRouteLayout();
        // With the map null, the report callbacks and initLastLocation skip their work until
        // onMapReady runs for the next view.
        mMap = null;
        mMarker = null;
        mKeepUpdate = true;
        mUnbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread because the handler may touch the map.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationEvent(LocationEvent event) {
        Log.d(TAG, "onLocationEvent " + event.numberPlate);
        // The event is kept even during playback, so pressing now shows the newest location.
        mLastLocation = event;
        if (mKeepUpdate) {
            initLastLocation();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVehicleDataEvent(VehicleDataEvent event) {
        // Only stored here; this vehicle's route is requested when a date is picked.
        mServerVehicleId = event.getServerVehicleId();
        mNumberPlate = event.getNumberPlate();
    }

    /** Live locations move the marker and camera only while this is true (not during playback). */
    public void setKeepUpdate(boolean keepUpdate) {
        mKeepUpdate = keepUpdate;
    }

    /** Shows the last known location as the live marker, with the camera on it. */
    public void initLastLocation() {
        // The old live marker is removed first. This keeps at most one live marker, even when the
        // new location cannot be shown.
        if (mMarker != null) {
            mMarker.remove();
            mMarker = null;
        }
        // Without a map or complete coordinates, nothing is drawn, and the marker removed above
        // leaves no live marker.
        if (mMap == null || mLastLocation == null
                || mLastLocation.latitude == null || mLastLocation.longitude == null) {
            return;
        }
        LocationEvent event = mLastLocation;
        LatLng position = new LatLng(event.latitude, event.longitude);
        // The snippet lists time, speed, key state and battery; missing values show as a dash.
        String key = getString(event.keyon ? R.string.map_key_on : R.string.map_key_off);
        mMarker = mMap.addMarker(new MarkerOptions()
                .position(position)
                .title(event.numberPlate)
                .snippet(getString(R.string.map_location_snippet, orDash(event.time),
                        orDash(event.speed), key, orDash(event.battery))));
        mMarker.showInfoWindow();
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, ZOOM));
    }

    /** Leaves playback: stops it, takes the route off the map and hides the playback controls. */
    public void hideRouteLayout() {
        // Pausing first removes any queued step, which would otherwise read mPositions after it
        // becomes null.
        pause();
        mPositions = null;
        if (mRoute != null) {
            mRoute.remove();
            mRoute = null;
        }
        if (mPlaybackMarker != null) {
            mPlaybackMarker.remove();
            mPlaybackMarker = null;
        }
        for (Marker stop : mStopMarkers) {
            stop.remove();
        }
        mStopMarkers.clear();
        // The layout is null when no view is bound, so this check lets reset run without a view.
        if (mPlaybackLayout != null) {
            mPlaybackLayout.setVisibility(View.GONE);
        }
    }

    /** Takes everything off the map (the last location is kept for initLastLocation). */
    public void clearMarkers() {
        hideRouteLayout();
        if (mMap != null) {
            // clear also removes the live marker from the map, so only the reference needs
            // dropping.
            mMap.clear();
        }
        mMarker = null;
    }

    /** Forgets the previous vehicle's location and route when another vehicle is picked. */
    public void reset() {
        clearMarkers();
        mLastLocation = null;
        mServerVehicleId = null;
        mNumberPlate = null;
        // Returns to live mode, so the next vehicle's first location is shown.
        mKeepUpdate = true;
    }

    @OnClick({R.id.pick_date, R.id.now_btn, R.id.rewind, R.id.playpause, R.id.fast_forward})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pick_date:
                pickDate();
                return;
            case R.id.now_btn:
                hideRouteLayout();
                setKeepUpdate(true);
                initLastLocation();
                return;
        }
        // The playback buttons do nothing until a route is loaded.
        if (mPositions == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.rewind:
                // Jumps back JUMP_STEPS positions, clamped at 0; for example, from index 4 it goes
                // to 0.
                showPosition(Math.max(0, mPlaybackIndex - JUMP_STEPS));
                break;
            case R.id.playpause:
                if (mPlaying) {
                    pause();
                } else {
                    play();
                }
                break;
            case R.id.fast_forward:
                // Jumps ahead, clamped at the last index; for example, with 25 positions it goes
                // from index 20 to 24.
                showPosition(Math.min(mPositions.size() - 1, mPlaybackIndex + JUMP_STEPS));
                break;
        }
    }

    private void pickDate() {
        Calendar today = Calendar.getInstance();
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months count from zero, so one is added; for example, month 2 and day
                // 5 become "-03-05".
                loadRoute(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** Asks the server for the day's positions (date yyyy-MM-dd) of the current vehicle. */
    private void loadRoute(final String date) {
        // With no server vehicle from a VehicleDataEvent there is nothing to request, so only a
        // toast is shown.
        if (mServerVehicleId == null) {
            Toast.makeText(getActivity(), R.string.map_no_server_vehicle, Toast.LENGTH_SHORT).show();
            return;
        }
        SettingsManager settingsManager = SettingsManager.getInstance(getActivity());
        NetworkUtil.getRetrofit(settingsManager.getServerToken())
                .getDetailedReport(settingsManager.getServerCustomerId(), mServerVehicleId, date)
                .enqueue(new Callback<DetailedResponse>() {
                    @Override
                    public void onResponse(Call<DetailedResponse> call, Response<DetailedResponse> response) {
                        // The answer can arrive after the view is destroyed; with no map it is
                        // dropped.
                        if (mMap == null) {
                            return;
                        }
                        DetailedResponse body = response.body();
                        if (!response.isSuccessful() || body == null) {
                            Log.d(TAG, "Detailed report failed: " + response.code());
                            Toast.makeText(getActivity(), getString(R.string.map_report_failed, date), Toast.LENGTH_SHORT).show();
                        } else if (body.getReport() == null || body.getReport().getPositions() == null
                                || body.getReport().getPositions().isEmpty()) {
                            Toast.makeText(getActivity(), getString(R.string.map_no_positions, date), Toast.LENGTH_SHORT).show();
                        } else {
                            // Only a non-empty position list reaches showRoute, which reads the
                            // first position directly.
                            showRoute(body.getReport().getPositions(), body.getStopIdle());
                        }
                    }

                    @Override
                    public void onFailure(Call<DetailedResponse> call, Throwable t) {
                        Log.d(TAG, "Detailed report failure: " + t.getMessage());
                        if (mMap != null) {
                            Toast.makeText(getActivity(), getString(R.string.map_report_failed, date), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /** Draws the day's route and its stops and puts the playback marker on the first position. */
    private void showRoute(List<Report.Position> positions, StopIdle stopIdle) {
        // Clears any previous route and queued step before drawing. Turning off live updates stops
        // incoming locations from drawing the live marker or moving the camera.
        hideRouteLayout();
        setKeepUpdate(false);
        if (mMarker != null) {
            mMarker.remove();
            mMarker = null;
        }
        mPositions = positions;

        List<LatLng> points = new ArrayList<>();
        for (Report.Position position : positions) {
            points.add(new LatLng(position.getLatitude(), position.getLongitude()));
        }
        // One blue polyline through all positions, in the order the report gives them.
        mRoute = mMap.addPolyline(new PolylineOptions().addAll(points).color(Color.BLUE).width(8));

        if (stopIdle != null && stopIdle.getStops() != null) {
            for (StopIdle.Stop stop : stopIdle.getStops()) {
                mStopMarkers.add(mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(stop.getLatitude(), stop.getLongitude()))
                        .title(getString(R.string.map_stop))
                        .snippet(DateUtil.getFormatedDateTime(stop.getStartTime()) + " - "
                                + DateUtil.getFormatedDateTime(stop.getEndTime()))));
            }
        }

        // The playback marker starts on the first point and takes the number plate from the last
        // VehicleDataEvent as its title.
        mPlaybackMarker = mMap.addMarker(new MarkerOptions().position(points.get(0)).title(mNumberPlate));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), ZOOM));
        // The seek bar maximum is the last index, so each progress value maps to exactly one
        // position.
        mSeekBar.setMax(positions.size() - 1);
        mPlaybackLayout.setVisibility(View.VISIBLE);
        showPosition(0);
    }

    /** Moves the playback marker, camera, time label and seek bar to the given position. */
    private void showPosition(int index) {
        // Stored first, because the seek bar listener compares against it when setProgress runs
        // below.
        mPlaybackIndex = index;
        Report.Position position = mPositions.get(index);
        LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
        mPlaybackMarker.setPosition(latLng);
        mPlaybackMarker.setSnippet(orDash(position.getSpeed()) + " km/h");
        mPlaybackMarker.showInfoWindow();
        // animateCamera follows the marker smoothly, unlike the moveCamera jumps used for live
        // mode and the route start.
        mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        mTimeTextView.setText(DateUtil.getFormatedDateTime(position.getTime()));
        mSeekBar.setProgress(index);
    }

    private void play() {
        // Playing from the last position starts again from the first.
        if (mPlaybackIndex >= mPositions.size() - 1) {
            showPosition(0);
        }
        mPlaying = true;
        mPlayPauseButton.setImageResource(android.R.drawable.ic_media_pause);
        // The first step runs after one delay, so every position stays on screen for
        // PLAYBACK_STEP_MS.
        mHandler.postDelayed(mPlaybackStep, PLAYBACK_STEP_MS);
    }

    private void pause() {
        mPlaying = false;
        mHandler.removeCallbacks(mPlaybackStep);
        // The button is null once the views are unbound; pause is reached from hideRouteLayout
        // even then.
        if (mPlayPauseButton != null) {
            mPlayPauseButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    private final SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // showPosition sets the progress too; that call finds the index already there.
            if (mPositions != null && progress != mPlaybackIndex) {
                showPosition(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Missing values become a dash; anything else uses its toString.
     */
    private static String orDash(Object value) {
        return value == null ? "-" : value.toString();
    }
}
