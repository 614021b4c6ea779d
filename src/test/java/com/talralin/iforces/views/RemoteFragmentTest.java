/*
 * Starts a fresh MainActivity with cleared settings for each test and checks the Remote tab's mute
 * toggle, the exit button and the double back press. Mute is read through SettingsManager.getMute
 * and must show on a second activity started later. The exit dialog's No starts the home intent
 * without finishing the activity, while Yes finishes it. Back must be pressed twice within about
 * two seconds before the same exit dialog appears.
 */
package com.talralin.iforces.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ToggleButton;

import com.talralin.iforces.R;
import com.talralin.iforces.TestUtil;
import com.talralin.iforces.manager.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Remote tab's mute toggle and exit button, and the double back press. */
@RunWith(RobolectricTestRunner.class)
public class RemoteFragmentTest {

    private SettingsManager mSettings;
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() throws Exception {
        TestUtil.host();
        mSettings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
        mSettings.clearSettings();
        // Cleared settings before start mean the toggle begins unchecked.
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        mMain.pause().stop().destroy();
    }

    @Test
    public void muteToggleIsStoredAndShownOnTheNextStart() {
        ToggleButton mute = (ToggleButton) mMain.get().findViewById(R.id.muteToggle);
        assertFalse(mute.isChecked());
        mute.performClick();
        assertTrue(mSettings.getMute());

        // A second activity reads the stored mute state when it is created.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(((ToggleButton) again.get().findViewById(R.id.muteToggle)).isChecked());
        assertTrue(mSettings.getMute());
        again.pause().stop().destroy();

        // The first activity's toggle still works after the second is destroyed, and clicking it
        // turns mute off.
        mute.performClick();
        assertFalse(mSettings.getMute());
    }

    @Test
    public void exitButtonAsksThenNoGoesHomeAndYesCloses() {
        MainActivity main = mMain.get();
        main.findViewById(R.id.exitButton).performClick();
        assertExitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // No sends the app to the home screen, and the activity keeps running.
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());

        main.findViewById(R.id.exitButton).performClick();
        assertExitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsAsksToExit() {
        MainActivity main = mMain.get();
        main.onBackPressed();
        assertEquals("Please press again to exit", ShadowToast.getTextOfLatestToast());
        assertNull(TestUtil.dialog());
        assertFalse(main.isFinishing());

        // 2100 ms is past the two-second window, so the next press counts as a first press again.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        main.onBackPressed();
        assertNull("too late: counts as a first press", TestUtil.dialog());
        main.onBackPressed();
        assertExitDialog();
    }

    private static AlertDialog assertExitDialog() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = TestUtil.dialog();
        String shown = TestUtil.texts(dialog);
        // The shown text is the failure message, so a mismatch prints what the dialog actually
        // showed.
        assertTrue(shown, shown.startsWith("Exit iForces\nClose the app?"));
        return (AlertDialog) dialog;
    }
}
