/*
 * Checks that the vehicle log screen lists at most 100 SMS log rows, newest first, with each row's
 * simcard resolved to the stored vehicle name. It also checks that showing the screen deletes the
 * log row older than 120 days, and that a row's map button posts a LocationEvent on the default
 * EventBus and finishes the activity. The test seeds the log table directly with SQL before
 * building the activity, so the screen reads exactly these rows.
 */
package com.talralin.iforces.views;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.talralin.iforces.R;
import com.talralin.iforces.TestUtil;
import com.talralin.iforces.data.LocationEvent;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.VehicleDBHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The vehicle logs screen. */
@RunWith(RobolectricTestRunner.class)
public class SMSLogActivityTest {

    /**
     * Last LocationEvent delivered while this test is registered on the bus; stays null if nothing
     * was posted.
     */
    private LocationEvent mShown;

    @Subscribe
    public void onLocation(LocationEvent event) {
        mShown = event;
    }

    /**
     * Inserts one log row whose receiveDateTime is SQLite's datetime('now', age), for example age
     * "-3 hours" gives three hours before now. Battery, speed, position and key state are fixed,
     * so latitude is always 3.1.
     */
    private static void log(SQLiteDatabase db, String age, String simcard, String command) {
        db.execSQL("INSERT INTO smsLog (receiveDateTime, simcard, command, battery, speed, lat, lon, keyOn) "
                        + "VALUES (datetime('now', ?), ?, ?, 12.5, 30, 3.1, 101.6, 1)",
                new Object[]{age, simcard, command});
    }

    @Test
    public void listsTheNewestHundredWithVehicleNamesAndShowsOnMap() throws Exception {
        TestUtil.host();
        Application app = RuntimeEnvironment.getApplication();
        SettingsManager.getInstance(app).clearSettings();
        VehicleDBHelper helper = VehicleDBHelper.getInstance(app);
        Vehicle car = new Vehicle();
        car.vehicleName = "Blue Saga";
        car.simcard = "0123456789";
        helper.addOrUpdateVehicle(car);

        SQLiteDatabase db = helper.getWritableDatabase();
        // Inserts 101 rows for the vehicle: C0 stamped now, C100 stamped 100 hours ago.
        for (int i = 0; i <= 100; i++) {
            log(db, "-" + i + " hours", car.simcard, "C" + i);
        }
        // A row 120 days old; the pruning assertion below expects it to be gone.
        log(db, "-120 days", car.simcard, "OLD");
        // A row 5 minutes old from a simcard that matches no vehicle; it is older than C0, so C0
        // still sorts first.
        log(db, "-5 minutes", "0999999999", "STRANGER");

        SMSLogActivity activity = Robolectric.buildActivity(SMSLogActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvLogs);
        // 103 rows were inserted, but only 100 reach the adapter.
        assertEquals(100, list.getAdapter().getItemCount());
        // Position 0 must be the newest row, C0, which was stamped at the current time.
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertEquals("Blue Saga", ((TextView) first.itemView.findViewById(R.id.vehicleNameText)).getText().toString());
        assertEquals("C0", ((TextView) first.itemView.findViewById(R.id.commandText)).getText().toString());
        // 103 inserted minus the one 120-day-old row leaves 102 in the table.
        assertEquals("old logs are pruned", 102, DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "smsLog"));

        // Registers only around the click, and unregisters in finally, so the shared default bus
        // never keeps this test subscribed after a failure.
        EventBus.getDefault().register(this);
        try {
            first.itemView.findViewById(R.id.show_on_map_button).performClick();
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // The event carries the latitude that log() wrote into every row.
        assertEquals(3.1, mShown.latitude, 1e-9);
        assertEquals("Blue Saga", mShown.numberPlate);
        assertTrue(activity.isFinishing());
    }
}
