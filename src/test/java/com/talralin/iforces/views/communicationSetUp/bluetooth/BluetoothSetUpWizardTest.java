/*
 * Walks the BLE setup wizard from the vehicle screen through scan, login, rename and new password,
 * then feeds its result back into the vehicle screen and checks the saved vehicle row. A BleUnit
 * stands in for the hardware; its one-argument form shows up as "DF TAG" and takes only
 * BleUnit.FACTORY_PASSWORD, while the three-argument form sets name and password. The second test
 * builds the wizard directly, backs out of a login in progress, waits past the connect timeout,
 * logs in again and skips the rename. Each wait is an idle on the main looper, which must follow
 * any click whose effect is asserted.
 */
package com.talralin.iforces.views.communicationSetUp.bluetooth;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talralin.iforces.R;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.VehicleDBHelper;
import com.talralin.iforces.views.VehicleAddUpdateActivity;

import org.junit.Test;
import org.parceler.Parcels;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.BleUnit;
import standin.BoundServices;

import static com.talralin.iforces.views.communicationSetUp.bluetooth.BleScreens.idle;
import static com.talralin.iforces.views.communicationSetUp.bluetooth.BleScreens.latestDialog;
import static com.talralin.iforces.views.communicationSetUp.bluetooth.BleScreens.latestDialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The BLE setup wizard pairs, renames and re-keys a unit and hands it to the vehicle. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSetUpWizardTest {
    /**
     * The scan list entry and the saved vehicle are both checked against this MAC.
     */
    private static final String MAC = "00:11:22:AA:BB:CC";

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void scansLogsInRenamesAndReturnsTheUnit() {
        // Settings are cleared first so the wizard starts from empty settings.
        SettingsManager.getInstance(RuntimeEnvironment.getApplication()).clearSettings();
        BleUnit unit = new BleUnit(MAC).attach();
        BoundServices.register(RuntimeEnvironment.getApplication());

        VehicleAddUpdateActivity vehicleScreen = Robolectric.buildActivity(VehicleAddUpdateActivity.class).setup().get();
        vehicleScreen.findViewById(R.id.setBluetoothButton).performClick();
        // Robolectric records the start but does not launch it, so the wizard is built from this
        // intent and the result is later played back with receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(vehicleScreen).getNextStartedActivityForResult();
        BluetoothSetUpActivity wizard = Robolectric.buildActivity(BluetoothSetUpActivity.class, started.intent).setup().get();

        // Step 1: the unit turns up in the scan; picking it opens the login step.
        idle(1000);
        ListView devices = (ListView) wizard.findViewById(R.id.device_list);
        assertEquals(1, devices.getAdapter().getCount());
        // Each list entry is the device name, a newline, then the MAC.
        assertEquals("DF TAG\n" + MAC, devices.getAdapter().getItem(0));
        // Clicks position 0; the view argument may be null here.
        devices.performItemClick(null, 0, 0);
        idle(0);
        assertEquals("DF TAG", ((TextView) wizard.findViewById(R.id.device_name)).getText().toString());

        // Step 2: the unit refuses a wrong password, then takes the right one.
        type(wizard, R.id.old_password, "654321");
        wizard.findViewById(R.id.loginBt).performClick();
        // 654321 is not this unit's password, so the login-failed dialog appears within 500 ms.
        idle(500);
        assertEquals(wizard.getString(R.string.ble_set_up_login_fail), latestDialogText());
        type(wizard, R.id.old_password, BleUnit.FACTORY_PASSWORD);
        wizard.findViewById(R.id.loginBt).performClick();
        // 600 ms lets the login finish and the rename step open with the unit's current name.
        idle(600);

        // Step 3: a too short password is refused; a good name and password are written.
        assertEquals("DF TAG", ((EditText) wizard.findViewById(R.id.device_name)).getText().toString());
        // Five characters are refused while the six-character 654321 below is accepted.
        type(wizard, R.id.new_password, "abc12");
        type(wizard, R.id.confirm_password, "abc12");
        wizard.findViewById(R.id.confirm).performClick();
        assertEquals(wizard.getString(R.string.password_less_6), latestDialogText());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        type(wizard, R.id.device_name, "MYCAR");
        type(wizard, R.id.new_password, "654321");
        type(wizard, R.id.confirm_password, "654321");
        wizard.findViewById(R.id.confirm).performClick();
        // 500 ms lets the new name and password reach the unit before they are read back.
        idle(500);
        assertEquals("MYCAR", unit.getName());
        assertEquals("654321", unit.getPassword());
        assertTrue(wizard.isFinishing());

        // The vehicle screen takes the name, MAC and padded password and ticks Bluetooth.
        Intent result = shadowOf(wizard).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        // Hands the wizard's result to the vehicle screen, which ticks the Bluetooth box.
        shadowOf(vehicleScreen).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertTrue(((CheckBox) vehicleScreen.findViewById(R.id.bluetoothCheckbox)).isChecked());
        type(vehicleScreen, R.id.vehicleNameText, "Family car");
        type(vehicleScreen, R.id.numberPlateText, "WXY 1234");
        vehicleScreen.findViewById(R.id.confirmAddVehicleButton).performClick();

        VehicleDBHelper db = VehicleDBHelper.getInstance(vehicleScreen);
        Vehicle saved = db.getVehicleDetails(String.valueOf(db.getMaxId()));
        assertEquals("Family car", saved.vehicleName);
        assertEquals("MYCAR", saved.bleDeviceName);
        assertEquals(MAC, saved.bleMacAddress);
        // The password is saved padded to 7 characters with a trailing NUL, the same form
        // BleScreens builds with AES.padZero("654321", 7).
        assertEquals("654321\0", saved.blePassword);
    }

    @Test
    public void leavingTheLoginWhileConnectingAndNextAfterSkipAreQuiet() {
        SettingsManager.getInstance(RuntimeEnvironment.getApplication()).clearSettings();
        new BleUnit(MAC, "MYCAR", "654321").attach();
        BoundServices.register(RuntimeEnvironment.getApplication());
        // As on a phone, unbinding a service calls no onServiceDisconnected
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // Built without the vehicle screen's intent, so the wizard is tested on its own.
        BluetoothSetUpActivity wizard = Robolectric.buildActivity(BluetoothSetUpActivity.class).setup().get();
        idle(1000);
        ListView devices = (ListView) wizard.findViewById(R.id.device_list);
        devices.performItemClick(null, 0, 0);
        idle(0);

        // Back while connecting: the wizard restarts and its connect timeout finds nothing to do.
        type(wizard, R.id.old_password, "654321");
        wizard.findViewById(R.id.loginBt).performClick();
        // Back comes before any idle, so the connection is still pending when the wizard restarts.
        wizard.onBackPressed();
        // 11 s lets the pending connect timeout run after the restart.
        idle(11000);
        // The list is fetched again after the restart instead of reusing the old reference.
        devices = (ListView) wizard.findViewById(R.id.device_list);
        devices.performItemClick(null, 0, 0);
        idle(0);

        // A renamed unit may be skipped; a Next tap as the wizard closes changes nothing.
        type(wizard, R.id.old_password, "654321");
        wizard.findViewById(R.id.loginBt).performClick();
        idle(600);
        type(wizard, R.id.new_password, "abc123");
        type(wizard, R.id.confirm_password, "abc123");
        // Skip is pressed with a new password typed; the unit keeps the name MYCAR, which the
        // result carries.
        wizard.findViewById(R.id.skip).performClick();
        assertTrue(wizard.isFinishing());
        // This click comes after the wizard has begun finishing, and the result still names MYCAR.
        wizard.findViewById(R.id.wizard_next_button).performClick();
        assertEquals("MYCAR", Parcels.<Vehicle>unwrap(shadowOf(wizard).getResultIntent()
                .getParcelableExtra("bluetooth_data_return")).bleDeviceName);
    }
}
