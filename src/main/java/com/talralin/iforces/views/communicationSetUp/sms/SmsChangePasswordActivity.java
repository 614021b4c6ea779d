/*
 * Lets the user replace the SMS password stored for one vehicle and sends the change to the
 * vehicle's SIM. onCreate unwraps the vehicle passed under "sms_data_set_up" and pre-fills the old
 * password. The save handler updates that vehicle in memory, stores it through VehicleDBHelper
 * under the intent's "vehicle_id", reopens MainActivity, then hands an SMS to the messaging app
 * through sendSMS. The settings manager is fetched in onStart, which runs before any click can
 * reach the handlers that use it.
 */
package com.talralin.iforces.views.communicationSetUp.sms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talralin.iforces.R;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.VehicleDBHelper;
import com.talralin.iforces.views.BaseActivity;
import com.talralin.iforces.views.MainActivity;

import org.parceler.Parcels;

public class SmsChangePasswordActivity extends BaseActivity {
    private static final String TAG = SmsChangePasswordActivity.class.getSimpleName();

    private EditText mOldPasswordText;
    private EditText mNewPasswordText;

    private Button mSaveButton;
    private Button mCancelButton;

    private VehicleDBHelper mVehicleDBHelper;
    private SettingsManager mSettingsManager;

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
        setContentView(R.layout.activity_sms_change_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        /**
         *  Set up components
         **/
        mSaveButton = (Button) findViewById(R.id.saveButton);
        mCancelButton = (Button) findViewById(R.id.cancelButton);

        mOldPasswordText = (EditText) findViewById(R.id.oldPasswordText);
        mNewPasswordText = (EditText) findViewById(R.id.newPasswordText);

        mSaveButton.setOnClickListener(onClickListener);
        mCancelButton.setOnClickListener(onClickListener);

        mVehicleId = getIntent().getStringExtra("vehicle_id");
        /**
         * Set up Vehicle data
         */
        mVehicle = Parcels.unwrap(getIntent().getParcelableExtra("sms_data_set_up"));
        // The old password shown comes from the vehicle object, not from anything typed on the
        // previous screen.
        mOldPasswordText.setText(mVehicle.getSmsPassword());

        /**
         * Set up databases
         */
        mVehicleDBHelper = VehicleDBHelper.getInstance(this);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.saveButton:

                    // Blank input such as "   " is rejected, but the text saved below is not
                    // trimmed, so " 99 " is stored and sent with its spaces.
                    if (mNewPasswordText.getText().toString().trim().isEmpty()) {
                        mNewPasswordText.setError("Please enter the new password.");
                        // Leaving the switch here keeps the screen open with the error shown and
                        // nothing saved.
                        break;
                    }
                    mSettingsManager.setAppStatus(true);

                    // Must be read before the setter below overwrites it, because the SMS is
                    // prefixed with the password the SIM still expects.
                    String oldPASSWORD = mVehicle.getSmsPassword();
                    mVehicle.setSmsPassword(mNewPasswordText.getText().toString());

                    mVehicleDBHelper.getWritableDatabase();
                    // The new password is saved under the id received in the intent.
                    mVehicleDBHelper.addOrUpdateVehicle(mVehicle, mVehicleId);

                    Intent intent = new Intent(SmsChangePasswordActivity.this, MainActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    // Send command to SIM; opened after the main screen, so the clear-top does not
                    // close the messaging screen before the user sends it.
                    sendSMS(mVehicle.getSimcard(), oldPASSWORD, "PASSWORD=" + mVehicle.getSmsPassword());
                    finish();
                    break;

                case R.id.cancelButton:

                    // Cancel sets the same app status as save but leaves the vehicle and the
                    // database untouched.
                    mSettingsManager.setAppStatus(true);

                    finish();
                    break;
            }
        }
    };

    /**
     * Builds an smsto: URI for the SIM number and a body made of the old password, a space, then
     * the command. For old "1234" and new "5678" the body is "1234 PASSWORD=5678". If no app can
     * handle the intent, nothing is sent and the user is not told.
     */
    public void sendSMS(String simcard, String oldPASSWORD, String COMMAND) {

        Uri uri = Uri.parse("smsto:" + simcard);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
        sendIntent.putExtra("sms_body", oldPASSWORD + " " + COMMAND);
        // Only use SMS Activity if there is an SMS app available.
        if (sendIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(sendIntent);
        }
    }
}
