package com.talralin.iforces.services;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.TestUtil;
import com.talralin.iforces.views.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.IForcesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** J21: after login the device's GCM token is registered on the server. */
@RunWith(RobolectricTestRunner.class)
public class GCMRegistrationIntentServiceTest {

    @Test
    public void registersTheTokenOnTheServer() throws Exception {
        IForcesServer server = TestUtil.host();
        String customerId = server.addCustomer("gcm@example.com", "secret");

        Application app = RuntimeEnvironment.getApplication();
        SettingsManager settings = SettingsManager.getInstance(app);
        settings.clearSettings();
        settings.setServerIsLoggedIn(true);
        settings.setServerCustomerId(customerId);
        settings.setServerToken(server.issueToken(customerId));

        final List<Intent> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(MainActivity.GCM_REGISTRATION_PROCESS));

        Intent intent = new Intent(app, GCMRegistrationIntentService.class);
        Robolectric.buildIntentService(GCMRegistrationIntentService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        String token = settings.getGCMRegistrationId();
        assertNotNull(token);
        assertEquals(1, server.devices(customerId).size());
        assertEquals(token, server.devices(customerId).get(0).get("registrationId").getAsString());
        assertEquals(1, results.size());
        assertEquals("success", results.get(0).getStringExtra("result"));
    }
}
