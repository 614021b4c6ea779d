/*
 * Drives MainActivity under Robolectric through the ways a command reaches the car and a reply
 * comes back. With no server vehicle id, commands posted on the EventBus become ACTION_SENDTO
 * intents whose body starts with the vehicle's SMS password. An SMS from the car is logged in
 * smsLog and shown in a dialog whose Show Map button places the map marker. When logged in,
 * commands go to the test server instead, and pushed statuses update the Car Status views and
 * raise a notification that reopens MainActivity. Each test stores one vehicle and starts the
 * activity through start(), and tearDown destroys whatever activity mMain still holds.
 */
package com.talralin.iforces.views;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.talralin.iforces.R;
import com.talralin.iforces.TestUtil;
import com.talralin.iforces.adapter.SectionsPagerAdapter;
import com.talralin.iforces.data.SingleMessageEvent;
import com.talralin.iforces.data.StatusEvent;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.VehicleDBHelper;
import com.talralin.iforces.views.customView.AODWidgetProvider;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import standin.IForcesServer;
import standin.PushSender;
import standin.SmsSender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's remote commands by SMS and server, SMS replies (log, dialog, map), pushes, notification and widget. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRemoteTest {

    /**
     * The vehicle's simcard. assertSmsSent expects it in the smsto: URI, and the reply test sends
     * from a "+6"-prefixed form of it yet expects the log to hold it without the prefix.
     */
    private static final String SIM = "0123456789";

    private Application mApp;
    private SettingsManager mSettings;
    private IForcesServer mServer;
    /**
     * Set by start(). The push test destroys the activity itself and then sets this to null, so
     * tearDown skips it rather than destroying it twice.
     */
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() throws Exception {
        mServer = TestUtil.host();
        mApp = RuntimeEnvironment.getApplication();
        mSettings = SettingsManager.getInstance(mApp);
        // SettingsManager is a shared instance, so login state and the notification-bar flag set
        // by one test would otherwise carry into the next.
        mSettings.clearSettings();
    }

    @After
    public void tearDown() {
        // Null when the test never called start() or already destroyed the activity.
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
    }

    /** Stores the vehicle, starts MainActivity and picks the vehicle. */
    private MainActivity start(String serverVehicleId) {
        Vehicle car = new Vehicle();
        car.vehicleName = "Blue Saga";
        car.numberPlate = "WXY 1234";
        car.simcard = SIM;
        car.smsPassword = "1234";
        // A null server id sends every command down the SMS path; the logged-in test passes its
        // server id instead.
        car.serverVehicleId = serverVehicleId;
        VehicleDBHelper.getInstance(mApp).addOrUpdateVehicle(car);
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        // The vehicle just added is taken to have the highest id, and onCarPicked takes that id as
        // a string.
        mMain.get().onCarPicked(car.vehicleName, String.valueOf(VehicleDBHelper.getInstance(mApp).getMaxId()));
        // Runs the main-looper work that the pick posts, so the vehicle is selected before the
        // caller posts commands.
        idle();
        return mMain.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Consumes started intents in order and skips any that are not ACTION_SENDTO, so consecutive
     * calls check consecutive SMS. If no SENDTO intent is left, sent is null and the next line
     * throws, which fails the test.
     */
    private void assertSmsSent(String body) {
        Intent sent;
        do {
            sent = shadowOf(mApp).getNextStartedActivity();
        } while (sent != null && !Intent.ACTION_SENDTO.equals(sent.getAction()));
        assertEquals("smsto:" + SIM, sent.getDataString());
        assertEquals(body, sent.getStringExtra("sms_body"));
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null if there is none. It
     * reaches the speed-limit dialog's input without knowing its id.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Clicks a button on the newest dialog, then idles so work posted by the click runs before the
     * caller asserts.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void withoutBleAndServerCommandsOpenTheMessagingApp() {
        start(null);

        EventBus.getDefault().post(new SingleMessageEvent("LOCK"));
        // The SMS body is the password, a space, then the command.
        assertSmsSent("1234 LOCK");

        EventBus.getDefault().post(new SingleMessageEvent("NORMAL_MODE"));
        // NORMAL_MODE first asks for confirmation, and nothing is sent until the positive button
        // is pressed. The underscore then becomes a space in the body.
        press(DialogInterface.BUTTON_POSITIVE);
        assertSmsSent("1234 NORMAL MODE");

        EventBus.getDefault().post(new SingleMessageEvent("SPEED_LIMIT"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // SPEED_LIMIT prompts for a value, which is appended after "=" in the body.
        findEditText(dialog.getWindow().getDecorView()).setText("80");
        press(DialogInterface.BUTTON_POSITIVE);
        assertSmsSent("1234 SPEED LIMIT=80");
    }

    @Test
    public void smsReplyFromTheCarIsLoggedShownAndLocatedWithShowMap() {
        MainActivity main = start(null);
        String text = "LOCATION,LAT=3.139003,LON=101.686855,SPEED=42,BAT=12.6,KEY=ON";
        SmsSender.send(mApp, "+6" + SIM, text);
        // One row holds the simcard without the "+6" prefix, the command word LOCATION, SPEED=42
        // as 42, and KEY=ON stored as 1.
        assertEquals(SIM + " LOCATION 42 1", DatabaseUtils.stringForQuery(VehicleDBHelper.getInstance(mApp)
                .getReadableDatabase(), "SELECT simcard||' '||command||' '||speed||' '||keyOn FROM smsLog", null));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the raw SMS text unchanged.
        assertEquals(text, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Show Map", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Show Map moves the pager to tab 0 and builds the marker from LAT and LON. Its title is
        // the vehicle name, and its snippet ends with the speed, key state and BAT voltage.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, main.getViewPager().getCurrentItem());
        Marker marker = ((SectionsPagerAdapter) main.getViewPager().getAdapter()).getMapFragment().mMarker;
        assertEquals(new LatLng(3.139003, 101.686855), marker.getPosition());
        assertEquals("Blue Saga", marker.getTitle());
        assertTrue(marker.getSnippet().endsWith(" 42 km/h Key on 12.6 V"));
    }

    @Test
    public void loggedInCommandsGoToTheServerAndPushesUpdateTheStatus() throws Exception {
        String customerId = mServer.addCustomer("remote@example.com", "secret");
        // The expiry is one day ahead in milliseconds, so the vehicle counts as active.
        mServer.addVehicle(customerId, "V-REMOTE", "WXY 1234", true, System.currentTimeMillis() + 86400000L);
        mServer.status("V-REMOTE").addProperty("online", true);
        mSettings.setServerIsLoggedIn(true);
        mSettings.setServerCustomerId(customerId);
        mSettings.setServerToken(mServer.issueToken(customerId));

        MainActivity main = start("V-REMOTE");
        // The details fetch runs off the main thread, so this polls until its toast appears
        // instead of asserting at once.
        TestUtil.waitFor("details", () -> "Vehicle Online".equals(ShadowToast.getTextOfLatestToast()));
        ImageView signal = (ImageView) main.findViewById(R.id.rssiSignalImage);
        // A vehicle reported online through the server shows the internet signal icon.
        assertEquals(R.drawable.signal_indication_internet, shadowOf(signal.getDrawable()).getCreatedFromResId());

        EventBus.getDefault().post(new SingleMessageEvent("LOCK"));
        TestUtil.waitFor("control", () -> "Command LOCK sent.".equals(ShadowToast.getTextOfLatestToast()));
        // LOCK reached the server, which set the vehicle's arm flag.
        assertTrue(mServer.status("V-REMOTE").get("arm").getAsBoolean());
        // No activity was started, so the command did not also fall back to SMS.
        assertNull("no SMS", shadowOf(mApp).getNextStartedActivity());

        // A pushed status: the car went offline at 55 km/h
        String status = "{\"vehicleId\":\"V-REMOTE\",\"online\":false,\"voltage\":12.2,\"inTemp\":31,\"keyOn\":true,"
                + "\"lastPosSpeed\":55,\"trunkOpen\":false,\"arm\":false,\"doorOpen\":false,\"alarm\":true,"
                + "\"lastPosLatitude\":3.1,\"lastPosLongitude\":101.6,\"lastPosDateTime\":\"2024-05-01T10:00:00.000Z\"}";
        // The push carries online false and speed 55, so the speed view reads 55 km/h and the
        // signal icon drops to signal_indication_0.
        PushSender.send(status, "WXY 1234", "ALARMTRIGGER");
        assertEquals("55 km/h", ((TextView) main.findViewById(R.id.speedTextView)).getText().toString());
        assertEquals(R.drawable.signal_indication_0, shadowOf(signal.getDrawable()).getCreatedFromResId());

        // The event's notification opens MainActivity, which shows it
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the push has raised a notification at this point; its content intent carries the
        // MESSAGE_RECEIVED action.
        Notification event = shadowOf(nm).getAllNotifications().get(0);
        Intent open = shadowOf(event.contentIntent).getSavedIntent();
        assertEquals(MainActivity.MESSAGE_RECEIVED, open.getAction());
        // Clears earlier dialogs, so getLatestAlertDialog can only return the one shown by the
        // newly created activity.
        ShadowAlertDialog.reset();
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, open).setup();
        android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the event name as its message and the number plate as its title.
        assertEquals("ALARMTRIGGER", shadowOf(shown).getMessage().toString());
        assertEquals("WXY 1234", shadowOf(shown).getTitle().toString());
        opened.pause().stop().destroy();

        // A destroyed MainActivity takes no more pushes
        TextView speed = (TextView) main.findViewById(R.id.speedTextView);
        mMain.pause().stop().destroy();
        mMain = null;
        // Both a server push and a direct StatusEvent carry speed 60. Because 60 differs from 55,
        // any update reaching the view would show in the assertion.
        PushSender.send(status.replace(":55,", ":60,"), null, null);
        EventBus.getDefault().post(new StatusEvent(12.2, 31, true, 60, false, false, false, true));
        assertEquals("55 km/h", speed.getText().toString());
    }

    @Test
    public void notificationAndWidgetButtonsControlTheCar() throws Exception {
        // Enables the ongoing notification that the activity shows while stopped.
        mSettings.setNotificationBar(true);
        start(null);

        // Pausing and stopping without destroying puts the activity in the background, which is
        // when that notification appears.
        mMain.pause().stop();
        ShadowNotificationManager nm = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, nm.size());
        Notification notification = nm.getAllNotifications().get(0);
        assertEquals(3, notification.actions.length);
        // The first of the three actions sends LOCK, by SMS here because the vehicle has no server
        // id.
        notification.actions[0].actionIntent.send();
        idle();
        assertSmsSent("1234 LOCK");

        mMain.restart().start().resume();
        // Bringing the activity back to the foreground removes the notification.
        assertEquals(0, nm.size());

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mApp));
        // Creates a widget from AODWidgetProvider with its layout, so its buttons are live views
        // that can be clicked.
        int widgetId = widgets.createWidget(AODWidgetProvider.class, R.layout.app_widget);
        widgets.getViewFor(widgetId).findViewById(R.id.unlockButton).performClick();
        idle();
        assertSmsSent("1234 UNLOCK");
    }
}
