/*
 * Checks the settings hub: MainActivity's settings button opens it, and each row starts its own
 * screen and sets the in-app navigation flag. The account row stays invisible and inert until
 * SettingsManager reports a logged-in server account. The login state is changed through the
 * SettingsManager singleton, and a fresh hub is built so it reads the new state.
 */
package com.talralin.iforces.views;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.talralin.iforces.R;
import com.talralin.iforces.TestUtil;
import com.talralin.iforces.manager.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings hub, opened from the Remote tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void rowsOpenTheirScreensAndTheAccountRowOnlyWhenLoggedIn() throws Exception {
        TestUtil.host();
        SettingsManager settings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
        // Cleared settings mean no server login, so the account row must start hidden.
        settings.clearSettings();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.settingsButton).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        // MainActivity is torn down before the hub is built from the intent it started.
        main.pause().stop().destroy();

        SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        View account = hub.findViewById(R.id.layout_account);
        // Logged out, the row is INVISIBLE rather than GONE, and a click on it must start nothing.
        assertEquals(View.INVISIBLE, account.getVisibility());
        account.performClick();
        assertNull(shadowOf(hub).getNextStartedActivity());
        assertOpens(hub, R.id.layout_vehicle, VehicleListActivity.class);
        assertOpens(hub, R.id.layout_server, ServerActivity.class);
        assertOpens(hub, R.id.layout_general, SettingsGeneralActivity.class);

        // A new hub is needed because visibility is only checked against the logged-in flag when
        // the hub is set up.
        settings.setServerIsLoggedIn(true);
        hub = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.layout_account).getVisibility());
        assertOpens(hub, R.id.layout_account, AccountListActivity.class);
    }

    /**
     * Resets the app status flag to false before the click, so reading true afterwards proves the
     * row click set it.
     */
    private static void assertOpens(Activity hub, int row, Class<?> screen) {
        SettingsManager.getInstance(hub).setAppStatus(false);
        hub.findViewById(row).performClick();
        assertEquals(screen.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        assertTrue("in-app navigation", SettingsManager.getInstance(hub).getAppStatus());
    }
}
