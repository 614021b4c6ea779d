/*
 * Runs MainActivity against BleUnit, a simulated BLE unit attached to Robolectric's Bluetooth
 * shadows, with the main looper's clock driving all timing. setUp resets the static AES key and
 * the settings, empties the vehicle table and attaches a fresh unit. Each test stores one vehicle
 * paired with that unit and starts the activity, which re-selects the vehicle and logs in. Text
 * the app writes lands in the unit's received list. Replies come either from the unit or, through
 * reply(), as a broadcast like those BluetoothLEService sends. The tests cover login and
 * encryption, RSSI polling and the signal icon, lock commands, status polling, proximity pings,
 * status parsing and a refused login.
 */
package com.talralin.iforces.views;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageView;
import android.widget.TextView;

import com.talralin.iforces.R;
import com.talralin.iforces.adapter.SectionsPagerAdapter;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.VehicleDBHelper;
import com.talralin.iforces.services.BluetoothLEService;
import com.talralin.iforces.utility.AES;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BleUnit;
import standin.Launcher;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Remote control over BLE from MainActivity, with the stand-in unit answering. MainActivity
 * is instrumented so that its System.currentTimeMillis (proximity ping spacing) follows the
 * test clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talralin.iforces.views")
public class MainActivityBleTest {

    /**
     * The MAC the unit answers on. The stored vehicle uses the same one, and gatt() looks up
     * connections by it.
     */
    private static final String MAC = "00:11:22:AA:BB:CC";
    /**
     * The unit's password; storing any other value makes login fail.
     */
    private static final String PASSWORD = "654321";

    private Application mApp;
    private BleUnit mUnit;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // AES.UserKey is static. Clearing it means the key checked after login can only come from
        // this test's login.
        AES.UserKey = null;
        SettingsManager.getInstance(mApp).clearSettings();
        // The database helper is a singleton that outlives a test: start with no vehicles
        VehicleDBHelper db = VehicleDBHelper.getInstance(mApp);
        Cursor vehicles = db.readData();
        List<String> ids = new ArrayList<>();
        // Ids are collected first and deleted only after the cursor is closed, so no row is
        // deleted under an open cursor. Column 0 holds the id that delete takes.
        for (boolean row = vehicles.moveToFirst(); row; row = vehicles.moveToNext()) {
            ids.add(vehicles.getString(0));
        }
        vehicles.close();
        for (String id : ids) {
            db.delete(id);
        }
        mUnit = new BleUnit(MAC, "MY CAR", PASSWORD).attach();
    }

    @After
    public void tearDown() {
        if (mController != null) {
            // Only tests that started the activity have a controller to shut down.
            mController.pause().stop().destroy();
        }
    }

    /** Stores a vehicle set up with the unit as the BLE wizard leaves it. */
    private void storeVehicle(String blePassword, boolean proximity) {
        Vehicle vehicle = new Vehicle();
        vehicle.setVehicleName("Civic");
        vehicle.setNumberPlate("WXY 1234");
        vehicle.setSimcard("0123456789");
        vehicle.setSmsPassword("1234");
        vehicle.setBleDeviceName("MY CAR");
        vehicle.setBleMacAddress(MAC);
        // Stored padded to seven characters, the same form the login text carries.
        vehicle.setBlePassword(AES.padZero(blePassword, 7));
        // The threshold and margin that proximityPingsFollowTheReadings relies on for its in-range
        // and out-of-range bounds.
        vehicle.setBleRSSI(70);
        vehicle.setBleMargin(10);
        vehicle.setBleProximity(proximity);
        VehicleDBHelper.getInstance(mApp).addOrUpdateVehicle(vehicle);
    }

    /** Starts the app, which re-selects the vehicle picked last (the first one) after a second. */
    private void startWithVehicle() {
        Launcher.prepareHost(mApp);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // One second on the test clock lets the delayed re-selection and the BLE login run.
        waitMs(1000);
    }

    private RemoteFragment remote() {
        return ((SectionsPagerAdapter) mActivity.getViewPager().getAdapter()).getRemoteFragment();
    }

    private StatusFragment status() {
        return ((SectionsPagerAdapter) mActivity.getViewPager().getAdapter()).getStatusFragment();
    }

    private static void waitMs(long ms) {
        // Advances the looper clock and runs every task that falls due within that time, so delays
        // and repeating polls fire in order.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The unit reads rssi for count readings (the service reads every 250 ms). */
    private void readings(int rssi, int count) {
        mUnit.setRssi(rssi);
        // At 250 ms per reading, count readings take 250 × count ms; 8 readings take 2000 ms.
        waitMs(250L * count);
    }

    private static int imageOf(ImageView view) {
        // The resource id the drawable was created from identifies which icon the view shows.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private List<String> pings() {
        List<String> pings = new ArrayList<>();
        for (String text : mUnit.getReceived()) {
            // Proximity pings are the CP texts: CP1 follows in-range readings and CP0 follows
            // out-of-range readings.
            if (text.startsWith("CP")) {
                pings.add(text);
            }
        }
        return pings;
    }

    private void reply(String text) {
        // Delivers the text as if BluetoothLEService had read it from the unit, then runs the
        // receivers on the main looper.
        mApp.sendBroadcast(new Intent(BluetoothLEService.ACTION_READ_DATA_AVAILABLE)
                .putExtra(BluetoothLEService.EXTRA_DATA, text));
        shadowOf(getMainLooper()).idle();
    }

    private BluetoothGatt gatt() {
        BluetoothAdapter adapter = ((BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts();
        // The latest connection to the unit's device is the one in use, since re-picking the
        // vehicle opens a new one.
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void logsInLocksPollsStatusAndShowsSignal() {
        mUnit.setRssi(-55);
        storeVehicle(PASSWORD, false);
        startWithVehicle();

        String pw = AES.padZero(PASSWORD, 7);
        // The login text is FLG followed by the padded password twice.
        assertEquals("FLG" + pw + pw, mUnit.getReceived().get(0));
        assertEquals("login reply is the unit's key", mUnit.getKey(), AES.UserKey);

        // 50 ms later the counter request goes out encrypted with that key
        waitMs(50);
        // The bytes on the wire are one 16-byte block that differs from the plain text, yet the
        // unit, holding the key, reads M.
        byte[] written = shadowOf(gatt()).getLatestWrittenBytes();
        assertEquals(16, written.length);
        assertFalse(Arrays.equals("M".getBytes(), written));
        assertEquals("M", mUnit.getReceived().get(1));

        // RSSI polling starts; the signal icon follows the readings
        waitMs(150);
        // Eight readings at -55 give the top signal icon; eight at -82 drop it to level 2.
        readings(-55, 8);
        assertEquals(R.drawable.signal_indication_5, imageOf(remote().getRssiSignalImage()));
        readings(-82, 8);
        assertEquals(R.drawable.signal_indication_2, imageOf(remote().getRssiSignalImage()));

        // Lock button: CL1, or the silent CS1 when muted
        mActivity.findViewById(R.id.lockButton).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("CL1", mUnit.getReceived().get(mUnit.getReceived().size() - 1));
        assertTrue(mUnit.isLocked());
        mActivity.findViewById(R.id.unlockButton).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(mUnit.isLocked());
        // Mute is taken when the button is clicked, so setting it between clicks changes the next
        // command.
        SettingsManager.getInstance(mApp).setMute(true);
        mActivity.findViewById(R.id.lockButton).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("CS1", mUnit.getReceived().get(mUnit.getReceived().size() - 1));
        assertTrue(mUnit.isLocked());

        // Car Status tab polls GA every second and shows the reply
        mUnit.setDoorOpen(true);
        mUnit.setVoltage(12.4);
        mUnit.setInsideTemperature(31);
        // Tab 2 is Car Status. Switching to it sends GA at once, and the unit's reply fills the
        // icons and texts.
        mActivity.getViewPager().setCurrentItem(2);
        shadowOf(getMainLooper()).idle();
        assertEquals("GA", mUnit.getReceived().get(mUnit.getReceived().size() - 1));
        assertEquals(R.drawable.locked_icon, imageOf(status().getLockImage()));
        assertEquals(R.drawable.door_open_icon_red, imageOf(status().getDoorImage()));
        assertEquals(R.drawable.car_door_open, imageOf(status().getCarImage()));
        assertEquals("12.4V", status().getVoltageText().getText().toString());
        assertEquals("31 \u2103", status().getTemperatureText().getText().toString());

        mUnit.setDoorOpen(false);
        // One second later the next GA poll picks up the closed door.
        waitMs(1000);
        assertEquals(R.drawable.door_open_icon, imageOf(status().getDoorImage()));
        assertEquals(R.drawable.car_blue_glow, imageOf(status().getCarImage()));

        // Back on the remote tab the polling stops
        mActivity.getViewPager().setCurrentItem(1);
        shadowOf(getMainLooper()).idle();
        int sent = mUnit.getReceived().size();
        // Three seconds would cover about three polls if they were still running, yet none of the
        // new texts is GA.
        waitMs(3000);
        for (String text : mUnit.getReceived().subList(sent, mUnit.getReceived().size())) {
            assertFalse(text.equals("GA"));
        }
    }

    @Test
    public void proximityPingsFollowTheReadings() {
        // Vehicle threshold 70, margin 10: closer than -70 is in range, weaker than -80 out
        mUnit.setRssi(-60);
        storeVehicle(PASSWORD, true);
        startWithVehicle();
        // This first reading plus the two below make three in-range readings, which decide
        // nothing; the fourth sends CP1.
        waitMs(200);                                  // first reading

        // Until the phone is known to be near, the unit is told it is out of range
        readings(-60, 2);
        assertFalse("three readings in range decide nothing yet", pings().contains("CP1"));
        readings(-60, 1);
        assertEquals("CP1", pings().get(pings().size() - 1));

        // Between the threshold and threshold + margin the state holds; pings repeat each second
        int in = pings().size();
        readings(-75, 10);
        assertEquals("CP1", pings().get(pings().size() - 1));
        assertFalse(pings().subList(in, pings().size()).contains("CP0"));
        assertTrue(pings().size() > in);

        // Seven readings out of range are not enough, the eighth is
        readings(-81, 7);
        assertEquals("CP1", pings().get(pings().size() - 1));
        readings(-81, 1);
        assertEquals("CP0", pings().get(pings().size() - 1));

        // After a manual command no ping goes out until the phone has been out of range
        readings(-60, 4);
        assertEquals("CP1", pings().get(pings().size() - 1));
        mActivity.findViewById(R.id.unlockButton).performClick();
        shadowOf(getMainLooper()).idle();
        // From here no ping may go out while the phone stays in range, even across 12 readings (3
        // s). Eight readings at -95 put it out of range, and CP0 follows.
        int count = pings().size();
        readings(-60, 12);
        assertEquals(count, pings().size());
        readings(-95, 8);
        assertEquals("CP0", pings().get(pings().size() - 1));

        // Picked once more by the user: a new link with one login on it
        remote().vehicleSelectedEvent("Civic", String.valueOf(VehicleDBHelper.getInstance(mApp).getMaxId()));
        shadowOf(getMainLooper()).idle();
        assertEquals(2, logins());
    }

    private int logins() {
        int logins = 0;
        for (String text : mUnit.getReceived()) {
            if (text.startsWith("FLG")) logins++;
        }
        return logins;
    }

    @Test
    public void repliesUpdateTheStatusTab() {
        storeVehicle(PASSWORD, false);
        startWithVehicle();

        // A full TA reply sets every field the status tab shows at once, as asserted below.
        reply("TA1010126028---");
        assertEquals(R.drawable.key_on, imageOf(status().getKeyOnImage()));
        assertEquals(R.drawable.locked_icon_red, imageOf(status().getLockImage()));
        assertEquals(R.drawable.door_open_icon_red, imageOf(status().getDoorImage()));
        assertEquals(R.drawable.trunk_open_icon, imageOf(status().getTrunkImage()));
        assertEquals(R.drawable.car_door_open, imageOf(status().getCarImage()));
        assertEquals("12.6V", status().getVoltageText().getText().toString());
        assertEquals("28 \u2103", status().getTemperatureText().getText().toString());

        // Unknown fields leave what is shown
        reply("TA-------------");
        assertEquals(R.drawable.key_on, imageOf(status().getKeyOnImage()));
        assertEquals("12.6V", status().getVoltageText().getText().toString());

        // Single readings; the single temperature is offset by 100
        reply("TT1");
        assertEquals(R.drawable.trunk_open_icon_red, imageOf(status().getTrunkImage()));
        assertEquals(R.drawable.car_trunk_door_open, imageOf(status().getCarImage()));
        reply("TD0");
        assertEquals(R.drawable.car_trunk_open, imageOf(status().getCarImage()));
        reply("TL1");
        assertEquals(R.drawable.locked_icon, imageOf(status().getLockImage()));
        reply("TE0");
        assertEquals(R.drawable.key_off, imageOf(status().getKeyOnImage()));
        // TC095 gives 95 − 100 = −5 ℃. TV131 is read in tenths, giving 13.1 V. TS045 gives 45
        // km/h.
        reply("TC095");
        assertEquals("-5 \u2103", status().getTemperatureText().getText().toString());
        reply("TV131");
        assertEquals("13.1V", status().getVoltageText().getText().toString());
        reply("TS045");
        assertEquals("45 km/h", status().getSpeedText().getText().toString());

        // Short replies (acknowledge, refuse) change nothing
        reply("A");
        reply("N");
        assertEquals("13.1V", status().getVoltageText().getText().toString());
    }

    @Test
    public void wrongPasswordShowsFailureAndDropsTheLink() {
        // 111111 differs from the unit's password 654321, so the unit refuses the login.
        storeVehicle("111111", false);
        startWithVehicle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals("Bluetooth Authentication Failed", message.getText().toString());
        assertFalse(shadowOf(gatt()).isConnected());

        // Commands now go by SMS, not to the unit
        int sent = mUnit.getReceived().size();
        dialog.dismiss();
        mActivity.findViewById(R.id.lockButton).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(sent, mUnit.getReceived().size());
    }
}
