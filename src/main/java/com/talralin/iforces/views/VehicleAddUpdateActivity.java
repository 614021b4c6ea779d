/*
 * Edits one vehicle record. Add mode starts from an empty Vehicle when there is no "vehicle_id"
 * extra; edit mode loads the stored record and fills the form. Every button click first copies the
 * name and plate fields into the shared mVehicle draft. The SMS, Bluetooth, proximity and image
 * screens then update that draft through onActivityResult. The stored record changes only on
 * confirm, on opening proximity setup, on delete, or after a successful server unregister; confirm
 * and delete send the user back to the vehicle list.
 */
package com.talralin.iforces.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.talralin.iforces.R;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.VehicleDBHelper;
import com.talralin.iforces.rest.NetworkUtil;
import com.talralin.iforces.rest.model.APIResponse;
import com.talralin.iforces.utility.DialogFactory;
import com.talralin.iforces.views.communicationSetUp.bluetooth.BluetoothSetProximity;
import com.talralin.iforces.views.communicationSetUp.bluetooth.BluetoothSetUpActivity;
import com.talralin.iforces.views.communicationSetUp.sms.SmsSetUpActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VehicleAddUpdateActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = VehicleAddUpdateActivity.class.getSimpleName();
    /**
     * Null in add mode, the stored record's id string in edit mode; it decides which buttons are
     * shown and is handed to the database helper and the setup screens.
     */
    private String mVehicleId;
    private EditText mVehicleName;
    private EditText mNumberPlate;
    private Button mSetBluetooth;
    private Button mSetSms;
    private ImageView mVehicleImage;
    private Button mSetProximity;
    private Button mRegisterServer;
    private Button mUnregisterServer;

    private CheckBox mSmsCheckbox;
    private CheckBox mBluetoothCheckbox;

    private Button mDeleteVehicle;
    private Button mCancelButton;
    private Button mConfirm;

    private SettingsManager mSettingsManager;


    /**
     * Distinct request codes that onActivityResult uses to tell which screen returned;
     * REQUEST_CAMERA is 0 and SELECT_FILE is 1.
     */
    private int REQUEST_CAMERA = 0, SELECT_FILE = 1, REQUEST_SET_SMS = 2, REQUEST_SET_BLUETOOTH = 3;
    private final static int REQUEST_SET_PROXIMTIY = 4;

    VehicleDBHelper mVehicleDBHelper;
    /**
     * The draft being edited; it stays this empty instance in add mode and is replaced by the
     * loaded record in edit mode, and every result handler writes into it.
     */
    Vehicle mVehicle = new Vehicle();

    @Override
    public void onBackPressed() {
        /*
         * perform confirm alert if user clicked on BACK button
         */
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AODBlackAlertDialogStyle);
        // The screen closes only on "yes", so a back press never drops the unsaved draft without
        // asking.
        builder.setTitle("Discard all changes ?");

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                VehicleAddUpdateActivity.this.finish();
            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_vehicle);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Add New Server Vehicle");

        mSettingsManager = SettingsManager.getInstance(this);

        // refer to components
        mVehicleName = (EditText) findViewById(R.id.vehicleNameText);
        mNumberPlate = (EditText) findViewById(R.id.numberPlateText);
        mSetBluetooth = (Button) findViewById(R.id.setBluetoothButton);
        mSetSms = (Button) findViewById(R.id.setSmsButton);
        mDeleteVehicle = (Button) findViewById(R.id.deleteVehicleButton);
        mCancelButton = (Button) findViewById(R.id.cancelButton);
        mConfirm = (Button) findViewById(R.id.confirmAddVehicleButton);
        mVehicleImage = (ImageView) findViewById(R.id.vehicleImageView);

        mSmsCheckbox = (CheckBox) findViewById(R.id.smsCheckbox);
        mBluetoothCheckbox = (CheckBox) findViewById(R.id.bluetoothCheckbox);
        mSetProximity = (Button) findViewById(R.id.setProximityButton);
        mRegisterServer = (Button) findViewById(R.id.registerServerButton);
        mUnregisterServer = (Button) findViewById(R.id.unRegisterServerButton);

        mSetBluetooth.setOnClickListener(this);
        mSetSms.setOnClickListener(this);
        mDeleteVehicle.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mConfirm.setOnClickListener(this);
        mVehicleImage.setOnClickListener(this);
        mSetProximity.setOnClickListener(this);
        mRegisterServer.setOnClickListener(this);
        mUnregisterServer.setOnClickListener(this);

        mVehicleDBHelper = VehicleDBHelper.getInstance(this);

        Intent intent = getIntent();
        // The list screen sets this extra on a row click but not from its add button, so null here
        // selects add mode.
        mVehicleId = intent.getStringExtra("vehicle_id");

        // hide server register/unregister buttons by default
        mRegisterServer.setVisibility(View.GONE);
        mUnregisterServer.setVisibility(View.GONE);

        // Edit mode: the title comes from the caller and the form is filled from the database
        // record.
        if (mVehicleId != null) {
            String title = intent.getStringExtra("title");
            setTitle(title);

            mVehicle = mVehicleDBHelper.getVehicleDetails(mVehicleId);

            if (mVehicle.isSimcardAvailable()) {
                mSmsCheckbox.setChecked(true);
            } else {
                mSmsCheckbox.setChecked(false);
            }

            // Bluetooth counts as configured when a MAC address is stored; without one, proximity
            // setup is hidden.
            if (mVehicle.getBleMacAddress() == null) {
                mBluetoothCheckbox.setChecked(false);
                mSetProximity.setVisibility(View.GONE);
            } else {
                mBluetoothCheckbox.setChecked(true);
            }

            // hide/show REGISTER/UNREGISTER button
            if (mSettingsManager.getServerIsLoggedIn() && mVehicle.isSimcardAvailable()) {
                if (mVehicle.getServerVehicleId() != null) {
                    mUnregisterServer.setVisibility(View.VISIBLE);
                } else {
                    mRegisterServer.setVisibility(View.VISIBLE);
                }
            }

            // Populate user's selected image
            Picasso.with(getApplicationContext())
                    .load(mVehicle.vehicleImage)
                    .placeholder(R.drawable.noimage)
                    .error(R.drawable.noimage)
                    .resize(300, 200)
                    .centerCrop()
                    .into(mVehicleImage);
            mNumberPlate.setText(mVehicle.numberPlate);
            mVehicleName.setText(mVehicle.vehicleName);
        } else {
            // There is no record to delete yet. Proximity stays hidden for the whole add session,
            // because the Bluetooth result only reveals it when mVehicleId is set.
            mDeleteVehicle.setVisibility(View.GONE);
            mSetProximity.setVisibility(View.GONE);
        }

        // move cursor to last position on edit text
        mVehicleName.setSelection(mVehicleName.getText().length());
    }

    @Override
    public void onClick(View v) {
        // Copied before the switch, so saves and the drafts parcelled to the setup screens always
        // carry the text currently typed.
        mVehicle.vehicleName = mVehicleName.getText().toString();
        mVehicle.numberPlate = mNumberPlate.getText().toString();
        switch (v.getId()) {
            case R.id.confirmAddVehicleButton: {
                mSettingsManager.setAppStatus(true);
                // isEmpty checks only the length, so a name or plate made only of spaces passes
                // this check.
                if (!mVehicle.vehicleName.isEmpty() && !mVehicle.numberPlate.isEmpty()) {
                    Log.e(TAG, "ServerVehicleResponse General Data: IMAGE=" + mVehicle.vehicleImage + " NAME=" + mVehicle.vehicleName + " ID=" + mVehicleId);

                    Log.e(TAG, "ServerVehicleResponse SMS Data: SIM=" + mVehicle.simcard);

                    Log.e(TAG, "ServerVehicleResponse BLE Data: NAME=" + mVehicle.bleDeviceName + " MAC=" + mVehicle.bleMacAddress + " RSSI=" + mVehicle.bleRSSI + " PROXIMITY=" + mVehicle.bleProximity + "POCKET=" + mVehicle.bleMargin);

                    // Receives mVehicleId, which is null in add mode, together with the whole
                    // draft including any setup results gathered so far.
                    mVehicleDBHelper.addOrUpdateVehicle(mVehicle, mVehicleId);

                    // CLEAR_TOP removes every activity above an existing list screen, and finish()
                    // makes sure this screen is gone even when no list screen sits below it. The
                    // list reads its rows again when it is created or shown again.
                    Intent intent = new Intent(this, VehicleListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    /*
                        If either vehicle's name or vehicle's number plate is empty
                     */
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AODBlackAlertDialogStyle);
                    builder.setMessage("Please enter vehicle name and number plate.")
                            .setTitle(R.string.set_sms_title)
                            .setPositiveButton(android.R.string.ok, null);

                    builder.show();
                }

            }
            break;
            case R.id.setSmsButton: {
                mSettingsManager.setAppStatus(true);
                Intent intent = new Intent(this, SmsSetUpActivity.class);
                // The SMS screen gets the id and the whole draft wrapped by Parceler; its answer
                // comes back under "sms_data_return".
                intent.putExtra("vehicle_id", mVehicleId);    // save vehicle id as intent
                intent.putExtra("vehicle_data", Parcels.wrap(mVehicle));
                startActivityForResult(intent, REQUEST_SET_SMS);
            }
            break;

            case R.id.setBluetoothButton: {
                mSettingsManager.setAppStatus(true);
                // The Bluetooth screen gets no extras; its result overwrites all six BLE fields of
                // the draft.
                Intent intent = new Intent(this, BluetoothSetUpActivity.class);
                startActivityForResult(intent, REQUEST_SET_BLUETOOTH);
            }
            break;

            case R.id.setProximityButton: {
                mSettingsManager.setAppStatus(true);
                // save current data
                mVehicleDBHelper.addOrUpdateVehicle(mVehicle, mVehicleId);

                // This button can only be clicked in edit mode (it is hidden in add mode and never
                // shown there), so the record saved just above already exists for the proximity
                // screen to work on.
                Intent intent = new Intent(this, BluetoothSetProximity.class);
                intent.putExtra("vehicle_id", mVehicleId);
                intent.putExtra("vehicle_data", Parcels.wrap(mVehicle));
                startActivityForResult(intent, REQUEST_SET_PROXIMTIY);
            }
            break;

            case R.id.registerServerButton: {
                mSettingsManager.setAppStatus(true);
                // Started without a result code, so the register/unregister buttons here are not
                // refreshed when that screen returns.
                Intent intent = new Intent(this, VehicleRegisterActivity.class);
                intent.putExtra("vehicle_id", mVehicleId);    // save vehicle id as intent
                intent.putExtra("vehicle_data", Parcels.wrap(mVehicle));
                startActivity(intent);
            }
            break;

            case R.id.unRegisterServerButton: {
                mSettingsManager.setAppStatus(true);
                unRegisterVehicle();
            }
            break;

            case R.id.deleteVehicleButton: {
                mSettingsManager.setAppStatus(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AODBlackAlertDialogStyle);
                builder.setTitle("Are you sure ?");

                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reachable only in edit mode, since the delete button is hidden in add
                        // mode.
                        mVehicleDBHelper.delete(mVehicleId);
                        // set current vehicle to be unselected before going back
                        mSettingsManager.setLastSelectedVehicle(0);
                        // Unlike confirm, no NEW_TASK flag is added; CLEAR_TOP still drops screens
                        // above an existing list screen.
                        Intent intent = new Intent(VehicleAddUpdateActivity.this, VehicleListActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        dialog.dismiss();
                        // also gone when no list screen sits below it
                        VehicleAddUpdateActivity.this.finish();
                    }
                });

                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
            break;
            case R.id.cancelButton: {
                mSettingsManager.setAppStatus(true);
                // Same confirm-then-finish flow as the back button; nothing is saved.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AODBlackAlertDialogStyle);
                builder.setTitle("Are you sure ?");

                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        VehicleAddUpdateActivity.this.finish();
                    }
                });

                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
            break;

            case R.id.vehicleImageView: {
                mSettingsManager.setAppStatus(true);
                selectImage();
            }
            break;
            default:
                mSettingsManager.setAppStatus(true);
                break;
        }
    }


    /**
     * Calls the server asynchronously with the stored token, customer id and this vehicle's server
     * id. Only HTTP 200 counts as success: the local server id is then cleared and saved, and the
     * server's message is shown, with OK closing the screen. Any other status code or a network
     * failure shows an error and leaves the local record unchanged.
     */
    private void unRegisterVehicle() {
        NetworkUtil
                .getRetrofit(mSettingsManager.getServerToken())
                .removeVehicle(mSettingsManager.getServerCustomerId(), mVehicle.getServerVehicleId())
                .enqueue(new Callback<APIResponse>() {
                    @Override
                    public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                        int statusCode = response.code();
                        // Read before the status check, but it is only dereferenced in the 200
                        // branch.
                        final APIResponse apiResponse = response.body();
                        Log.d(TAG, "Resp Code: " + statusCode);
                        if (statusCode == 200) {
                            // set current vehicle as unregister
                            mVehicle.setServerVehicleId(null);
                            mVehicleDBHelper.addOrUpdateVehicle(mVehicle, mVehicleId);
                            DialogFactory.createSimpleOkListenerDialog(VehicleAddUpdateActivity.this, "Vehicle Info", apiResponse.getMessage(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    VehicleAddUpdateActivity.this.finish();
                                }
                            }).show();
                        } else {
                            DialogFactory.createGenericErrorDialog(VehicleAddUpdateActivity.this, "Failed. Please try again").show();
                        }
                    }

                    @Override
                    public void onFailure(Call<APIResponse> call, Throwable t) {
                        DialogFactory.createGenericErrorDialog(VehicleAddUpdateActivity.this, "Failed. Unable to remove vehicle.").show();
                    }
                });
    }

    public void hideSoftKeyboard() {
        // The window token comes from the focused view, so with nothing focused there is no window
        // to hide the keyboard from.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void showSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Focus is requested first so that the input method targets this view.
        view.requestFocus();
        inputMethodManager.showSoftInput(view, 0);
    }


    /*
     * handle results from the image pickers and the setup screens
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "get on activity request code = " + requestCode);
        // Cancelled or failed results are ignored entirely, so the draft keeps its earlier values.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_FILE) {
                Log.d(TAG, "Select File");
                onSelectFromGalleryResult(data);
            } else if (requestCode == REQUEST_CAMERA) {
                Log.d(TAG, "Camera");
                onCaptureImageResult(data);
            } else if (requestCode == REQUEST_SET_SMS) {
                Vehicle v = Parcels.unwrap(data.getParcelableExtra("sms_data_return"));
                // Only the SIM number and SMS password are taken from the returned copy. The
                // checkbox follows the number: null or "" clears it, and any other value such as
                // "0412" ticks it.
                mVehicle.setSimcard(v.simcard);
                mVehicle.setSmsPassword(v.smsPassword);
                if (mVehicle.getSimcard() == null || mVehicle.getSimcard().equals("")) {
                    mSmsCheckbox.setChecked(false);
                } else {
                    mSmsCheckbox.setChecked(true);
                }
            } else if (requestCode == REQUEST_SET_BLUETOOTH) {
                Log.d(TAG, "request bluetooth");
                Vehicle v = Parcels.unwrap(data.getParcelableExtra("bluetooth_data_return"));
                Log.d(TAG, "device name:" + v.bleDeviceName);
                mVehicle.setBleDeviceName(v.bleDeviceName);
                mVehicle.setBleMacAddress(v.bleMacAddress);
                mVehicle.setBlePassword(v.blePassword);
                mVehicle.setBleRSSI(v.bleRSSI);
                mVehicle.setBleMargin(v.bleMargin);
                mVehicle.setBleProximity(v.bleProximity);

                // Here the checkbox follows the returned device name, while onCreate decides from
                // the MAC address.
                if (mVehicle.getBleDeviceName() == null) {
                    mBluetoothCheckbox.setChecked(false);
                } else {
                    mBluetoothCheckbox.setChecked(true);
                    // proximity needs a saved record, so only in edit mode
                    if (mVehicleId != null) mSetProximity.setVisibility(View.VISIBLE);
                }
            } else if (requestCode == REQUEST_SET_PROXIMTIY) {
                Log.d(TAG, "request proximity");
                Vehicle v = Parcels.unwrap(data.getParcelableExtra("set_proximity_data_return"));
                // Only the proximity values change, and only in the draft; they reach the database
                // on the next confirm.
                mVehicle.setBleProximity(v.bleProximity);
                mVehicle.setBleRSSI(v.bleRSSI);
                mVehicle.setBleMargin(v.bleMargin);
            }
        }
    }

    /*
     * Allow user to pick image from gallery or another applications
     */
    private void selectImage() {
        // Choices are matched by their label text in the click handler, so these strings and the
        // comparisons below must stay identical.
        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AODBlackAlertDialogStyle);
        builder.setTitle("Select Car Photo");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    // Without an output file extra, the camera app returns only a small bitmap in
                    // the "data" extra, which onCaptureImageResult reads.
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, REQUEST_CAMERA);
                } else if (items[item].equals("Choose from Library")) {
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(
                            Intent.createChooser(intent, "Select File"),
                            SELECT_FILE);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /*
     * Save the captured camera image to external storage and display it
     */
    private void onCaptureImageResult(Intent data) {
        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The thumbnail is re-encoded as JPEG at quality 100 in memory before any file is touched.
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        // create file name based on this vehicle's id, or in add mode the id its insert gets
        int vehicleId = mVehicleId != null ? Integer.parseInt(mVehicleId) : mVehicleDBHelper.getMaxId() + 1;
        // For example, editing vehicle "7" writes vehicle7.jpg; in add mode with a highest stored
        // id of 4 it writes vehicle5.jpg.
        File destination =
                new File(Environment.getExternalStorageDirectory(), "vehicle" + vehicleId + ".jpg");
        // delete old file, image will be duplicate
        if (destination.exists()) {
            destination.delete();
        }
        FileOutputStream fo;
        try {
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            fo.write(bytes.toByteArray());
            fo.close();
            // Kept only once the file is written, so a failed write leaves the old image.
            mVehicle.vehicleImage = "file://" + destination.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // NO_CACHE skips Picasso's memory cache, which could still hold an earlier bitmap for the
        // same file name. If the write failed, the error drawable is shown instead.
        Picasso.with(getApplicationContext())
                .load(destination)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .placeholder(R.drawable.addvehicle)
                .error(R.drawable.noimage)
                .resize(300, 200)
                .centerCrop()
                .into(mVehicleImage);
    }

    /*
     * Display image selected from gallery
     */
    private void onSelectFromGalleryResult(Intent data) {
        Uri selectedImageUri = data.getData();

        // fit() sizes the image to the view's measured size instead of the fixed 300x200 used
        // elsewhere.
        Picasso.with(getApplicationContext())
                .load(selectedImageUri)
                .placeholder(R.drawable.addvehicle)
                .error(R.drawable.noimage)
                .fit()
                .centerCrop()
                .into(mVehicleImage);

        // Stores the picker's content URI string itself; no copy of the image is made.
        mVehicle.vehicleImage = selectedImageUri.toString();
        Log.d(TAG, "URL : " + mVehicle.vehicleImage);
    }
}
