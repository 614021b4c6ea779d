/*
 * Drives SMSService both with incoming texts and through its static parsers. setUp binds the
 * service through TestUtil.host(), stores one vehicle whose simcard is the sender the service
 * answers, and registers this test on the default EventBus so the events the service posts land in
 * mEvents. The registration test feeds texts through SmsSender and checks both the posted event
 * and the open registration screen. replyFormatRules calls parseStatus and parseRegistrationCode
 * directly. The subscriber is unregistered after each test because the bus is shared by the whole
 * process.
 */
package com.talralin.iforces.services;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.talralin.iforces.R;
import com.talralin.iforces.TestUtil;

import com.talralin.iforces.data.SMSDisplayEvent;
import com.talralin.iforces.data.SMSLog;
import com.talralin.iforces.data.SMSRegisterEvent;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.VehicleDBHelper;
import com.talralin.iforces.views.VehicleRegisterActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.SmsSender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The SMS reply rules (sender, registration code, status format); a status reply through
 * MainActivity is in MainActivityRemoteTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SMSServiceTest {

    /**
     * Collects display and register events in arrival order; an empty list means the service
     * ignored every text.
     */
    private final List<Object> mEvents = new ArrayList<>();
    private Application mApp;
    private VehicleDBHelper mDb;

    @Subscribe
    public void onDisplay(SMSDisplayEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onRegister(SMSRegisterEvent event) {
        mEvents.add(event);
    }

    @Before
    public void setUp() throws Exception {
        TestUtil.host();
        mApp = RuntimeEnvironment.getApplication();
        mDb = VehicleDBHelper.getInstance(mApp);
        Vehicle car = new Vehicle();
        car.vehicleName = "Blue Saga";
        car.numberPlate = "WXY 1234";
        car.simcard = "0123456789";
        car.smsPassword = "1234";
        // Read back below as vehicle id "1"; its simcard 0123456789 is the sender the service
        // accepts.
        mDb.addOrUpdateVehicle(car);
        EventBus.getDefault().register(this);
        // TestUtil.host() has bound SMSService, as MainActivity would
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void registrationCodeFillsTheRegisterScreenAndStrangersAreIgnored() {
        // Opens the screen with the stored vehicle so that it can receive the code the service
        // posts.
        Intent intent = new Intent(mApp, VehicleRegisterActivity.class)
                .putExtra("vehicle_id", "1")
                .putExtra("vehicle_data", Parcels.wrap(mDb.getVehicleDetails("1")));
        VehicleRegisterActivity screen = Robolectric.buildActivity(VehicleRegisterActivity.class, intent).setup().get();

        // Both texts come from a number that matches no stored simcard. Neither the registration
        // code nor the status with a position produces an event.
        SmsSender.send(mApp, "+60199999999", "REGISTRATION CODE=11111111111111");
        SmsSender.send(mApp, "+60199999999", "LOCK,LAT=1,LON=2");
        assertTrue(mEvents.isEmpty());

        // From the vehicle's simcard, the 14-digit code becomes the first event and is written
        // into the registration field.
        SmsSender.send(mApp, "0123456789", "REGISTRATION CODE=12345678901234");
        assertEquals("12345678901234", ((SMSRegisterEvent) mEvents.get(0)).getRegCode());
        assertEquals("12345678901234", ((EditText) screen.findViewById(R.id.vehicleRegistrationText)).getText().toString());
    }

    @Test
    public void replyFormatRules() {
        // Parts are trimmed and taken by key, so LON before LAT still parses. A non-numeric SPEED
        // leaves speed null, and KEY=off gives keyOn false.
        SMSLog log = SMSService.parseStatus("REMOTE START, KEY=off ,LON=101.5,LAT=3.25,SPEED=fast");
        assertEquals("REMOTE START", log.command);
        assertEquals(3.25, log.lat, 0);
        assertEquals(101.5, log.lon, 0);
        assertNull(log.speed);
        assertNull(log.battery);
        assertFalse(log.keyOn);

        // parseStatus returns null when LAT or LON is missing, when there is no key=value part, or
        // when the command before the first comma is empty.
        assertNull("position is required", SMSService.parseStatus("LOCK,LAT=3.1,SPEED=0"));
        assertNull(SMSService.parseStatus("PASSWORD CHANGED"));
        assertNull(SMSService.parseStatus(",LAT=3.1,LON=101.5"));

        // Spaces around the text and around the equals sign are accepted. Exactly 14 digits are
        // required, so 13 or 15 digits give null.
        assertEquals("12345678901234", SMSService.parseRegistrationCode(" REGISTRATION CODE = 12345678901234 "));
        assertNull(SMSService.parseRegistrationCode("REGISTRATION CODE=1234567890123"));
        assertNull(SMSService.parseRegistrationCode("REGISTRATION CODE=123456789012345"));
    }
}
