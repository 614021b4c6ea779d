/*
 * Seeds the test server with one vehicle, a run of route positions a minute apart on a single day,
 * and a later live position, then logs in through SettingsManager and drives MapFragment inside
 * MainActivity. Picking the car shows the live marker. Picking a day in the date dialog loads that
 * day's route into playback, where play/pause, the seek bar, rewind and fast-forward move
 * mPlaybackIndex, the seek bar, the time label and the playback marker together; assertAt checks
 * all four as one. The Now button returns to the live view, and a day with no positions yields a
 * toast.
 */
package com.talralin.iforces.views;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.talralin.iforces.R;
import com.talralin.iforces.TestUtil;
import com.talralin.iforces.adapter.SectionsPagerAdapter;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.VehicleDBHelper;
import com.talralin.iforces.utility.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.IForcesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map tab shows the live location and plays back a day's route from the server. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    private static final String SERVER_ID = "0000000001";
    /**
     * The number of route points, so playback indexes run from 0 to POSITIONS - 1, which is 24.
     */
    private static final int POSITIONS = 25;
    /**
     * The live position, kept apart from the route day's points.
     */
    private static final String LAST_TIME = "2017-05-02T09:00:00.000Z";

    private IForcesServer mServer;
    private MapFragment mMap;

    @Before
    public void setUp() throws Exception {
        mServer = TestUtil.host();
        String customerId = mServer.addCustomer("map@example.com", "secret");
        // The expiry is ten days ahead in milliseconds.
        mServer.addVehicle(customerId, SERVER_ID, "ABC123", true, System.currentTimeMillis() + 10 * 24 * 3600 * 1000L);
        // 2017-05-01: a minute apart, standing still for the first three.
        for (int i = 0; i < POSITIONS; i++) {
            // Latitude grows by 0.001 and the minute by one for each point, so assertAt can work
            // out point i from its index alone. The speed is 0 for the first three points and 40
            // after.
            mServer.addPosition(SERVER_ID, 3.10 + i * 0.001, 101.60, i < 3 ? 0 : 40, true,
                    String.format("2017-05-01T08:%02d:00.000Z", i));
        }
        // The live position has key off and differs from every route point, so the live marker can
        // be told apart from the playback marker.
        mServer.addPosition(SERVER_ID, 3.20, 101.70, 0, false, LAST_TIME);

        SettingsManager settings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
        // Clears any earlier login before this test's customer and token are stored.
        settings.clearSettings();
        settings.setServerIsLoggedIn(true);
        settings.setServerCustomerId(customerId);
        settings.setServerToken(mServer.issueToken(customerId));
    }

    /** Clicks and lets the debounced click listeners take the next click. */
    private void click(int id) {
        mMap.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickDay(int year, int month, int day) {
        // Opens the DatePickerDialog, sets the day and confirms it, which starts the route fetch.
        click(R.id.pick_date);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String time(int minute) {
        // The time is formatted through DateUtil just as the label is, so the comparison does not
        // depend on how that formatting turns out.
        return DateUtil.getFormatedDateTime(String.format("2017-05-01T08:%02d:00.000Z", minute));
    }

    private void assertAt(int index) {
        assertEquals(index, mMap.mPlaybackIndex);
        assertEquals(index, mMap.mSeekBar.getProgress());
        assertEquals(time(index), mMap.mTimeTextView.getText().toString());
        assertEquals(new LatLng(3.10 + index * 0.001, 101.60), mMap.mPlaybackMarker.getPosition());
    }

    @Test
    public void showsLiveLocationAndPlaysBackADay() throws Exception {
        Vehicle vehicle = new Vehicle();
        vehicle.setVehicleName("My Car");
        vehicle.setNumberPlate("ABC123");
        vehicle.setServerVehicleId(SERVER_ID);
        VehicleDBHelper db = VehicleDBHelper.getInstance(RuntimeEnvironment.getApplication());
        db.addOrUpdateVehicle(vehicle);
        // The highest id belongs to the vehicle just added; onCarPicked takes it as a string.
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT MAX(id) FROM vehicles", null);
        cursor.moveToFirst();
        String localId = cursor.getString(0);
        cursor.close();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the start-up re-selection of the last vehicle pass first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        mMap = ((SectionsPagerAdapter) activity.getViewPager().getAdapter()).getMapFragment();

        // Live: picking the car fetches its details from the server, which posts its location.
        activity.onCarPicked("My Car", localId);
        activity.getViewPager().setCurrentItem(0);
        // The details are fetched off the main thread, so this polls until the marker exists.
        TestUtil.waitFor("live marker", () -> mMap.mMarker != null);
        assertEquals("My Car", mMap.mMarker.getTitle());
        assertEquals(new LatLng(3.20, 101.70), mMap.mMarker.getPosition());
        assertTrue(mMap.mMarker.getSnippet().contains(DateUtil.getFormatedDateTime(LAST_TIME)));
        assertEquals(View.GONE, mMap.mPlaybackLayout.getVisibility());

        // Playback of 2017-05-01 (month is 0-based).
        pickDay(2017, 4, 1);
        TestUtil.waitFor("route", () -> mMap.mRoute != null);
        assertEquals(POSITIONS, mMap.mRoute.getPoints().size());
        assertEquals(View.VISIBLE, mMap.mPlaybackLayout.getVisibility());
        // The live marker is removed while playback is shown.
        assertNull(mMap.mMarker);
        assertAt(0);

        click(R.id.playpause);
        // Playing for 1200 ms advances two steps, from index 0 to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertAt(2);
        click(R.id.playpause);
        // Paused, another 1200 ms leaves the index where it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertAt(2);

        // Setting the seek bar moves playback to that index, as assertAt confirms.
        mMap.mSeekBar.setProgress(20);
        assertAt(20);
        click(R.id.rewind);
        // Rewind from 20 lands on 10.
        assertAt(10);
        click(R.id.fast_forward);
        click(R.id.fast_forward);
        // Two fast-forwards from 10 end on the last index and do not go past it.
        assertAt(POSITIONS - 1);

        // "Now" leaves playback and shows the live location again.
        click(R.id.now_btn);
        // Now clears the route and hides the playback controls.
        assertNull(mMap.mRoute);
        assertEquals(View.GONE, mMap.mPlaybackLayout.getVisibility());
        assertEquals(new LatLng(3.20, 101.70), mMap.mMarker.getPosition());

        // A day without positions says so.
        pickDay(2017, 4, 3);
        // No toast may exist yet, hence the null check. The expected text fills map_no_positions
        // with the picked day in year-month-day form.
        TestUtil.waitFor("no positions", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals(activity.getString(R.string.map_no_positions, "2017-05-03")));
        assertNull(mMap.mRoute);
    }
}
