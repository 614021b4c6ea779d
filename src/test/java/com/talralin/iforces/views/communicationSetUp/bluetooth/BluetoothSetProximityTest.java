package com.talralin.iforces.views.communicationSetUp.bluetooth;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.talralin.iforces.R;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.VehicleDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BleUnit;

import static com.talralin.iforces.views.communicationSetUp.bluetooth.BleScreens.idle;
import static com.talralin.iforces.views.communicationSetUp.bluetooth.BleScreens.storeBleVehicle;
import static com.talralin.iforces.views.communicationSetUp.bluetooth.BleScreens.latestDialog;
import static com.talralin.iforces.views.communicationSetUp.bluetooth.BleScreens.latestDialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14: smart entry calibration from the unit's RSSI, then Save. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSetProximityTest {
    private static final String MAC = "00:11:22:AA:BB:CD";

    private static void ok() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void calibratesBothStagesAndSaves() {
        Application app = RuntimeEnvironment.getApplication();
        BleUnit unit = new BleUnit(MAC, "MYCAR", "654321").attach();
        String id = storeBleVehicle(app, MAC);
        VehicleDBHelper db = VehicleDBHelper.getInstance(app);

        BluetoothSetProximity screen = Robolectric.buildActivity(BluetoothSetProximity.class,
                new Intent(app, BluetoothSetProximity.class).putExtra("vehicle_id", id)).setup().get();
        screen.findViewById(R.id.calibrateButton).performClick();
        ok();

        // Unlock stage at 2-3 m: an average of 80 is too far, so the unlock value falls back to 75.
        unit.setRssi(-80);
        idle(6000);
        assertEquals("Inconsistency may occur during unlock. Code : F", latestDialogText());

        // Lock stage at 6-8 m: 87 - 75 = 12 lies within 8..16 and is taken as the margin.
        unit.setRssi(-87);
        ok();
        idle(6000);
        assertEquals("Checking success. Smart entry optimum settings.", latestDialogText());

        screen.findViewById(R.id.calibrateButton).performLongClick();
        screen.findViewById(R.id.saveBt).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Vehicle saved = db.getVehicleDetails(id);
        assertEquals(Integer.valueOf(75), saved.bleRSSI);
        assertEquals(Integer.valueOf(12), saved.bleMargin);
    }
}
