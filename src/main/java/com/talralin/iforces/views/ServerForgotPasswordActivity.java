/*
 * Lets a user ask the server to send a password reset to their email. Tapping confirm shows a
 * progress dialog that cannot be cancelled and runs Saripaar validation of the single email field.
 * On success, the lowercased address is sent through a Retrofit Call with the fixed argument
 * "reset". The callbacks dismiss the dialog, then show an OK dialog that finishes the screen on
 * status 200, or a generic error otherwise. onDestroy dismisses the dialog, and both callbacks
 * return early once the activity is destroyed, so no dialog is shown on a dead window.
 */
package com.talralin.iforces.views;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talralin.iforces.R;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.rest.APIService;
import com.talralin.iforces.rest.model.APIResponse;
import com.talralin.iforces.utility.DialogFactory;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own validation listener, so validate() calls back onValidationSucceeded or
 * onValidationFailed.
 */
public class ServerForgotPasswordActivity extends BaseActivity implements Validator.ValidationListener {

    // Request Debugging
    private static final String TAG = ServerActivity.class.getSimpleName();
    private SettingsManager mSettingsManager;

    // Validator library
    private Validator validator;
    /**
     * Null until the first confirm tap. The validation and network callbacks dismiss it without a
     * null check, so it must be created before validate().
     */
    private ProgressDialog mProgressDialog;

    // Context widgets
    @NotEmpty
    @Email
    private EditText mUsername;

    // Request password reset
    private Button mConfirm;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_forgot_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Forgot Password");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSettingsManager = SettingsManager.getInstance(this);

        // Initialize Validator library
        validator = new Validator(this);
        validator.setValidationListener(this);

        // Context widgets
        mUsername = (EditText) findViewById(R.id.serverUsernameText);

        mConfirm = (Button) findViewById(R.id.serverConfirmButton);

        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored in the field before validate(), because onValidationFailed and both
                // network callbacks dismiss mProgressDialog. Tapping outside cannot close it. A
                // second tap while it shows is ignored, so no dialog is left undismissed.
                if (mProgressDialog != null && mProgressDialog.isShowing()) return;
                mProgressDialog = new ProgressDialog(ServerForgotPasswordActivity.this);
                mProgressDialog.setTitle("Loading");
                mProgressDialog.setMessage("Attempting to send password to email.");
                mProgressDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog
                mProgressDialog.show();

                // Begin Server Request
                validator.validate();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a dialog still showing, so it does not outlive its window.
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    @Override
    public void onValidationSucceeded() {
        // Get email input
        String username = mUsername.getText().toString().toLowerCase();

        // Request password reset
        APIService.Factory.getInstance().forgotPassword(username, "reset")
                .enqueue(new Callback<APIResponse>() {
                    // Retrofit calls this for every HTTP status, not only for success. On Android
                    // its callbacks run on the main thread, so views can be touched directly.
                    @Override
                    public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                        // The screen is gone (e.g. rotated): its dialogs were dismissed in onDestroy.
                        if (isDestroyed()) return;
                        int statusCode = response.code();
                        // The body is null for unsuccessful codes, which is why it is only read in
                        // the 200 branch.
                        APIResponse customerReceived = response.body();
                        Log.d(TAG, "Resp Code: " + statusCode);

                        // Stop progress dialog
                        mProgressDialog.dismiss();
                        // Only exactly 200 counts as sent. For example, 201 or 404 both fall to
                        // the generic error.
                        if(statusCode == 200) {
                            // Successfully sent
                            DialogFactory.createSimpleOkListenerDialog(ServerForgotPasswordActivity.this, "Password Retrieval", customerReceived.getMessage(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Closing the confirmation returns the user to the
                                            // previous screen.
                                            finish();
                                        }
                                    }).show();
                        } else {
                            // Trouble sending
                            // Show error dialog
                            DialogFactory.createGenericErrorDialog(ServerForgotPasswordActivity.this, "Failed. Please try again").show();
                        }
                    }
                    // Called when no HTTP response arrived, such as on a network or conversion
                    // error.
                    @Override
                    public void onFailure(Call<APIResponse> call, Throwable t) {
                        // Logged before the destroyed check, so the failure is recorded even when
                        // no dialog can be shown.
                        Log.e(TAG, "Failed :" + t.getMessage());
                        if (isDestroyed()) return;
                        // Stop progress dialog
                        mProgressDialog.dismiss();
                        // Show error dialog
                        DialogFactory.createGenericErrorDialog(ServerForgotPasswordActivity.this, "Password resend failed.").show();
                    }
                });
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // mUsername is the only annotated field, and it is an EditText, so errors here appear
        // inline on it.
        mProgressDialog.dismiss();
        DialogFactory.createGenericErrorDialog(this, "Please enter the correct information.").show();
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
