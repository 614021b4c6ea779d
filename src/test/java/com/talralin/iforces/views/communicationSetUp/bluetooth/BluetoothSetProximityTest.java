package com.talralin.iforces.views.communicationSetUp.bluetooth;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

import com.github.mikephil.charting.charts.LineChart;

import com.talralin.iforces.R;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.VehicleDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.BleUnit;

import static com.talralin.iforces.views.communicationSetUp.bluetooth.BleScreens.idle;
import static com.talralin.iforces.views.communicationSetUp.bluetooth.BleScreens.storeBleVehicle;
import static com.talralin.iforces.views.communicationSetUp.bluetooth.BleScreens.latestDialog;
import static com.talralin.iforces.views.communicationSetUp.bluetooth.BleScreens.latestDialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Smart entry calibration from the unit's RSSI, manual margin and RSSI chart, then Save. */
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

        // The long press shows the manual settings; the chart of the readings opens from the label.
        screen.findViewById(R.id.calibrateButton).performLongClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.frame).getVisibility());
        SeekBar margin = (SeekBar) screen.findViewById(R.id.setPocketSb);
        assertEquals(12, margin.getProgress());
        margin.setProgress(14);
        screen.findViewById(R.id.currentRssiTv).performClick();
        LineChart chart = (LineChart) screen.findViewById(R.id.chart1);
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertTrue(chart.getData().getEntryCount() > 0);
        screen.findViewById(R.id.saveBt).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Vehicle saved = db.getVehicleDetails(id);
        assertEquals(Integer.valueOf(75), saved.bleRSSI);
        assertEquals(Integer.valueOf(14), saved.bleMargin);
    }

    @Test
    public void showsDefaultsForUnsetValuesAndLeavesQuietlyWhileConnecting() {
        Application app = RuntimeEnvironment.getApplication();
        new BleUnit("00:11:22:AA:BB:C0").attach();  // Bluetooth on, but the car's unit is out of reach
        String id = storeBleVehicle(app, MAC);
        VehicleDBHelper db = VehicleDBHelper.getInstance(app);
        db.updateSingleColumn(id, "bleRSSI", 0);
        db.updateSingleColumn(id, "blePocketRSSI", 0);

        ActivityController<BluetoothSetProximity> controller = Robolectric.buildActivity(BluetoothSetProximity.class,
                new Intent(app, BluetoothSetProximity.class).putExtra("vehicle_id", id)).setup();
        BluetoothSetProximity screen = controller.get();
        // Nothing stored: the bars show the defaults, unlock 75 and margin 10.
        assertEquals(45, ((SeekBar) screen.findViewById(R.id.setRssiSb)).getProgress());
        assertEquals(10, ((SeekBar) screen.findViewById(R.id.setPocketSb)).getProgress());

        // The user leaves while the unit is still being looked for: no dialog follows.
        screen.findViewById(R.id.calibrateButton).performClick();
        ok();
        idle(0);
        controller.pause().stop().destroy();
        idle(6000);
        assertFalse(latestDialog().isShowing());
    }
}
