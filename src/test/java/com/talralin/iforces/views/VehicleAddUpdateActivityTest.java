/*
 * Covers the vehicle screens: the list, adding, editing and deleting, and registering a stored
 * vehicle on the server with a registration code, then unregistering it. It also checks that
 * camera photos are saved per vehicle and that the list refreshes when it returns to the
 * foreground. Screens are chained the way the app chains them: each click's started Intent is
 * checked by open() and used to build the next activity. The database singleton and the server's
 * records are asserted after each step.
 */
package com.talralin.iforces.views;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.talralin.iforces.R;
import com.talralin.iforces.TestUtil;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.VehicleDBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import standin.IForcesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Vehicle list and add / edit / delete, register on the server with a code and unregister. */
@RunWith(RobolectricTestRunner.class)
public class VehicleAddUpdateActivityTest {

    /**
     * The server comes from TestUtil.host(), and mDb is the same VehicleDBHelper singleton the
     * screens write to.
     */
    private Application mApp;
    private IForcesServer mServer;
    private VehicleDBHelper mDb;

    @Before
    public void setUp() throws Exception {
        mServer = TestUtil.host();
        mApp = RuntimeEnvironment.getApplication();
        mDb = VehicleDBHelper.getInstance(mApp);
    }

    @Test
    public void addEditAndDeleteAVehicle() {
        VehicleListActivity list = Robolectric.buildActivity(VehicleListActivity.class).setup().get();
        // With no vehicles stored, the empty text is shown.
        assertTrue(list.findViewById(R.id.emptyText).isShown());

        list.findViewById(R.id.addVehicle).performClick();
        VehicleAddUpdateActivity add = open(VehicleAddUpdateActivity.class, shadowOf(list).getNextStartedActivity());
        type(add, R.id.vehicleNameText, "Family Car");
        type(add, R.id.numberPlateText, "WXY 123");
        add.findViewById(R.id.confirmAddVehicleButton).performClick();
        // Confirming a new vehicle finishes the form and starts the list again.
        assertTrue(add.isFinishing());

        list = open(VehicleListActivity.class, shadowOf(add).getNextStartedActivity());
        ListView rows = (ListView) list.findViewById(R.id.listview_vehicles);
        assertEquals(1, rows.getCount());
        String shown = TestUtil.texts(list.getWindow().getDecorView());
        // Each row shows name, plate and "No Simcard" when no simcard was entered.
        assertTrue(shown, shown.contains("Family Car\nWXY 123\nNo Simcard"));

        // edit
        shadowOf(rows).performItemClick(0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        // The edit intent's title is "Editing " followed by the vehicle name.
        assertEquals("Editing Family Car", edit.getStringExtra("title"));
        VehicleAddUpdateActivity update = open(VehicleAddUpdateActivity.class, edit);
        assertEquals("WXY 123", ((EditText) update.findViewById(R.id.numberPlateText)).getText().toString());
        type(update, R.id.vehicleNameText, "Work Car");
        update.findViewById(R.id.confirmAddVehicleButton).performClick();
        String id = edit.getStringExtra("vehicle_id");
        assertEquals("Work Car", mDb.getVehicleDetails(id).vehicleName);
        // The edit changed the existing row instead of adding a second one.
        assertEquals(1, mDb.readData().getCount());

        // delete, after "Are you sure ?"
        VehicleAddUpdateActivity delete = open(VehicleAddUpdateActivity.class, edit);
        delete.findViewById(R.id.deleteVehicleButton).performClick();
        // The delete happens only after the positive button of the confirmation dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, mDb.readData().getCount());
    }

    /**
     * Registers a local vehicle on the server for a logged-in account, then unregisters it.
     */
    @Test
    public void registerWithTheCodeStoresTheServerIdAndUnregisterClearsIt() throws Exception {
        String customer = mServer.addCustomer("owner@example.com", "secret17");
        SettingsManager settings = SettingsManager.getInstance(mApp);
        settings.setServerCustomerId(customer);
        settings.setServerToken(mServer.issueToken(customer));
        settings.setServerIsLoggedIn(true);
        Vehicle car = new Vehicle();
        car.vehicleName = "Sister's Car";
        car.numberPlate = "REG 17";
        car.simcard = "0123456789";
        car.smsPassword = "1234";
        mDb.addOrUpdateVehicle(car);
        // getMaxId is the id of the vehicle just added, passed the way the list passes it.
        Intent edit = new Intent(mApp, VehicleAddUpdateActivity.class)
                .putExtra("vehicle_id", String.valueOf(mDb.getMaxId()));

        VehicleAddUpdateActivity screen = open(VehicleAddUpdateActivity.class, edit);
        // Before registration only the register button is offered.
        assertEquals(View.GONE, screen.findViewById(R.id.unRegisterServerButton).getVisibility());
        screen.findViewById(R.id.registerServerButton).performClick();
        VehicleRegisterActivity register = open(VehicleRegisterActivity.class, shadowOf(screen).getNextStartedActivity());
        EditText code = (EditText) register.findViewById(R.id.vehicleRegistrationText);

        code.setText("1234567");
        register.findViewById(R.id.vehicleRegisterButton).performClick();
        // Seven digits is too short, so the field shows an error.
        assertNotNull("too short", code.getError());

        code.setText("00000000170078");  // check digits do not match: no id, the server refuses
        register.findViewById(R.id.vehicleRegisterButton).performClick();
        waitForDialog("Failed. Please try again");

        code.setText("00000000170079");  // id 0000000017, check 9*1 + 10*7 = 0079
        register.findViewById(R.id.vehicleRegisterButton).performClick();
        waitForDialog("Vehicle REG 17 registered.");
        press(DialogInterface.BUTTON_POSITIVE);
        // The ten-digit id from the code's front is stored as the vehicle's server id.
        assertEquals("0000000017", mDb.getVehicleDetails(edit.getStringExtra("vehicle_id")).serverVehicleId);
        assertEquals("REG 17", mServer.vehicle("0000000017").get("numberPlate").getAsString());

        // A reopened screen sees the server id, so register is hidden and unregister is offered.
        screen = open(VehicleAddUpdateActivity.class, edit);
        assertEquals(View.GONE, screen.findViewById(R.id.registerServerButton).getVisibility());
        screen.findViewById(R.id.unRegisterServerButton).performClick();
        waitForDialog("Vehicle removed.");
        assertNull(mDb.getVehicleDetails(edit.getStringExtra("vehicle_id")).serverVehicleId);
        // Unregistering clears the local server id and removes the vehicle from the server.
        assertNull(mServer.vehicle("0000000017"));
    }

    /**
     * Takes a photo for an existing vehicle and for a new one, and asserts the two stored image
     * paths differ.
     */
    @Test
    public void cameraPhotosOfAnEditedAndANewVehicleGoToTheirOwnFiles() {
        Vehicle car = new Vehicle();
        car.vehicleName = "Old Car";
        car.numberPlate = "CAM 1";
        mDb.addOrUpdateVehicle(car);
        String id = String.valueOf(mDb.getMaxId());

        VehicleAddUpdateActivity edit = Robolectric.buildActivity(VehicleAddUpdateActivity.class,
                new Intent(mApp, VehicleAddUpdateActivity.class).putExtra("vehicle_id", id)).setup().get();
        takePhoto(edit);
        edit.findViewById(R.id.confirmAddVehicleButton).performClick();
        VehicleAddUpdateActivity add = Robolectric.buildActivity(VehicleAddUpdateActivity.class).setup().get();
        type(add, R.id.vehicleNameText, "New Car");
        type(add, R.id.numberPlateText, "CAM 2");
        takePhoto(add);
        add.findViewById(R.id.confirmAddVehicleButton).performClick();

        String oldImage = mDb.getVehicleDetails(id).vehicleImage;
        assertNotNull(oldImage);
        // The new vehicle's image must not reuse the edited vehicle's file.
        assertNotEquals(oldImage, mDb.getVehicleDetails(String.valueOf(mDb.getMaxId())).vehicleImage);
    }

    /**
     * A vehicle added while the list is stopped must appear after restart and resume, so the list
     * reloads instead of keeping its first query.
     */
    @Test
    public void theListShowsAVehicleSavedWhileItWasCovered() {
        ActivityController<VehicleListActivity> list = Robolectric.buildActivity(VehicleListActivity.class).setup();
        Vehicle car = new Vehicle();
        car.vehicleName = "Late Car";
        car.numberPlate = "LAT 20";
        mDb.addOrUpdateVehicle(car);
        list.pause().stop().restart().resume();
        assertEquals(1, ((ListView) list.get().findViewById(R.id.listview_vehicles)).getCount());
    }

    /** Picks "Take Photo" and returns a camera thumbnail. */
    private static void takePhoto(VehicleAddUpdateActivity screen) {
        screen.findViewById(R.id.vehicleImageView).performClick();
        ((AlertDialog) TestUtil.dialog()).getListView().performItemClick(null, 0, 0);
        // Item 0 must launch the image capture action for a result.
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Returns a 4 by 4 bitmap in the "data" extra, the way the camera returns a thumbnail.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Checks the intent targets the expected screen, builds it, and idles the main looper so work
     * posted during setup has run.
     */
    private static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Sets the text of the EditText with the given id.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Presses a button of the dialog shown; its listener runs from the main looper. */
    private static void press(int button) {
        ((AlertDialog) TestUtil.dialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls until the current dialog exists and its text contains the message.
     */
    private static void waitForDialog(final String message) throws Exception {
        TestUtil.waitFor(message, () -> TestUtil.dialog() != null && TestUtil.texts(TestUtil.dialog()).contains(message));
    }
}
