package com.talralin.iforces.views.communicationSetUp.bluetooth;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.VehicleDBHelper;
import com.talralin.iforces.utility.AES;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.BoundServices;

import static org.robolectric.Shadows.shadowOf;

/** What the BLE screen tests share: a stored BLE vehicle, the clock and the shown dialog. */
final class BleScreens {

    private BleScreens() {
    }

    /** Stores a vehicle paired with the unit at that MAC (password 654321) and returns its id. */
    static String storeBleVehicle(Application app, String mac) {
        SettingsManager.getInstance(app).clearSettings();
        BoundServices.register(app);
        VehicleDBHelper db = VehicleDBHelper.getInstance(app);
        Vehicle car = new Vehicle();
        car.vehicleName = "Family car";
        car.numberPlate = "WXY 1234";
        car.bleDeviceName = "MYCAR";
        car.bleMacAddress = mac;
        car.blePassword = AES.padZero("654321", 7);
        car.bleRSSI = 70;
        car.bleMargin = 10;
        db.addOrUpdateVehicle(car);
        return String.valueOf(db.getMaxId());
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message (or, when it has none, the title) of the latest dialog. */
    static String latestDialogText() {
        TextView message = (TextView) latestDialog().findViewById(android.R.id.message);
        if (message != null && message.getText().length() > 0) {
            return message.getText().toString();
        }
        return ((TextView) latestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }
}
