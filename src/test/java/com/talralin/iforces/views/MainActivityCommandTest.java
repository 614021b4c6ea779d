/*
 * Checks how MainActivity routes commands from the command list, the EventBus and its buttons to
 * SMS, the BLE unit or a simulated server. setUp starts the host and server and resets the
 * settings and the static AES key. Each test calls start, which stores one vehicle with the given
 * server id and MAC and launches the activity; tearDown shuts that activity down. SMS sends are
 * seen as ACTION_SENDTO activities through sms(), confirm dialogs are answered through answer(),
 * and BLE texts are read from the unit's received list.
 */
package com.talralin.iforces.views;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.talralin.iforces.R;
import com.talralin.iforces.TestUtil;
import com.talralin.iforces.data.SingleMessageEvent;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.VehicleDBHelper;
import com.talralin.iforces.utility.AES;
import com.talralin.iforces.views.customView.CommandListDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.BleUnit;
import standin.IForcesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity's command routing beyond MainActivityRemoteTest / MainActivityBleTest: the command
 * list, ON/OFF dialogs by SMS and BLE, the server's confirm dialog and mute, and SMS when the
 * server vehicle is offline.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityCommandTest {

    /**
     * The BLE unit's address, stored as the vehicle's MAC only in the BLE test.
     */
    private static final String MAC = "00:11:22:AA:BB:CD";

    private Application mApp;
    private IForcesServer mServer;
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() throws Exception {
        mServer = TestUtil.host();
        mApp = RuntimeEnvironment.getApplication();
        SettingsManager.getInstance(mApp).clearSettings();
        // The static key is cleared so that a key from another test's login is not reused.
        AES.UserKey = null;
    }

    @After
    public void tearDown() {
        // Relies on each test having called start, which sets mMain.
        mMain.pause().stop().destroy();
    }

    private MainActivity start(String serverVehicleId, String mac) {
        Vehicle car = new Vehicle();
        car.vehicleName = "Blue Saga";
        car.numberPlate = "WXY 1234";
        car.simcard = "0123456789";
        car.smsPassword = "1234";
        car.serverVehicleId = serverVehicleId;
        // A device name is stored only together with a MAC. With no MAC the vehicle has no BLE
        // link, and commands go by SMS or through the server.
        car.bleDeviceName = mac == null ? null : "MY CAR";
        car.bleMacAddress = mac;
        // Padded to seven characters, like the password of the unit in the BLE test.
        car.blePassword = AES.padZero("654321", 7);
        VehicleDBHelper.getInstance(mApp).addOrUpdateVehicle(car);
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        // The app picks the first vehicle by itself a second later
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return mMain.get();
    }

    private void pick() {
        // Selecting the stored vehicle again makes the activity fetch the server status anew, and
        // the second of idle lets that start.
        mMain.get().onCarPicked("Blue Saga", String.valueOf(VehicleDBHelper.getInstance(mApp).getMaxId()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private String sms() {
        Intent sent;
        do {
            // Skips other started activities and returns the body of the next SENDTO intent, or
            // null once none is left. Each call consumes the intents it reads.
            sent = shadowOf(mApp).getNextStartedActivity();
        } while (sent != null && !Intent.ACTION_SENDTO.equals(sent.getAction()));
        return sent == null ? null : sent.getStringExtra("sms_body");
    }

    /** Checks the dialog shown has the title and message, then presses one button. */
    private static void answer(String title, String message, int button) {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) TestUtil.dialog();
        // The dialog's texts must begin with the title line and then the message line; the full
        // text serves as the failure message.
        assertTrue(TestUtil.texts(dialog), TestUtil.texts(dialog).startsWith(title + "\n" + message + "\n"));
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void commandListItemOpensTheOnOffSmsDialog() {
        MainActivity main = start(null, null);
        ShadowMediaPlayer[] sound = new ShadowMediaPlayer[1];
        // Keeps the shadow of the player made for the click sound so that its final state can be
        // checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound[0] = shadow);

        main.findViewById(R.id.commandButton).performClick();
        // One second gives the sound time to play and be released.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("the click sound is released once played", ShadowMediaPlayer.State.END, sound[0].getState());
        CommandListDialog list = (CommandListDialog) main.getSupportFragmentManager().findFragmentByTag("command_list_fragment");
        RecyclerView rows = (RecyclerView) list.getView().findViewById(R.id.section_list);
        assertEquals("each command once", 24, rows.getAdapter().getItemCount());
        // Picking a row closes the list before the ON/OFF dialog opens.
        rows.findViewHolderForAdapterPosition(5).itemView.performClick();   // VALET MODE
        ShadowLooper.idleMainLooper();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("command_list_fragment"));

        answer("WXY 1234 Valet Mode", "Are you sure ?", DialogInterface.BUTTON_NEGATIVE);
        // The negative button means OFF. The text starts with the SMS password 1234, then the
        // switch word.
        assertTrue(sms().startsWith("1234 OFF "));
    }

    @Test
    public void serverVehicleOfflineGoesBySmsOnlineTakesMuteAndConfirm() throws Exception {
        String customer = mServer.addCustomer("routing@example.com", "secret");
        mServer.addVehicle(customer, "V-ROUTE", "WXY 1234", true, System.currentTimeMillis() + 86400000L);
        SettingsManager settings = SettingsManager.getInstance(mApp);
        settings.setServerIsLoggedIn(true);
        settings.setServerCustomerId(customer);
        settings.setServerToken(mServer.issueToken(customer));

        MainActivity main = start("V-ROUTE", null);
        // The vehicle starts offline on the server, so once the toast appears an event-bus LOCK
        // goes out as the SMS "1234 LOCK".
        TestUtil.waitFor("offline", () -> "Vehicle Offline".equals(ShadowToast.getTextOfLatestToast()));
        EventBus.getDefault().post(new SingleMessageEvent("LOCK"));
        assertEquals("1234 LOCK", sms());

        // Marking the vehicle online on the server and picking it again routes commands to the
        // server. With mute on, lock goes out as SILENTLOCK and arms the vehicle.
        mServer.status("V-ROUTE").addProperty("online", true);
        pick();
        TestUtil.waitFor("online", () -> "Vehicle Online".equals(ShadowToast.getTextOfLatestToast()));
        main.findViewById(R.id.muteToggle).performClick();
        main.findViewById(R.id.lockButton).performClick();
        TestUtil.waitFor("silent lock", () -> "Command SILENTLOCK sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mServer.status("V-ROUTE").get("arm").getAsBoolean());

        EventBus.getDefault().post(new SingleMessageEvent("IMMOBILIZE"));
        // The server route asks for confirmation first; accepting sends SAFEIMMOBILIZE, and no SMS
        // goes out.
        answer("WXY 1234 Immobilize", "Are you sure ?", DialogInterface.BUTTON_POSITIVE);
        TestUtil.waitFor("immobilize", () -> "Command SAFEIMMOBILIZE sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull("nothing by SMS", sms());
    }

    @Test
    public void bleOnOffDialogsSendTheSwitchedCommand() {
        BleUnit unit = new BleUnit(MAC, "MY CAR", "654321").attach();
        start(null, MAC);
        // Once the vehicle is selected, the first text the unit receives is the FLG login.
        assertTrue(unit.getReceived().toString(), unit.getReceived().get(0).startsWith("FLG"));

        EventBus.getDefault().post(new SingleMessageEvent("VALET_MODE"));
        // The positive button switches on, so Valet Mode sends CV1. The negative button switches
        // off, so Bypass Shock sends CBS0.
        answer("WXY 1234 Valet Mode", "Switch On or Off Valet Mode?", DialogInterface.BUTTON_POSITIVE);
        assertEquals("CV1", last(unit));
        EventBus.getDefault().post(new SingleMessageEvent("BYPASS_SHOCK"));
        answer("WXY 1234 Bypass Shock Sensor", "Switch On or Off Bypass Shock Sensor?", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("CBS0", last(unit));
        assertNull("nothing by SMS", sms());
    }

    private static String last(BleUnit unit) {
        // The latest text the unit received.
        List<String> received = unit.getReceived();
        return received.get(received.size() - 1);
    }
}
