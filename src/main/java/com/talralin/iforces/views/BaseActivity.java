/*
 * Guards every subclass screen with a numeric app password stored in SettingsManager. Two shared
 * flags drive it: the app status flag and the authenticated flag. finish and back presses set the
 * app status flag just before the screen is left. onStop clears authentication when that flag was
 * not set, then resets the flag for the next stop. onResume shows the password dialog whenever a
 * password is required and the user is not authenticated.
 */
package com.talralin.iforces.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.talralin.iforces.R;
import com.talralin.iforces.manager.SettingsManager;

/**
 * App password lock shared by the screens. Screens call setAppStatus(true) before every in-app
 * navigation; a stop without that flag means the user left the app, so the password is asked
 * again on return (when "require password" is on).
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Kept so that a second onResume does not stack another dialog on top of one already shown.
     */
    private AlertDialog mPasswordDialog;

    @Override
    protected void onResume() {
        super.onResume();
        SettingsManager settingsManager = SettingsManager.getInstance(this);
        if (settingsManager.getRequirePassword() && !settingsManager.getUserAuthenticated()) {
            showPasswordDialog();
        }
    }

    @Override
    protected void onStop() {
        SettingsManager settingsManager = SettingsManager.getInstance(this);
        // The flag is read before the reset below, so only the navigation that caused this stop
        // counts.
        if (!settingsManager.getAppStatus()) {
            // Stopped without an in-app navigation: the user left the app.
            settingsManager.setUserAuthenticated(false);
        }
        // Reset on every stop, so the flag marks only a single navigation.
        settingsManager.setAppStatus(false);
        super.onStop();
    }

    @Override
    public void finish() {
        SettingsManager.getInstance(this).setAppStatus(true);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        SettingsManager.getInstance(this).setAppStatus(true);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Goes through finish, so the up button also counts as in-app navigation.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showPasswordDialog() {
        if (mPasswordDialog != null && mPasswordDialog.isShowing()) {
            return;
        }
        final EditText passwordText = new EditText(this);
        // Number input with the password variation hides the digits as they are typed.
        passwordText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        passwordText.setHint(R.string.app_password_hint);

        mPasswordDialog = new AlertDialog.Builder(this, R.style.AODBlackAlertDialogStyle)
                .setTitle(R.string.app_password_title)
                .setView(passwordText)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        mPasswordDialog.show();
        // Set after show() so a wrong password keeps the dialog open.
        mPasswordDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsManager settingsManager = SettingsManager.getInstance(BaseActivity.this);
                // The typed text must equal the stored password exactly. A wrong entry clears the
                // field and shows an error. The dialog stays up because it cannot be cancelled.
                if (passwordText.getText().toString().equals(settingsManager.getPassword())) {
                    settingsManager.setUserAuthenticated(true);
                    mPasswordDialog.dismiss();
                } else {
                    passwordText.setText("");
                    passwordText.setError(getString(R.string.app_password_wrong));
                }
            }
        });
    }
}
