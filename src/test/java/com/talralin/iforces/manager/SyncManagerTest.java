package com.talralin.iforces.manager;

import android.app.Application;

import com.talralin.iforces.TestUtil;
import com.talralin.iforces.data.Vehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.IForcesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    @Test
    public void downloadAsksNothingWhenLoggedOutAndShowsTheServersErrorMessage() throws Exception {
        IForcesServer server = TestUtil.host();
        Application app = RuntimeEnvironment.getApplication();
        SettingsManager settings = SettingsManager.getInstance(app);
        String customer = server.addCustomer("erin@example.com", "secret16");
        settings.setServerCustomerId(customer);
        // The test uses a token string it made up, so the server refuses it once a request is
        // actually sent.
        settings.setServerToken("expired-token");

        SyncManager.getInstance(app).initSyncDownload();
        // When nothing should happen there is no condition to wait for, so the test sleeps a fixed
        // time, then drains the main looper so any late callback would post its toast.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull("logged out: no request, no toast", ShadowToast.getTextOfLatestToast());

        settings.setServerIsLoggedIn(true);
        SyncManager.getInstance(app).initSyncDownload();
        TestUtil.waitFor("error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid token. Please log in.", ShadowToast.getTextOfLatestToast());
        // An empty vehicle table shows that the failed download wrote nothing.
        assertEquals(0, VehicleDBHelper.getInstance(app).readData().getCount());
    }

    @Test
    public void uploadRejectedByTheServerFailsAndAnHtmlErrorPageIsOnlyLogged() throws Exception {
        IForcesServer server = TestUtil.host();
        Application app = RuntimeEnvironment.getApplication();
        SettingsManager settings = SettingsManager.getInstance(app);
        settings.setServerCustomerId(server.addCustomer("fay@example.com", "secret16"));
        settings.setServerToken("expired-token");
        settings.setServerIsLoggedIn(true);
        Vehicle car = new Vehicle();
        car.vehicleName = "Fay's Car";
        car.numberPlate = "UPL 5";
        car.serverVehicleId = "0000000505";
        // A stored vehicle gives the upload something to send.
        VehicleDBHelper.getInstance(app).addOrUpdateVehicle(car);

        SyncManager.getInstance(app).initSyncUpload();
        TestUtil.waitFor("upload toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Update Fail", ShadowToast.getTextOfLatestToast());

        TestUtil.badGateway();
        SyncManager.getInstance(app).initSyncDownload();
        long handled = System.currentTimeMillis() + 1000;
        // The condition only turns true after about one second, so the main looper is run for that
        // long while any uncaught exception is caught.
        TestUtil.waitWithoutCrash("the 502 handled", () -> System.currentTimeMillis() > handled);
        // The toast text is still the upload's, so the HTML error page did not produce a toast
        // with any other text.
        assertEquals("Update Fail", ShadowToast.getTextOfLatestToast());
    }
}
