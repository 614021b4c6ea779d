/*
 * Shows and edits the SIM number and SMS password of one vehicle received under "vehicle_data".
 * Save returns a fresh Vehicle holding just those two values to the calling activity, as a
 * RESULT_OK result under "sms_data_return". Change Password checks that both fields are filled,
 * then opens SmsChangePasswordActivity with the vehicle id and the vehicle as it was received.
 * Both buttons share one listener, which reads the two fields before branching.
 */
package com.talralin.iforces.views.communicationSetUp.sms;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talralin.iforces.R;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.views.BaseActivity;

import org.parceler.Parcels;

public class SmsSetUpActivity extends BaseActivity {
    private static final String TAG = SmsSetUpActivity.class.getSimpleName();

    private EditText mSimcardNumberText;
    private EditText mSimcardPasswordText;

    private Button mSaveButton;
    private Button mChangePassword;

    private SettingsManager mSettingsManager;

    private String mSimcardNumber;
    private String mSimcardPassword;

    private String mVehicleId;
    private Vehicle mVehicle;

    @Override
    protected void onStart() {
        super.onStart();

        mSettingsManager = SettingsManager.getInstance(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_set_up);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        /**
         *  Set up component
         **/
        mSaveButton = (Button) findViewById(R.id.saveButton);
        mChangePassword = (Button) findViewById(R.id.changePasswordButton);

        mSimcardNumberText = (EditText) findViewById(R.id.simcardNumberText);
        mSimcardPasswordText = (EditText) findViewById(R.id.simcardPasswordText);

        mSaveButton.setOnClickListener(onClickListener);
        mChangePassword.setOnClickListener(onClickListener);

        /**
         * Set up vehicle Id
         */
        mVehicleId = getIntent().getStringExtra("vehicle_id");
        /**
         * Set up Vehicle data
         */
        mVehicle = Parcels.unwrap(getIntent().getParcelableExtra("vehicle_data"));
        // Both fields start with the values stored on the received vehicle.
        mSimcardNumberText.setText(mVehicle.getSimcard());
        mSimcardPasswordText.setText(mVehicle.getSmsPassword());
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Read on every click so each branch works with what is currently typed.
            mSimcardNumber = mSimcardNumberText.getText().toString();
            mSimcardPassword = mSimcardPasswordText.getText().toString();
            switch (v.getId()) {

                case R.id.saveButton:
                    mSettingsManager.setAppStatus(true);

                    // Only the SIM number and password are set on this object, so the caller gets
                    // these two values and none of the other fields of mVehicle. Save does no
                    // empty check, so empty strings are returned as they are.
                    Vehicle vehicle = new Vehicle();
                    vehicle.setSimcard(mSimcardNumber);
                    vehicle.setSmsPassword(mSimcardPassword);

                    //Prepare the intent which is triggered if the save button is pressed.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("sms_data_return", Parcels.wrap(vehicle));
                    setResult(RESULT_OK, returnIntent);
                    /** End set result data **/

                    finish();
                    // finish() does not end this method, so the log line still runs.
                    Log.d(TAG, "Save");
                    break;

                case R.id.changePasswordButton:
                    Log.d(TAG, "Change Password");

                    mSettingsManager.setAppStatus(true);
                    // Unlike the blank check on the change screen, this uses isEmpty without
                    // trimming, so a single space passes.
                    if (mSimcardNumber.isEmpty() || mSimcardPassword.isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SmsSetUpActivity.this);

                        builder.setMessage(R.string.set_sms_error_msg)
                                .setTitle(R.string.set_sms_title)
                                .setPositiveButton(android.R.string.ok, null);

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {

                        Intent intent = new Intent(SmsSetUpActivity.this, SmsChangePasswordActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        intent.putExtra("vehicle_id", mVehicleId);
                        // The vehicle sent is mVehicle from the intent, so text typed here is not
                        // in it, and the next screen shows the stored password as the old one. The
                        // key matches the one SmsChangePasswordActivity unwraps.
                        intent.putExtra("sms_data_set_up", Parcels.wrap(mVehicle));
                        startActivity(intent);
                    }
                    break;
            }
        }
    };
}
