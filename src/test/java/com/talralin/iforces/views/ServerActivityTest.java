/*
 * Drives the server account screens end to end against the IForcesServer returned by
 * TestUtil.host(). The tests cover input checks that stop bad input before any request,
 * registration, the mailed confirmation link, login and logout, GCM device registration, password
 * reset, and vehicle download and upload. They also cover HTML error replies and dialogs after a
 * double tap or a recreated activity. Each test reaches the server only through button clicks,
 * then polls SettingsManager, toasts, dialogs or the server's own records with TestUtil.waitFor
 * until the expected state appears.
 */
package com.talralin.iforces.views;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.talralin.iforces.R;
import com.talralin.iforces.TestUtil;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.VehicleDBHelper;
import com.talralin.iforces.services.GCMRegistrationIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import standin.IForcesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Server account: register, login, logout, forgot password, download and upload sync; the
 * device registration (GCM token sent to the server) that login starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {

    /**
     * Exact error text expected on the password field, shared by the login and register screens.
     */
    private static final String PASSWORD_RULE = "Password is invalid. Must be at least 6 alphanumeric character.";

    private Application mApp;
    private IForcesServer mServer;
    private SettingsManager mSettings;

    /**
     * Each test gets the server from TestUtil.host(); SettingsManager is a per-application
     * singleton, so values set in one step are read back by the activities.
     */
    @Before
    public void setUp() throws Exception {
        mServer = TestUtil.host();
        mApp = RuntimeEnvironment.getApplication();
        mSettings = SettingsManager.getInstance(mApp);
    }

    /**
     * The final assertion checks that no reset mail went out for the address, so the check must
     * stop the request before it is sent.
     */
    @Test
    public void badEmailOrShortPasswordIsRefusedBeforeAnyRequest() {
        ServerActivity login = Robolectric.buildActivity(ServerActivity.class).setup().get();
        // "not-an-email" has no @, and "abc1" has 4 characters, fewer than the 6 the rule
        // requires.
        type(login, R.id.serverUsernameText, "not-an-email");
        type(login, R.id.serverPasswordText, "abc1");
        login.findViewById(R.id.serverLoginButton).performClick();
        assertTrue(TestUtil.texts(TestUtil.dialog()).contains("Please enter the correct information."));
        assertTrue(error(login, R.id.serverUsernameText) != null);
        assertEquals(PASSWORD_RULE, error(login, R.id.serverPasswordText));

        // A well-formed address must leave the username error null, so only the password rule
        // fails here.
        ServerRegisterActivity register = Robolectric.buildActivity(ServerRegisterActivity.class).setup().get();
        type(register, R.id.serverUsernameText, "bob@example.com");
        type(register, R.id.serverPasswordText, "abc1");
        type(register, R.id.serverConfirmPasswordText, "abc1");
        register.findViewById(R.id.serverConfirmButton).performClick();
        assertNull(error(register, R.id.serverUsernameText));
        assertEquals(PASSWORD_RULE, error(register, R.id.serverPasswordText));

        ServerForgotPasswordActivity forgot = Robolectric.buildActivity(ServerForgotPasswordActivity.class).setup().get();
        // A dot in place of the @ must still be refused as an address.
        type(forgot, R.id.serverUsernameText, "bob.example.com");
        forgot.findViewById(R.id.serverConfirmButton).performClick();
        assertTrue(error(forgot, R.id.serverUsernameText) != null);
        assertNull(mServer.lastMail("bob@example.com"));
    }

    /**
     * Runs one account through its whole life: register, confirm by mail, fail and then succeed at
     * login, register the device, log out and reset the password.
     */
    @Test
    public void registerLoginLogoutAndForgotPassword() throws Exception {
        ServerRegisterActivity register = Robolectric.buildActivity(ServerRegisterActivity.class).setup().get();
        // Registered with mixed case; the login and customer id checks below use the lowercased
        // address.
        type(register, R.id.serverUsernameText, "Carol@Example.com");
        type(register, R.id.serverPasswordText, "secret16");
        type(register, R.id.serverConfirmPasswordText, "secret16");
        register.findViewById(R.id.serverConfirmButton).performClick();
        waitForDialog("Registration successful");
        // Carol follows the link in her mail
        String mail = mServer.lastMail("carol@example.com");
        // Takes the mail text from its first "http" to the end as the confirmation URL and asserts
        // a plain request gets HTTP 200.
        HttpURLConnection link = (HttpURLConnection) new URL(mail.substring(mail.indexOf("http"))).openConnection();
        assertEquals(200, link.getResponseCode());
        InputStream in = link.getInputStream();
        in.close();

        ServerActivity server = Robolectric.buildActivity(ServerActivity.class).setup().get();
        type(server, R.id.serverUsernameText, "carol@example.com");
        type(server, R.id.serverPasswordText, "wrong99");
        server.findViewById(R.id.serverLoginButton).performClick();
        // A wrong password must show this dialog and leave the logged-in flag false.
        waitForDialog("Wrong e-mail or password.");
        assertFalse(mSettings.getServerIsLoggedIn());

        type(server, R.id.serverPasswordText, "secret16");
        server.findViewById(R.id.serverLoginButton).performClick();
        TestUtil.waitFor("login", () -> mSettings.getServerIsLoggedIn());
        // The customer id is stored in lowercase although the account was registered with
        // capitals.
        assertEquals("carol@example.com", mSettings.getServerCustomerId());
        assertEquals(View.VISIBLE, server.findViewById(R.id.serverLogoutButton).getVisibility());
        assertEquals(View.GONE, server.findViewById(R.id.serverLoginButton).getVisibility());
        // the GCM registration that login starts
        Intent gcm = shadowOf(mApp).getNextStartedService();
        assertEquals(GCMRegistrationIntentService.class.getName(), gcm.getComponent().getClassName());
        // A one-element array lets the anonymous receiver hand the broadcast result back to the
        // test.
        final String[] result = new String[1];
        // Registered before the service runs, so the result broadcast is not missed.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = intent.getStringExtra("result");
            }
        }, new IntentFilter(MainActivity.GCM_REGISTRATION_PROCESS));
        // Runs the started service intent synchronously on the test thread instead of waiting for
        // the system.
        Robolectric.buildIntentService(GCMRegistrationIntentService.class, gcm).create().handleIntent();
        // LocalBroadcastManager delivers asynchronous broadcasts through the main looper, so the
        // receiver only runs once the looper is idled.
        ShadowLooper.idleMainLooper();
        assertEquals("success", result[0]);
        // The registration id the server stored for the account's first device must equal the one
        // saved locally.
        assertEquals(mServer.devices("carol@example.com").get(0).get("registrationId").getAsString(),
                mSettings.getGCMRegistrationId());

        server.findViewById(R.id.serverLogoutButton).performClick();
        TestUtil.waitFor("logout", () -> !mSettings.getServerIsLoggedIn());
        assertEquals(View.VISIBLE, server.findViewById(R.id.serverLoginButton).getVisibility());
        // Logout must also end the session on the server, not only clear the local flag.
        assertFalse(mServer.isLoggedIn("carol@example.com"));

        ServerForgotPasswordActivity forgot = Robolectric.buildActivity(ServerForgotPasswordActivity.class).setup().get();
        type(forgot, R.id.serverUsernameText, "carol@example.com");
        forgot.findViewById(R.id.serverConfirmButton).performClick();
        waitForDialog("A new password was sent to carol@example.com.");
        assertTrue(mServer.lastMail("carol@example.com").startsWith("Your new password: "));
    }

    @Test
    public void downloadAddsTheFlaggedServerVehiclesAndUploadSendsEach() throws Exception {
        String customer = mServer.addCustomer("dave@example.com", "secret16");
        // The long literal keeps 365 * 86400000 (31,536,000,000) from overflowing int; the
        // vehicles expire a year from now.
        long nextYear = System.currentTimeMillis() + 365 * 86400000L;
        // The boolean marks which server vehicles the download should take: 101 is flagged, 102 is
        // not.
        mServer.addVehicle(customer, "0000000101", "SYN 101", true, nextYear);
        mServer.addVehicle(customer, "0000000102", "OFF 102", false, nextYear);
        // Logs in by writing the customer id, token and flag directly, skipping the login screen.
        mSettings.setServerCustomerId(customer);
        mSettings.setServerToken(mServer.issueToken(customer));
        mSettings.setServerIsLoggedIn(true);
        final VehicleDBHelper db = VehicleDBHelper.getInstance(mApp);

        ServerActivity server = Robolectric.buildActivity(ServerActivity.class).setup().get();
        server.findViewById(R.id.serverDownloadButton).performClick();
        TestUtil.waitFor("download", () -> "Sync Success".equals(ShadowToast.getTextOfLatestToast()));
        // The downloaded vehicle is stored under the name the server gave it plus " Online".
        assertEquals("SYN 101 Online", db.getVehicleDetailsByServerId("0000000101").vehicleName);
        // The lookup for the unflagged vehicle still returns an object, but with no number plate,
        // showing it was never stored.
        assertNull(db.getVehicleDetailsByServerId("0000000102").numberPlate);

        Vehicle changed = db.getVehicleDetailsByServerId("0000000101");
        changed.simcard = "0198765432";
        // The change goes through the sync update path, so the upload below has a modified vehicle
        // to send.
        db.syncAddorUpdateVehicle(changed);
        server.findViewById(R.id.serverUploadButton).performClick();
        TestUtil.waitFor("upload", () -> "Update Success".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0198765432", mServer.vehicle("0000000101").get("simcard").getAsString());

        // A second download on the same screen goes through too
        mServer.addVehicle(customer, "0000000103", "SYN 103", true, nextYear);
        server.findViewById(R.id.serverDownloadButton).performClick();
        // Waits on the database rather than the toast, since the first download already left "Sync
        // Success" as the latest toast.
        TestUtil.waitFor("second download", () -> "SYN 103".equals(db.getVehicleDetailsByServerId("0000000103").numberPlate));
    }

    /**
     * After TestUtil.badGateway() the login and logout requests get an error page; the screens
     * must show a failure dialog and leave the logged-in flag unchanged.
     */
    @Test
    public void loginAndLogoutAnsweredByAnHtmlErrorPageShowTheirFailure() throws Exception {
        String customer = mServer.addCustomer("gina@example.com", "secret16");
        ServerActivity server = Robolectric.buildActivity(ServerActivity.class).setup().get();
        TestUtil.badGateway();
        type(server, R.id.serverUsernameText, "gina@example.com");
        type(server, R.id.serverPasswordText, "secret16");
        server.findViewById(R.id.serverLoginButton).performClick();
        TestUtil.waitWithoutCrash("login failure", () -> TestUtil.dialog() != null
                && TestUtil.texts(TestUtil.dialog()).contains("Cant connect to server."));
        assertFalse(mSettings.getServerIsLoggedIn());

        // Seeds a logged-in state, with a GCM id, before building a new screen, so that screen
        // offers the logout button.
        mSettings.setServerCustomerId(customer);
        mSettings.setServerToken(mServer.issueToken(customer));
        mSettings.setServerIsLoggedIn(true);
        mSettings.setGCMRegistrationId("standin-gina");
        server = Robolectric.buildActivity(ServerActivity.class).setup().get();
        server.findViewById(R.id.serverLogoutButton).performClick();
        TestUtil.waitWithoutCrash("logout failure", () -> TestUtil.dialog() != null
                && TestUtil.texts(TestUtil.dialog()).contains("Unable to logout."));
        // A failed logout keeps the user logged in locally.
        assertTrue(mSettings.getServerIsLoggedIn());
    }

    /**
     * Checks that two fast taps leave no progress dialog showing, and that a request finishing
     * after the activity is recreated shows no dialog on the new instance.
     */
    @Test
    public void aDoubleTapLeavesNoDialogAndARotatedScreenGetsNoneLater() throws Exception {
        mServer.addCustomer("hugo@example.com", "secret16");
        mServer.addCustomer("iris@example.com", "secret16");
        ServerForgotPasswordActivity forgot = Robolectric.buildActivity(ServerForgotPasswordActivity.class).setup().get();
        type(forgot, R.id.serverUsernameText, "hugo@example.com");
        forgot.findViewById(R.id.serverConfirmButton).performClick();
        // The second tap arrives while the first request may still be running.
        forgot.findViewById(R.id.serverConfirmButton).performClick();
        waitForDialog("A new password was sent to hugo@example.com.");
        // Any progress dialog that was shown must be closed once the result dialog is up.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse("progress left open", shown instanceof ProgressDialog && shown.isShowing());
        }

        ActivityController<ServerForgotPasswordActivity> rotated = Robolectric.buildActivity(ServerForgotPasswordActivity.class).setup();
        type(rotated.get(), R.id.serverUsernameText, "iris@example.com");
        rotated.get().findViewById(R.id.serverConfirmButton).performClick();
        // Recreates the activity while the reset request is still in flight, as a rotation would.
        rotated.recreate();
        // The mail proves the server handled the request; the pause and the looper idle give the
        // reply time to be handled on the main thread before the check.
        TestUtil.waitFor("reset mail", () -> mServer.lastMail("iris@example.com") != null);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // The recreated screen must show no result dialog from the request started by the old
        // instance.
        assertNull(TestUtil.dialog());

        ActivityController<ServerRegisterActivity> register = Robolectric.buildActivity(ServerRegisterActivity.class).setup();
        type(register.get(), R.id.serverUsernameText, "jack@example.com");
        type(register.get(), R.id.serverPasswordText, "secret16");
        type(register.get(), R.id.serverConfirmPasswordText, "secret16");
        register.get().findViewById(R.id.serverConfirmButton).performClick();
        // Repeats the recreate check for registration, which sends its own mail.
        register.recreate();
        TestUtil.waitFor("registration mail", () -> mServer.lastMail("jack@example.com") != null);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(TestUtil.dialog());
    }

    /**
     * Sets the text of the EditText with the given id.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns the field's error as a String, or null when the field shows no error.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Polls until the current dialog exists and its text contains the message.
     */
    private static void waitForDialog(final String message) throws Exception {
        TestUtil.waitFor(message, () -> TestUtil.dialog() != null && TestUtil.texts(TestUtil.dialog()).contains(message));
    }
}
