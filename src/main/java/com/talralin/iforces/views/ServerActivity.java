/*
 * Runs the server account screen: it logs a user in or out against the REST backend and, while
 * logged in, offers sync download and upload. onCreate routes all six buttons to one click
 * listener and calls checkUiForLogin, which switches the widgets between two layouts from the
 * logged-in flag kept in SettingsManager. Login goes through the Saripaar validator: a tap shows a
 * progress dialog, validate() calls onValidationSucceeded or onValidationFailed, and success
 * starts an Rx login call that ends in handleResponse or handleError on the main thread. Logout
 * uses the same pattern without validation. Each result path dismisses mAuthProgressDialog, so the
 * dialog must exist before a request starts, and onDestroy unsubscribes every pending call.
 */
package com.talralin.iforces.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talralin.iforces.R;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.SyncManager;
import com.talralin.iforces.rest.NetworkUtil;
import com.talralin.iforces.rest.model.APIResponse;
import com.talralin.iforces.services.GCMRegistrationIntentService;
import com.talralin.iforces.utility.DialogFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;

import java.io.IOException;
import java.util.List;

import retrofit2.adapter.rxjava.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Acts as its own Saripaar validation listener, so validate() reports back to the two onValidation
 * methods below.
 */
public class ServerActivity extends BaseActivity implements Validator.ValidationListener {
    private static final String TAG = ServerActivity.class.getSimpleName();
    /**
     * Created only by showAuthDialog and dismissed by every login, logout and validation handler.
     * It stays null until the first login or logout tap, and the handlers assume by then it has
     * been created.
     */
    private ProgressDialog mAuthProgressDialog;
    private SyncManager mSyncManager;
    private SettingsManager mSettingsManager;
    private SharedPreferences mSharedPreferences;

    // Validator library
    private Validator validator;

    // Context widgets
    @NotEmpty
    @Email
    private AutoCompleteTextView mUsername;

    /**
     * Saripaar checks this field with its alphanumeric scheme and a minimum length of 6, so a
     * 5-character entry fails with the message below.
     */
    @NotEmpty
    @Password(scheme = Password.Scheme.ALPHA_NUMERIC, min = 6, message = "Password is invalid. Must be at least 6 alphanumeric character.")
    private EditText mPassword;

    // Perform password reset
    private Button mForgotPassword;

    // Register new username
    private Button mRegister;

    private Button mLogin;
    private Button mDownload;
    private Button mUpload;
    private Button mLogout;

    private TextView mPasswordTextView;

    /**
     * Holds the login and logout Rx subscriptions so that onDestroy can cancel them together.
     */
    private CompositeSubscription mSubscriptions;

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Server Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSyncManager = SyncManager.getInstance(getApplicationContext());

        // Initialize Validator library
        validator = new Validator(this);
        validator.setValidationListener(this);

        mSettingsManager = SettingsManager.getInstance(this);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Context widgets
        mUsername = (AutoCompleteTextView) findViewById(R.id.serverUsernameText);
        // Pre-fills the stored customer id. handleResponse stores the server's message field under
        // this key, so this shows what the server last returned.
        mUsername.setText(mSettingsManager.getServerCustomerId());
        mPassword = (EditText) findViewById(R.id.serverPasswordText);

        mLogin = (Button) findViewById(R.id.serverLoginButton);
        mLogin.setOnClickListener(onClickListener);
        mDownload = (Button) findViewById(R.id.serverDownloadButton);
        mDownload.setOnClickListener(onClickListener);
        mUpload = (Button) findViewById(R.id.serverUploadButton);
        mUpload.setOnClickListener(onClickListener);
        mLogout = (Button) findViewById(R.id.serverLogoutButton);
        mLogout.setOnClickListener(onClickListener);
        mRegister = (Button) findViewById(R.id.serverRegisterButton);
        mRegister.setOnClickListener(onClickListener);
        mForgotPassword = (Button) findViewById(R.id.serverForgotPasswordButton);
        mForgotPassword.setOnClickListener(onClickListener);

        mPasswordTextView = (TextView) findViewById(R.id.serverPasswordTextView);

        mSubscriptions = new CompositeSubscription();

        // Must run after every widget above has been looked up, because it changes each of them.
        checkUiForLogin();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending login or logout calls so their handlers never touch views of a destroyed
        // activity. Once unsubscribed, the composite cannot hold new subscriptions, which is fine
        // because the activity is ending.
        mSubscriptions.unsubscribe();
        if (mAuthProgressDialog != null) mAuthProgressDialog.dismiss();
    }

    /**
     * Sends the stored token, customer id and GCM registration id. subscribeOn(io) moves the
     * network work off the UI thread, and observeOn(mainThread) delivers the result where the
     * handlers can change views.
     */
    private void logout() {
        mSubscriptions.add(NetworkUtil.getRetrofit(mSettingsManager.getServerToken())
                .logout(mSettingsManager.getServerCustomerId(), mSettingsManager.getGCMRegistrationId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleLogoutResponse, this::handleLogoutError));
    }

    /**
     * Clears the local logged-in flag only when the server accepts the logout. The response
     * content is not used.
     */
    private void handleLogoutResponse(APIResponse response) {
        mAuthProgressDialog.dismiss();
        mSettingsManager.setServerIsLoggedIn(false);
        checkUiForLogin();
    }

    /**
     * The logged-in state is kept. For an HTTP error the server's JSON error body is read only for
     * logging. An IOException while reading it, or a body that is empty or not JSON, is printed
     * and ignored.
     */
    private void handleLogoutError(Throwable error) {
        mAuthProgressDialog.dismiss();
        DialogFactory.createGenericErrorDialog(this, "Unable to logout.").show();

        Log.d(TAG, "error : " + error);

        if (error instanceof HttpException) {
            final Gson gson = new GsonBuilder().create();

            try {
                String errorBody = ((HttpException) error).response().errorBody().string();
                APIResponse response = gson.fromJson(errorBody, APIResponse.class);
                if (response != null) Log.d(TAG, "failed logout " + response.getMessage());
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "network error");
        }
    }


    /**
     * The two branches mirror each other. Logged in, the credential fields are disabled and login,
     * register and forgot-password are hidden, while logout, download and upload show. Logged out,
     * it is the reverse. A widget added to one branch must be set in the other too, or it keeps
     * whatever state it had before.
     */
    private void checkUiForLogin() {
        if (mSettingsManager.getServerIsLoggedIn()) {
            mUsername.setEnabled(false);
            mPassword.setEnabled(false);
            mPassword.setVisibility(View.GONE);
            mLogin.setVisibility(View.GONE);
            mLogout.setVisibility(View.VISIBLE);
            mRegister.setVisibility(View.GONE);
            mForgotPassword.setVisibility(View.GONE);
            mPasswordTextView.setVisibility(View.GONE);
            mDownload.setVisibility(View.VISIBLE);
            mUpload.setVisibility(View.VISIBLE);
        } else {
            mUsername.setEnabled(true);
            mPassword.setEnabled(true);
            mPassword.setVisibility(View.VISIBLE);
            mLogout.setVisibility(View.GONE);
            mLogin.setVisibility(View.VISIBLE);
            mRegister.setVisibility(View.VISIBLE);
            mForgotPassword.setVisibility(View.VISIBLE);
            mPasswordTextView.setVisibility(View.VISIBLE);
            mDownload.setVisibility(View.GONE);
            mUpload.setVisibility(View.GONE);
        }
    }


    /**
     * For the up arrow, the activity finishes with no transition animation and sets the app status
     * flag. Other items go straight to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onOptionsItemSelected(item);
                finish();
                overridePendingTransition(0, 0);
                mSettingsManager.setAppStatus(true);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onValidationSucceeded() {
        // Both values are trimmed but not lowercased, unlike the register and forgot-password
        // screens, which lowercase the email.
        String customerId = mUsername.getText().toString().trim();
        String customerPassword = mPassword.getText().toString().trim();

        // The credentials are passed to getRetrofit, not to login(), which takes no arguments.
        this.mSubscriptions.add(NetworkUtil.getRetrofit(customerId, customerPassword)
                .login()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleResponse, this::handleError));
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Closes the dialog that the click handler opened just before validate().
        mAuthProgressDialog.dismiss();
        DialogFactory.createGenericErrorDialog(this, "Please enter the correct information.").show();
        // Each failing field gets an inline error if it is an EditText, and a toast otherwise.
        // Both annotated fields here are EditTexts (AutoCompleteTextView extends EditText), so the
        // toast branch is not reached on this screen.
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

    private void handleResponse(APIResponse response) {
        mAuthProgressDialog.dismiss();
        // Clears the password, since the field is hidden and disabled once checkUiForLogin
        // switches to the logged-in layout.
        mPassword.setText(null);
        Log.d(TAG, "Save Id: " + response.getMessage());
        mSettingsManager.setServerToken(response.getToken());
        // The server's message field is saved as the customer id and later used for logout and for
        // pre-filling the username.
        mSettingsManager.setServerCustomerId(response.getMessage());
        // Set logged in status of server tab
        mSettingsManager.setServerIsLoggedIn(true);
        // Runs after the flag is set, so it reads the new logged-in state.
        checkUiForLogin();
        // Initialize Google Cloud Messaging
        Intent intent = new Intent(this, GCMRegistrationIntentService.class);
        // Starts the GCM registration service after each successful login. logout later sends
        // whatever getGCMRegistrationId returns.
        startService(intent);
    }

    /**
     * On failure the user is marked logged out. For an HTTP error with a JSON body a second dialog
     * with the server's message is shown over the generic one. Other errors only log.
     */
    private void handleError(Throwable error) {

        mAuthProgressDialog.dismiss();
        DialogFactory.createGenericErrorDialog(this, "Cant connect to server.").show();
        mSettingsManager.setServerIsLoggedIn(false);

        Log.d(TAG, "error : " + error);

        if (error instanceof HttpException) {
            final Gson gson = new GsonBuilder().create();

            try {
                String errorBody = ((HttpException) error).response().errorBody().string();
                APIResponse response = gson.fromJson(errorBody, APIResponse.class);
                if (response != null) DialogFactory.createGenericErrorDialog(this, response.getMessage()).show();
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "network error");
        }
    }

    /**
     * Shared by all six buttons and dispatched on the view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A second tap while the progress dialog shows is ignored.
            if (mAuthProgressDialog != null && mAuthProgressDialog.isShowing()) return;
            switch (v.getId()) {
                case R.id.serverLoginButton:
                    // The dialog is created before validate() because onValidationFailed, which
                    // may run immediately, dismisses it.
                    showAuthDialog("Trying to login");
                    validator.validate();
                    break;
                case R.id.serverDownloadButton:
                    // Download and upload show no progress dialog. The sync manager is fetched
                    // again with the application context on each tap.
                    mSyncManager = SyncManager.getInstance(getApplicationContext());
                    mSyncManager.initSyncDownload();
                    break;
                case R.id.serverUploadButton:
                    mSyncManager = SyncManager.getInstance(getApplicationContext());
                    mSyncManager.initSyncUpload();
                    break;
                case R.id.serverLogoutButton:
                    showAuthDialog("Trying to logout");
                    logout();
                    break;
                case R.id.serverRegisterButton:
                    // Sets the app status flag before opening the next screen, as the up-arrow
                    // path also does.
                    mSettingsManager.setAppStatus(true);
                    Intent registerActivityIntent = new Intent(ServerActivity.this, ServerRegisterActivity.class);
                    startActivity(registerActivityIntent);
                    break;
                case R.id.serverForgotPasswordButton:
                    mSettingsManager.setAppStatus(true);
                    Intent passwordActivityIntent = new Intent(ServerActivity.this, ServerForgotPasswordActivity.class);
                    startActivity(passwordActivityIntent);
                    break;
            }

        }
    };

    /**
     * Replaces mAuthProgressDialog on each call. It cannot be cancelled by the user, so only a
     * result or validation handler, or onDestroy, closes it.
     */
    private void showAuthDialog(String message) {
        mAuthProgressDialog = new ProgressDialog(this);
        mAuthProgressDialog.setTitle("Loading");
        mAuthProgressDialog.setMessage(message);
        mAuthProgressDialog.setCancelable(false);
        mAuthProgressDialog.show();
    }

}
