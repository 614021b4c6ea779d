/*
 * Lets the user replace the password that SettingsManager returns and stores. The save button's
 * listener trims the three fields and checks them in a fixed order: all fields filled, old
 * password equal to the stored one, new password exactly four characters, and new password equal
 * to its confirmation. The first check that fails shows an error dialog, and the wrong-old and
 * mismatch cases also clear fields. Only when every check passes is the password written, the
 * fields emptied and the user sent back to SettingsGeneralActivity.
 */
package com.talralin.iforces.views;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talralin.iforces.R;
import com.talralin.iforces.manager.SettingsManager;

public class SettingsGeneralPasswordActivity extends BaseActivity {
    private static final String TAG = SettingsGeneralActivity.class.getSimpleName();

    private SettingsManager mSettingsManager;

    private EditText mOldPassword;
    private EditText mNewPassword;
    private EditText mNewPasswordConfirm;

    private Button mSaveButton;

    @Override
    protected void onStart() {
        super.onStart();

        // Fetched here as well as in onCreate, so the field is set again each time the activity
        // becomes visible.
        mSettingsManager = SettingsManager.getInstance(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_change_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mSettingsManager = SettingsManager.getInstance(this);
        mOldPassword = (EditText) findViewById(R.id.settings_old_password);
        mNewPassword = (EditText) findViewById(R.id.settings_new_password);
        mNewPasswordConfirm = (EditText) findViewById(R.id.settings_new_password_confirm);
        mSaveButton = (Button) findViewById(R.id.settings_save_button);
        mSaveButton.setOnClickListener(onClickListener);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.settings_save_button:
                    AlertDialog.Builder alert;
                    Log.d(TAG,"Trying to save changes");
                    // Surrounding spaces never count, because all three values are trimmed: " 1234
                    // " is compared and stored as "1234".
                    String oldPassword = mOldPassword.getText().toString().trim();
                    String newPassword = mNewPassword.getText().toString().trim();
                    String newPasswordConfirm = mNewPasswordConfirm.getText().toString().trim();
                    // Any blank field stops the flow here with a dialog and leaves the typed
                    // values in place; the stored password is never read in this case.
                    if(oldPassword.isEmpty() || newPassword.isEmpty() || newPasswordConfirm.isEmpty()){
                        alert = new AlertDialog.Builder(SettingsGeneralPasswordActivity.this, R.style.AODBlackAlertDialogStyle);
                        alert.setMessage(R.string.change_password_error_msg)
                                .setTitle(R.string.change_password_error_title)
                                .setPositiveButton(android.R.string.ok, null);

                        // Create the AlertDialog object and show it
                        AlertDialog dialog = alert.create();
                        dialog.show();
                        return;
                    }else{
                        // The old password must match the manager's value exactly, case included;
                        // a mismatch falls through to the final else branch.
                        if(oldPassword.equals(mSettingsManager.getPassword())){
                            // The length rule runs before the confirmation check, so new "12345"
                            // with confirm "123" reports the length error and not the mismatch.
                            // The confirm field needs no length check of its own because it must
                            // equal a four-character value.
                            if(newPassword.length() != 4){
                                alert = new AlertDialog.Builder(SettingsGeneralPasswordActivity.this, R.style.AODBlackAlertDialogStyle);
                                alert.setMessage(R.string.change_password_length_4)
                                        .setTitle(R.string.change_password_error_title)
                                        .setPositiveButton(android.R.string.ok, null);

                                // Create the AlertDialog object and show it
                                AlertDialog dialog = alert.create();
                                dialog.show();
                            }
                            else if(newPassword.equals(newPasswordConfirm)){
                                // Reached only when all four checks pass; the value saved is the
                                // trimmed new password.
                                mSettingsManager.setPassword(newPassword);
                                Log.d(TAG,"New Password Saved");
                                mOldPassword.setText("");
                                mNewPassword.setText("");
                                mNewPasswordConfirm.setText("");
                                mSettingsManager.setAppStatus(true);
                                Intent intent = new Intent(SettingsGeneralPasswordActivity.this, SettingsGeneralActivity.class);
                                // CLEAR_TOP finishes the activities above an existing
                                // SettingsGeneralActivity in the task, this one included, so
                                // pressing back does not return to this form.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                            else{
                                Log.d(TAG,"New Password Dont Match");
                                // Only the two new fields are cleared; the old password has
                                // already been verified, so the user retypes just the new pair.
                                mNewPassword.setText("");
                                mNewPasswordConfirm.setText("");
                                alert = new AlertDialog.Builder(SettingsGeneralPasswordActivity.this, R.style.AODBlackAlertDialogStyle);
                                alert.setMessage(R.string.change_password_new_incorrect)
                                        .setTitle(R.string.change_password_error_title)
                                        .setPositiveButton(android.R.string.ok, null);

                                // Create the AlertDialog object and show it
                                AlertDialog dialog = alert.create();
                                dialog.show();
                            }
                        }else{
                            Log.d(TAG,"Old Password Incorrect");
                            // All three fields are cleared because the attempt failed at the first
                            // check against the stored value.
                            mOldPassword.setText("");
                            mNewPassword.setText("");
                            mNewPasswordConfirm.setText("");
                            alert = new AlertDialog.Builder(SettingsGeneralPasswordActivity.this, R.style.AODBlackAlertDialogStyle);
                            alert.setMessage(R.string.change_password_old_incorrect)
                                    .setTitle(R.string.change_password_error_title)
                                    .setPositiveButton(android.R.string.ok, null);

                            // Create the AlertDialog object and show it
                            AlertDialog dialog = alert.create();
                            dialog.show();
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    };
}
