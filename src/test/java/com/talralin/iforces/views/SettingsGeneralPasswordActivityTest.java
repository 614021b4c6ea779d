package com.talralin.iforces.views;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.talralin.iforces.R;
import com.talralin.iforces.manager.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The checks of the password change screen, in their order. */
@RunWith(RobolectricTestRunner.class)
public class SettingsGeneralPasswordActivityTest {

    private SettingsManager mSettings;
    private SettingsGeneralPasswordActivity mActivity;
    private EditText mOld;
    private EditText mNew;
    private EditText mConfirm;

    @Before
    public void setUp() {
        mSettings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
        mSettings.clearSettings();
        mActivity = Robolectric.setupActivity(SettingsGeneralPasswordActivity.class);
        mOld = (EditText) mActivity.findViewById(R.id.settings_old_password);
        mNew = (EditText) mActivity.findViewById(R.id.settings_new_password);
        mConfirm = (EditText) mActivity.findViewById(R.id.settings_new_password_confirm);
    }

    /** Fills the fields, taps save and returns the message of the dialog it shows (or null). */
    private String save(String oldPassword, String newPassword, String confirm) {
        ShadowAlertDialog.reset();
        mOld.setText(oldPassword);
        mNew.setText(newPassword);
        mConfirm.setText(confirm);
        mActivity.findViewById(R.id.settings_save_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private String text(int id) {
        return mActivity.getString(id);
    }

    @Test
    public void checksRunInOrderAndOnlyAValidChangeIsStored() {
        // A blank field is reported before the old password is looked at.
        assertEquals(text(R.string.change_password_error_msg), save("1111", " ", "1234"));

        // A wrong old password is reported before the new ones, and clears all fields.
        assertEquals(text(R.string.change_password_old_incorrect), save("1111", "12345", "99"));
        assertEquals("", mOld.getText().toString());

        // The length is checked before the confirmation.
        assertEquals(text(R.string.change_password_length_4), save("0000", "12345", "99"));

        // A mismatch clears only the new fields.
        assertEquals(text(R.string.change_password_new_incorrect), save("0000", "1234", "4321"));
        assertEquals("0000", mOld.getText().toString());
        assertEquals("", mNew.getText().toString());
        assertEquals("0000", mSettings.getPassword());

        // A valid change is stored and returns to the general settings.
        assertNull(save("0000", "1234", "1234"));
        assertEquals("1234", mSettings.getPassword());
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SettingsGeneralActivity.class.getName(), next.getComponent().getClassName());
        assertNotEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
