/*
 * Covers the SMS setup screen and the SMS password change for one vehicle stored fresh in setUp.
 * The first test goes from the vehicle screen to SMS setup and back, showing that the SIM number
 * and password reach the database only once the vehicle screen confirms. The second test opens SMS
 * setup on a vehicle that already has both values: an empty password gives a dialog and starts
 * nothing, Cancel on the change screen leaves the password, and Save stores the new one and starts
 * an SMS intent, then the main screen.
 */
package com.talralin.iforces.views.communicationSetUp.sms;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talralin.iforces.R;
import com.talralin.iforces.TestUtil;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.VehicleDBHelper;
import com.talralin.iforces.views.MainActivity;
import com.talralin.iforces.views.VehicleAddUpdateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SMS setup (SIM number + SMS password) and the SMS password change. */
@RunWith(RobolectricTestRunner.class)
public class SmsSetUpActivityTest {

    /**
     * These three are set again before each test by setUp.
     */
    private Application mApp;
    private VehicleDBHelper mDb;
    private String mId;

    @Before
    public void setUp() throws Exception {
        TestUtil.host();
        mApp = RuntimeEnvironment.getApplication();
        mDb = VehicleDBHelper.getInstance(mApp);
        Vehicle car = new Vehicle();
        car.vehicleName = "Family Car";
        car.numberPlate = "SMS 12";
        mDb.addOrUpdateVehicle(car);
        // The new row's id is taken as the highest id in the table.
        mId = String.valueOf(mDb.getMaxId());
    }

    @Test
    public void simAndPasswordGoBackToTheVehicleScreenAndAreSavedWithIt() {
        // The vehicle_id extra makes the screen edit the stored vehicle.
        VehicleAddUpdateActivity edit = Robolectric.buildActivity(VehicleAddUpdateActivity.class,
                new Intent(mApp, VehicleAddUpdateActivity.class).putExtra("vehicle_id", mId)).setup().get();
        CheckBox sms = (CheckBox) edit.findViewById(R.id.smsCheckbox);
        // The stored vehicle has no SIM values yet, so the SMS box starts unticked.
        assertFalse(sms.isChecked());
        edit.findViewById(R.id.setSmsButton).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(edit).getNextStartedActivityForResult();

        SmsSetUpActivity setUp = Robolectric.buildActivity(SmsSetUpActivity.class, asked.intent).setup().get();
        type(setUp, R.id.simcardNumberText, "0123456789");
        type(setUp, R.id.simcardPasswordText, "1234");
        setUp.findViewById(R.id.saveButton).performClick();
        assertTrue(setUp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setUp).getResultCode());
        // Save on the setup screen hands the values back through its result only.
        assertNull("stored only with the vehicle", mDb.getVehicleDetails(mId).simcard);

        // Playing the setup result back ticks the SMS box; Confirm then writes both values.
        shadowOf(edit).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(setUp).getResultIntent());
        assertTrue(sms.isChecked());
        edit.findViewById(R.id.confirmAddVehicleButton).performClick();
        assertEquals("0123456789", mDb.getVehicleDetails(mId).simcard);
        assertEquals("1234", mDb.getVehicleDetails(mId).smsPassword);
    }

    @Test
    public void passwordChangeNeedsBothFieldsThenStoresAndTextsTheNewPassword() {
        Vehicle car = mDb.getVehicleDetails(mId);
        car.simcard = "0123456789";
        car.smsPassword = "1234";
        // Passing the id updates that row.
        mDb.addOrUpdateVehicle(car, mId);

        SmsSetUpActivity setUp = Robolectric.buildActivity(SmsSetUpActivity.class, new Intent(mApp, SmsSetUpActivity.class)
                .putExtra("vehicle_id", mId).putExtra("vehicle_data", Parcels.wrap(car))).setup().get();
        type(setUp, R.id.simcardPasswordText, "");
        setUp.findViewById(R.id.changePasswordButton).performClick();
        // Lets the dialog's posted work run before its texts are read.
        ShadowLooper.idleMainLooper();
        assertTrue(TestUtil.texts(TestUtil.dialog()).contains("Please enter the SIM card number and the SMS password."));
        // With a field empty, no change screen is started.
        assertNull(shadowOf(setUp).getNextStartedActivity());
        // Dismissed so that the next TestUtil.dialog() call does not find this one again.
        TestUtil.dialog().dismiss();

        type(setUp, R.id.simcardPasswordText, "1234");
        setUp.findViewById(R.id.changePasswordButton).performClick();
        Intent change = shadowOf(setUp).getNextStartedActivity();
        assertEquals(SmsChangePasswordActivity.class.getName(), change.getComponent().getClassName());

        SmsChangePasswordActivity cancelled = Robolectric.buildActivity(SmsChangePasswordActivity.class, change).setup().get();
        // The old password is prefilled from the vehicle data, so only the new one is typed.
        assertEquals("1234", ((EditText) cancelled.findViewById(R.id.oldPasswordText)).getText().toString());
        type(cancelled, R.id.newPasswordText, "9999");
        cancelled.findViewById(R.id.cancelButton).performClick();
        assertTrue(cancelled.isFinishing());
        // Cancel writes nothing: the row still holds 1234.
        assertEquals("1234", mDb.getVehicleDetails(mId).smsPassword);

        // A second screen is built from the same intent to test Save.
        SmsChangePasswordActivity screen = Robolectric.buildActivity(SmsChangePasswordActivity.class, change).setup().get();
        type(screen, R.id.newPasswordText, "5678");
        screen.findViewById(R.id.saveButton).performClick();
        assertEquals("5678", mDb.getVehicleDetails(mId).smsPassword);
        // Latest first: the SMS opens above the main screen, so the main screen's clear-top
        // does not close it
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0123456789", sms.getDataString());
        // The body is the old password, a space, then PASSWORD= and the new one: "1234" and "5678"
        // give "1234 PASSWORD=5678".
        assertEquals("1234 PASSWORD=5678", sms.getStringExtra("sms_body"));
        // Each getNextStartedActivity call takes the next recorded start, so the SMS intent comes
        // out first and the main screen second.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
