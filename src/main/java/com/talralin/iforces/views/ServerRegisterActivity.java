/*
 * Registers a new server account. Saripaar checks three fields: a non-empty email, an alphanumeric
 * password of at least 6 characters, and a confirmation that must match it. The confirm tap opens
 * a progress dialog, then calls validate(). On success, registerCustomer is sent with the
 * lowercased email, the password as typed and the fixed argument "register". The Retrofit
 * callbacks dismiss the dialog, then show an OK dialog that finishes the screen on status 200, or
 * a generic error. Unlike the other two server screens, this class extends AppCompatActivity
 * directly.
 */
package com.talralin.iforces.views;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own validation listener, so validate() reports to the onValidation methods below.
 */
public class ServerRegisterActivity extends AppCompatActivity implements Validator.ValidationListener {

    // Request Debugging
    private static final String TAG = ServerRegisterActivity.class.getSimpleName();
    /**
     * Created by showAuthDialog before each validation and dismissed by every result path without
     * a null check.
     */
    private ProgressDialog mAuthProgressDialog;
    private SettingsManager mSettingsManager;

    // Validator library
    private Validator validator;

    // Context widgets
    @NotEmpty
    @Email
    private EditText mUsername;

    @NotEmpty
    @Password(scheme = Password.Scheme.ALPHA_NUMERIC, min = 6,
                message = "Password is invalid. Must be at least 6 alphanumeric character.")
    private EditText mPassword;

    @NotEmpty
    @ConfirmPassword
    private EditText mConfirmPassword;

    // Register new username
    private Button mConfirm;

    private Button mCancel;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_register);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("New Registration");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSettingsManager = SettingsManager.getInstance(this);

        // Initialize Validator library
        validator = new Validator(this);
        validator.setValidationListener(this);

        // Context widgets
        mUsername = (EditText) findViewById(R.id.serverUsernameText);
        mPassword = (EditText) findViewById(R.id.serverPasswordText);
        mConfirmPassword = (EditText) findViewById(R.id.serverConfirmPasswordText);

        mConfirm = (Button) findViewById(R.id.serverConfirmButton);
        // Only the confirm button is wired to the shared listener.
        mConfirm.setOnClickListener(onClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAuthProgressDialog != null) mAuthProgressDialog.dismiss();
    }

    @Override
    public void onValidationSucceeded() {
        // Get email input
        String username = mUsername.getText().toString().toLowerCase();
        // The password is sent exactly as typed, not trimmed or lowercased, while the email is
        // lowercased, so mixed-case input registers in lower case.
        String password = mPassword.getText().toString();

        // Handle new user registration
        APIService.Factory.getInstance().registerCustomer(username, password, "register")
                .enqueue(new Callback<APIResponse>() {
                    @Override
                    public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                        // The screen is gone (e.g. rotated): its dialog was dismissed in onDestroy.
                        if (isDestroyed()) return;
                        // Any HTTP status reaches this callback, so the code has to be checked
                        // here rather than relying on onFailure.
                        int statusCode = response.code();
                        APIResponse customerReceived = response.body();
                        // Unsuccessful responses carry no body
                        String responseMessage = customerReceived != null ? customerReceived.getMessage() : null;

                        // The status code and message are joined with no separator, so code 200
                        // with message "ok" logs as "200ok".
                        Log.d(TAG, "Resp Code: " + statusCode + responseMessage);

                        // Stop progress dialog
                        mAuthProgressDialog.dismiss();
                        // Only exactly 200 counts as registered. Every other code shows the
                        // generic error, and the server's message is not shown.
                        if(statusCode == 200) {
                            // Successfully registered
                            DialogFactory.createSimpleOkListenerDialog(ServerRegisterActivity.this, "Registration Info", responseMessage,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Closing the confirmation returns the user to the
                                            // screen that opened registration.
                                            finish();
                                        }
                                    }).show();
                        } else {
                            // Trouble registering
                            // Show error dialog
                            DialogFactory.createGenericErrorDialog(ServerRegisterActivity.this, "Failed. Please try again").show();
                        }
                    }

                    // Called when no HTTP response arrived, such as on a network or conversion
                    // error.
                    @Override
                    public void onFailure(Call<APIResponse> call, Throwable t) {
                        // Logged before the destroyed check, so the failure is recorded even when
                        // the screen is gone.
                        Log.e(TAG, "Failed :" + t.getMessage());
                        if (isDestroyed()) return;
                        // Stop progress dialog
                        mAuthProgressDialog.dismiss();
                        // Show error dialog
                        DialogFactory.createGenericErrorDialog(ServerRegisterActivity.this, "Failed. Unable to register.").show();
                    }
                });
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Closes the dialog opened by the click handler. All three annotated fields are EditTexts,
        // so each error is shown inline.
        mAuthProgressDialog.dismiss();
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

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The single case keeps room for more buttons on this listener. Any other id does
            // nothing.
            switch (v.getId()) {
                case R.id.serverConfirmButton:
                    // The dialog must exist before validate(), since every result path, including
                    // a synchronous validation failure, dismisses it. A second tap while it shows
                    // is ignored.
                    if (mAuthProgressDialog != null && mAuthProgressDialog.isShowing()) break;
                    showAuthDialog();
                    // Begin Server Request
                    validator.validate();
                    break;
            }
        }
    };


    /**
     * Replaces the dialog field on each call. Because setCancelable(false) blocks dismissal by
     * back or an outside tap, only a callback, onValidationFailed or onDestroy closes it.
     */
    private void showAuthDialog() {
        mAuthProgressDialog = new ProgressDialog(this);
        mAuthProgressDialog.setTitle("Loading");
        mAuthProgressDialog.setMessage("Registering with server...");
        mAuthProgressDialog.setCancelable(false);
        mAuthProgressDialog.show();
    }
}
