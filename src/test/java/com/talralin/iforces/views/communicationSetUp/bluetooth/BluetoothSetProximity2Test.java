/*
 * Drives the alternate proximity screen against a simulated BLE unit whose MAC and password match
 * a freshly stored vehicle, advancing the main looper's clock with idle so that timed sampling and
 * unit replies run. The first test follows one screen through RSSI sampling, the auto-lock
 * switches, the advanced-screen result and Save, checking both the views and the database row. The
 * second stops sampling early and checks that Save keeps the sampled value. The third uses a unit
 * with another password, so login is refused and the screen closes before any command reaches the
 * unit.
 */
package com.talralin.iforces.views.communicationSetUp.bluetooth;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talralin.iforces.R;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.VehicleDBHelper;
import com.talralin.iforces.services.BluetoothLEService;

import org.junit.Test;
import org.parceler.Parcels;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import standin.BleUnit;

import static com.talralin.iforces.views.communicationSetUp.bluetooth.BleScreens.idle;
import static com.talralin.iforces.views.communicationSetUp.bluetooth.BleScreens.storeBleVehicle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alternate proximity screen samples the distance, switches auto-lock and saves. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSetProximity2Test {
    /**
     * Both the BleUnit and the stored vehicle use this MAC; a unit at any other MAC counts as out
     * of reach for the screen.
     */
    private static final String MAC = "00:11:22:AA:BB:CE";

    @Test
    public void samplesDistanceSwitchesAutoLockAndSavesSlider() {
        Application app = RuntimeEnvironment.getApplication();
        // The password 654321 matches the one storeBleVehicle writes, so login to the unit
        // succeeds.
        BleUnit unit = new BleUnit(MAC, "MYCAR", "654321").attach();
        String id = storeBleVehicle(app, MAC);
        VehicleDBHelper db = VehicleDBHelper.getInstance(app);

        BluetoothSetProximity2 screen = Robolectric.buildActivity(BluetoothSetProximity2.class,
                new Intent(app, BluetoothSetProximity2.class).putExtra("vehicle_id", id)).setup().get();
        // Runs the tasks that setup posted without moving the clock; the label then shows the
        // stored bleRSSI of 70 as -70.
        idle(0);
        assertEquals("RSSI: -70", ((TextView) screen.findViewById(R.id.rssiTv)).getText().toString());

        // 15 s of readings at -66 are stored as 66.
        unit.setRssi(-66);
        screen.findViewById(R.id.configureDistanceButton).performClick();
        // 17 s covers the 15 s sampling window with room to spare, so the sample is already saved
        // when the next line checks it.
        idle(17000);
        // The reading of -66 is stored without its sign, as 66, and the label shows it as -66
        // again.
        assertEquals(Integer.valueOf(66), db.getVehicleDetails(id).bleRSSI);
        assertEquals("RSSI: -66", ((TextView) screen.findViewById(R.id.rssiTv)).getText().toString());

        screen.findViewById(R.id.onAutoLockButton).performClick();
        // Three seconds give the command time to reach the unit before isAutoLock is read.
        idle(3000);
        assertTrue(unit.isAutoLock());
        screen.findViewById(R.id.offAutoLockButton).performClick();
        idle(3000);
        assertFalse(unit.isAutoLock());
        // The unit's log keeps every command, so this still holds after the off click; the third
        // test expects SA1 to be absent when login is refused.
        assertTrue(unit.getReceived().contains("SA1"));

        // The advanced screen opens for this vehicle and its result, from save or back press, sets the slider
        screen.findViewById(R.id.setProximityAdvanced).performClick();
        // Robolectric only records the start, so the test fetches the intent and then plays the
        // result back itself.
        ShadowActivity.IntentForResult advanced = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothSetProximity.class.getName(), advanced.intent.getComponent().getClassName());
        assertEquals(id, advanced.intent.getStringExtra("vehicle_id"));
        Vehicle returned = db.getVehicleDetails(id);
        returned.bleRSSI = 80;
        // receiveResult matches the intent to its request code and calls onActivityResult; 80 is
        // shown as -80.
        shadowOf(screen).receiveResult(advanced.intent, Activity.RESULT_OK,
                new Intent().putExtra("set_proximity_data_return", Parcels.wrap(returned)));
        assertEquals("RSSI: -80", ((TextView) screen.findViewById(R.id.rssiTv)).getText().toString());
        returned.bleRSSI = 85;
        // The second extra key is read as well: 85 becomes -85.
        shadowOf(screen).receiveResult(advanced.intent, Activity.RESULT_OK,
                new Intent().putExtra("set_proximity_advanced_data_return", Parcels.wrap(returned)));
        assertEquals("RSSI: -85", ((TextView) screen.findViewById(R.id.rssiTv)).getText().toString());

        ((SeekBar) screen.findViewById(R.id.rssiSeekBar)).setProgress(45);
        screen.findViewById(R.id.saveButton).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(Integer.valueOf(75), db.getVehicleDetails(id).bleRSSI);
    }

    @Test
    public void shortSamplingRightByTheCarIsSavedAsSampled() {
        Application app = RuntimeEnvironment.getApplication();
        BleUnit unit = new BleUnit(MAC, "MYCAR", "654321").attach();
        String id = storeBleVehicle(app, MAC);
        VehicleDBHelper db = VehicleDBHelper.getInstance(app);
        BluetoothSetProximity2 screen = Robolectric.buildActivity(BluetoothSetProximity2.class,
                new Intent(app, BluetoothSetProximity2.class).putExtra("vehicle_id", id)).setup().get();
        idle(0);

        // The phone gives readings of -25 for 5 of the 15 s only; Save then keeps the sample.
        unit.setRssi(-25);
        screen.findViewById(R.id.configureDistanceButton).performClick();
        idle(5000);
        ((BluetoothLEService) ReflectionHelpers.getField(screen, "mBluetoothLeService")).stopGetRssi();
        // 5000 + 12000 ms takes the clock past the 15 s window so the sampling ends and its result
        // is stored.
        idle(12000);
        assertEquals(Integer.valueOf(25), db.getVehicleDetails(id).bleRSSI);
        screen.findViewById(R.id.saveButton).performClick();
        assertEquals(Integer.valueOf(25), db.getVehicleDetails(id).bleRSSI);
    }

    @Test
    public void refusedLoginClosesTheScreenAndSendsNothingMore() {
        Application app = RuntimeEnvironment.getApplication();
        // The unit expects 111111 while the vehicle holds 654321, so the login is refused.
        BleUnit unit = new BleUnit(MAC, "MYCAR", "111111").attach();
        String id = storeBleVehicle(app, MAC);
        ActivityController<BluetoothSetProximity2> controller = Robolectric.buildActivity(BluetoothSetProximity2.class,
                new Intent(app, BluetoothSetProximity2.class).putExtra("vehicle_id", id)).setup();
        idle(0);

        controller.get().findViewById(R.id.onAutoLockButton).performClick();
        // 100 ms is enough for the refusal to finish the screen.
        idle(100);
        assertTrue(controller.get().isFinishing());
        // The activity is torn down before the clock moves on, so any command still queued would
        // have to run after destroy.
        controller.pause().stop().destroy();
        idle(3000);
        assertFalse(unit.getReceived().contains("SA1"));
    }
}
