/*
 * Lets the user register a locally stored vehicle with the server using a 14-digit registration
 * code. The vehicle and its local id come from the launching intent. The "get code" button opens
 * an SMS app addressed to the vehicle's SIM, and a code arriving as an SMSRegisterEvent on the
 * EventBus fills the input field. Confirming runs Saripaar validation, passes the code through
 * RegCodeDecrypt to get the server vehicle id, and sends it with the vehicle's settings to
 * addVehicle. After a 200 response and the user's OK, that id is written to the local database and
 * the vehicle list is shown again.
 */
package com.talralin.iforces.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talralin.iforces.R;
import com.talralin.iforces.data.SMSRegisterEvent;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.VehicleDBHelper;
import com.talralin.iforces.rest.NetworkUtil;
import com.talralin.iforces.rest.model.APIResponse;
import com.talralin.iforces.utility.DialogFactory;
import com.talralin.iforces.utility.RegCodeDecrypt;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Pattern;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Response;

public class VehicleRegisterActivity extends BaseActivity implements Validator.ValidationListener, View.OnClickListener{

    /**
     * Supplies the SIM number for the SMS and every field sent to the server; onClick and
     * onValidationSucceeded dereference it without a null check, so the launching intent must
     * carry "vehicle_data".
     */
    private Vehicle mVehicle;
    /**
     * Local key used by updateSingleColumn; mServerVehicleId is set in onValidationSucceeded and
     * read later in the dialog's OK listener.
     */
    private String mVehicleId;
    private String mServerVehicleId;
    private VehicleDBHelper mVehicleDBHelper;
    private SettingsManager mSettingsManager;

    /**
     * Read by validator.validate(): the field must be non-empty, exactly 14 characters and digits
     * only, e.g. "12345678901234" passes while a 13-digit entry fails Length.
     */
    @NotEmpty @Length(min = 14, max = 14) @Pattern(regex = "[0-9]+", message = "Digits only")
    private EditText mRegistrationCode;

    private Button mConfirm, mGetCode;
    private Validator validator;

    private final static String TAG = VehicleRegisterActivity.class.getSimpleName();

    private boolean mSMSBound = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_register);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Register Vehicle");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSettingsManager = SettingsManager.getInstance(this);
        mVehicleDBHelper = VehicleDBHelper.getInstance(this);

        mVehicleId = getIntent().getStringExtra("vehicle_id");
        mVehicle = Parcels.unwrap(getIntent().getParcelableExtra("vehicle_data"));
        // Validation runs on the annotated fields when validate() is called from onClick, so the
        // field only needs to be bound before the first click.
        validator = new Validator(this);
        validator.setValidationListener(this);
        mRegistrationCode = (EditText) findViewById(R.id.vehicleRegistrationText);
        //Ok button
        mConfirm = (Button) findViewById(R.id.vehicleRegisterButton);
        mConfirm.setOnClickListener(this);

        //Get Register code
        mGetCode = (Button) findViewById(R.id.askRegistrationCode);
        mGetCode.setOnClickListener(this);


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means registration codes are
        // delivered only while the screen is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onSMSRegisterEvent(SMSRegisterEvent event){
        // Overwrites anything the user typed; it does not trigger validation, so the user still
        // has to press confirm.
        mRegistrationCode.setText(event.getRegCode());

    }

    @Override
    public void onValidationSucceeded() {
        //Send request to server to add device
        String regcode = mRegistrationCode.getText().toString();
        // The decrypted value becomes the server vehicle id, but it is stored locally only after a
        // successful response.
        mServerVehicleId = new RegCodeDecrypt(regcode).decrypt();
        Log.d(TAG, "VehicleId : " + mVehicleId);
        NetworkUtil.getRetrofit(mSettingsManager.getServerToken())
                .addVehicle(mSettingsManager.getServerCustomerId(), mServerVehicleId, mVehicle.getNumberPlate(),
                    mVehicle.getSimcard(), mVehicle.getSmsPassword(), mVehicle.getBleDeviceName(),
                    mVehicle.getBleMacAddress(), mVehicle.getBlePassword(), mVehicle.getBleRSSI(),
                        mVehicle.isBleProximity(), mVehicle.getBleMargin()).enqueue(new retrofit2.Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                int statusCode = response.code();
                APIResponse apiResponse = response.body();
                Log.d(TAG, "Resp Code: "+statusCode);

                // Only exactly 200 counts as success; any other status, including other 2xx codes,
                // shows the generic error dialog.
                if(statusCode == 200){
                    DialogFactory.createSimpleOkListenerDialog(VehicleRegisterActivity.this, "Registration Info", apiResponse.getMessage(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //register server's vehicle id
                                    mVehicleDBHelper.updateSingleColumn(mVehicleId, "serverVehicleId", mServerVehicleId);
                                    //Return to VehicleList activity
                                    Intent intent = new Intent(VehicleRegisterActivity.this, VehicleListActivity.class)
                                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                    ).show();
                }else{
                    //Show error
                    DialogFactory.createGenericErrorDialog(VehicleRegisterActivity.this, "Failed. Please try again").show();
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                // Reached for transport or conversion errors; HTTP error statuses arrive in
                // onResponse instead.
                Log.d(TAG, "Failure:"+ t.getMessage());
                DialogFactory.createGenericErrorDialog(VehicleRegisterActivity.this, "Failed. Unable to register.").show();
            }
        });

    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {


        // Shows one summary dialog, then marks each failing view individually.
        DialogFactory.createGenericErrorDialog(this, "Please enter the correct information.").show();
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            // Display error messages ;)
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.askRegistrationCode:
                // The SMS body is the password, a space, then the command, e.g. password "1234"
                // gives "1234 GET REGISTRATION CODE".
                sendSMS(mVehicle.getSimcard(), mVehicle.getSmsPassword(), "GET REGISTRATION CODE");
                break;
            case R.id.vehicleRegisterButton:
                validator.validate();
                break;
            default:
                break;
        }
    }


    public void sendSMS(String simcardNumber, String password, String command){
        Uri uri = Uri.parse("smsto:" + simcardNumber);

        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        smsIntent.putExtra("sms_body", password + " " + command);
        // If no installed app handles the smsto URI, the tap does nothing and shows no message.
        if(smsIntent.resolveActivity(getPackageManager()) != null){
            startActivity(smsIntent);
        }
    }


}
