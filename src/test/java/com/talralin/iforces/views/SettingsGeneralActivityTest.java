/*
 * Checks that the general settings switches write their values to SettingsManager and that the
 * rows open the password change and vehicle log screens. Settings are cleared first, so each
 * switch starts off and one click turns it on.
 */
package com.talralin.iforces.views;

import android.content.Intent;
import android.widget.Switch;

import com.talralin.iforces.R;
import com.talralin.iforces.manager.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The general settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsGeneralActivityTest {

    /**
     * The same singleton the activity writes to, read back after each click.
     */
    private SettingsManager mSettings;

    @Before
    public void setUp() {
        mSettings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
        // Clearing gives the switches a known off state, so a single click must leave both
        // settings true.
        mSettings.clearSettings();
    }

    @Test
    public void switchesChangeSettingsAndRowsOpenTheirScreens() {
        SettingsGeneralActivity activity = Robolectric.setupActivity(SettingsGeneralActivity.class);

        ((Switch) activity.findViewById(R.id.switch_require_password)).performClick();
        ((Switch) activity.findViewById(R.id.switch_notification_bar)).performClick();
        assertTrue(mSettings.getRequirePassword());
        assertTrue(mSettings.getNotificationBar());

        activity.findViewById(R.id.layout_change_password).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsGeneralPasswordActivity.class.getName(), next.getComponent().getClassName());
        // Opening the password screen sets the app status flag, marking the move as in-app
        // navigation.
        assertTrue(mSettings.getAppStatus());

        activity.findViewById(R.id.layout_vehicle_logs).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMSLogActivity.class.getName(), next.getComponent().getClassName());
    }
}
