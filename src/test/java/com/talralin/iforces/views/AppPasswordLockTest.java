/*
 * Checks the password prompt that BaseActivity shows over SettingsGeneralActivity when a password
 * is required. setUp clears the shared settings and turns the requirement on. The test starts the
 * activity and answers the prompt first with a wrong password, then with the right one. It then
 * drives the lifecycle through an in-app move and through a real leave, to see when the
 * authenticated flag is cleared and the prompt comes back.
 */
package com.talralin.iforces.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talralin.iforces.R;
import com.talralin.iforces.manager.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app password lock of BaseActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppPasswordLockTest {

    /**
     * Read after each step for the authenticated flag that the lock sets and clears.
     */
    private SettingsManager mSettings;

    @Before
    public void setUp() {
        // SettingsManager keeps the preferences of its first context across tests.
        mSettings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
        mSettings.clearSettings();
        mSettings.setRequirePassword(true);
    }

    /**
     * Finds the password field by searching the dialog's views rather than by id, types into it,
     * then presses the positive button.
     */
    private static void enter(AlertDialog dialog, String password) {
        findEditText(dialog.getWindow().getDecorView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search through the view tree; it returns the first EditText it meets, or null
     * when there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void asksPasswordOnStartAndAfterLeavingTheAppOnly() {
        ActivityController<SettingsGeneralActivity> controller = Robolectric.buildActivity(SettingsGeneralActivity.class).setup();

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());

        // With settings cleared the accepted password is 0000, so 1234 is refused and the prompt
        // stays up.
        enter(prompt, "1234");
        assertTrue("wrong password is refused", prompt.isShowing());
        assertFalse(mSettings.getUserAuthenticated());

        enter(prompt, "0000");
        assertFalse(prompt.isShowing());
        assertTrue(mSettings.getUserAuthenticated());

        // In-app navigation (the change-password row sets the app status) does not ask again.
        controller.get().findViewById(R.id.layout_change_password).performClick();
        ShadowAlertDialog.reset();
        controller.pause().stop().restart().start().resume();
        assertTrue(mSettings.getUserAuthenticated());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Leaving the app (stop without in-app navigation) asks again on return.
        controller.pause().stop();
        assertFalse(mSettings.getUserAuthenticated());
        controller.restart().start().resume();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(again);
        assertTrue(again.isShowing());
    }
}
