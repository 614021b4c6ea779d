package com.talralin.iforces.views.communicationSetUp.bluetooth;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talralin.iforces.R;
import com.talralin.iforces.services.BluetoothLEService;
import com.talralin.iforces.utility.AES;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codepond.wizardroid.WizardStep;
import org.codepond.wizardroid.persistence.ContextVariable;

/**
 * 修改"广播名称"和"设备密码"
 */
public class BluetoothStep3 extends WizardStep {
    private final String TAG = BluetoothStep3.class.getSimpleName();

    private EditText nameEt;
    private EditText passwordEt;
    private EditText confirmPassEt;
    private Button confirmBt;
    private Button skipBt;

    private int sacount=0;

    private BluetoothLEService mBluetoothLeService;

    @ContextVariable
    private int mCurrentStep;
    @ContextVariable
    private String mDeviceAddr;
    @ContextVariable
    private String mDeviceName;
    @ContextVariable
    private String mPassword;
    @ContextVariable
    private String newName;
    @ContextVariable
    private String newPassword;

    private TextView mDeviceNameText;

    private int rssiValue;

    public static final String DEFAULT_NAME = "DF TAG";
    public static final String DEFAULT_PASS = "123456";
    private int login = State.UNLOGIN;

    public class State{
        private static final int SERVICE_UNSTARTED = 0;
        private static final int SERVICE_STARTING = 1;
        private static final int SERVICE_STARTED = 2;
        private static final int STATE_CONNECTING = 3;
        private static final int STATE_CONNECTED = 4;
        private static final int SERVICE_DISCOVERED = 11;
        private static final int STATE_DISCONNECTED = 10;
        private static final int UNLOGIN = 6;
        private static final int LOGINING = 7;
        private static final int LOGIN_SUCCESS = 8;
        private static final int LOGIN_FAILED = 9;
    }

    // Code to manage Service lifecycle.
    private int state = State.SERVICE_UNSTARTED;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.i(TAG, "BLE SERVICE STARTED!");
            mBluetoothLeService = ((BluetoothLEService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                Toast.makeText(getContext(), "Unable to initialize Bluetooth", Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
            else step(State.SERVICE_STARTED);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "BLE SERVICE STOP!");
            mBluetoothLeService = null;
        }
    };

    // Handles various events fired by the Service.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.i(TAG, "GATT CONNECTED!");
                step(State.STATE_CONNECTED);
            } else if ("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.i(TAG, "GATT DISCONNECTED!");
                step(State.STATE_DISCONNECTED);
            } else if ("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {//接收到GATT服务
                Log.i(TAG, "SERVICES DISCOVERED!");
                step(State.SERVICE_DISCOVERED);
            } else if ("com.talralin.iforces.dfbluetooth.le.ACTION_READ_DATA_AVAILABLE".equals(action)) {
                String res = intent.getStringExtra("com.talralin.iforces.dfbluetooth.le.EXTRA_DATA");
                dataAvailable(res);
            }else if("com.talralin.iforces.dfbluetooth.le.ACTION_RSSI_UPDATE".equals(action)){
                rssiValue = intent.getIntExtra("com.talralin.iforces.dfbluetooth.le.EXTRA_DATA", 0);
                Log.i(TAG, "UPDATE RSSI! " + rssiValue);
            }
        }
    };

    View.OnClickListener  loginListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.confirm:
                    newName = nameEt.getText().toString();
                    newPassword = passwordEt.getText().toString();
                    goNext();
                    break;
                case R.id.skip:
                    newName = mDeviceName;
                    newPassword = mPassword;
                    Log.i(TAG, newName + " " + mDeviceName);
                    unbindService();

                    BluetoothSetUpWizard currentFragment =
                            (BluetoothSetUpWizard) getActivity().getSupportFragmentManager()
                                    .findFragmentById(R.id.tutorial_wizard_fragment);
                    currentFragment.goNext();
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.tutorial_bluetooth_step3, container,
                false);
        Log.i(TAG, "current BluetoothStep3 "+mDeviceName+" "+newName+" "+mCurrentStep);

        nameEt = v.findViewById(R.id.device_name);
        passwordEt = v.findViewById(R.id.new_password);
        confirmPassEt = v.findViewById(R.id.confirm_password);

        confirmBt = v.findViewById(R.id.confirm);
        confirmBt.setOnClickListener(loginListener);

        skipBt = v.findViewById(R.id.skip);
        skipBt.setOnClickListener(loginListener);
        skipBt.setVisibility(View.INVISIBLE);

        initialize();
        return v;
    }

    private void initialize() {
        if (mDeviceAddr != null && mPassword != null){
            Log.i(TAG,"current step3 " +mDeviceName);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    nameEt.setText(mDeviceName);
                    passwordEt.setText("");
                    confirmPassEt.setText("");
                }
            }, 500);

            if (!mDeviceName.toUpperCase().equals(DEFAULT_NAME) && !mPassword.equals(DEFAULT_PASS)) skipBt.setVisibility(View.VISIBLE);

            Intent gattServiceIntent = new Intent(getContext(), BluetoothLEService.class);
            getContext().bindService(gattServiceIntent, mServiceConnection, getContext().BIND_AUTO_CREATE);
            getContext().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), "com.talralin.iforces.permission.BLE_DATA", null);

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void unbindService(){
        Log.i(TAG, "unbindService");
        if (mBluetoothLeService != null ) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
            mBluetoothLeService = null;
            getContext().unregisterReceiver(mGattUpdateReceiver);
            getContext().unbindService(mServiceConnection);
        }
    }

    private void dataAvailable(String res) {
        Log.i(TAG,"res: "+res);
        if (res == null) {
            return;
        }
        if (res.startsWith("LN")) {
            Log.i(TAG,"Login Failed");
            step(State.LOGIN_FAILED);
        } else {
            Log.d(TAG, "isKey: " + AES.isKey(res) + " " + res.length());
            if (AES.isKey(res)) step(State.LOGIN_SUCCESS);
        }
        if (res.startsWith("M")) {
            mBluetoothLeService.sendO("SL" + nameEt.getText().toString());
        }

        switch (res.length() >= 3 ? res.substring(0, 3) : "") {
            case "SLA":
                Log.i(TAG, "Set name successful");
                Toast.makeText(getContext(), "Set name successful", Toast.LENGTH_SHORT).show();
                mBluetoothLeService.sendO("SP" + passwordEt.getText().toString());
                sacount = 1;
                break;
            case "SPA":
                Log.i(TAG, "Set mPassword successful");
                Toast.makeText(getContext(), "Set mPassword successful", Toast.LENGTH_SHORT).show();
                sacount =2;
                goNext();
                break;
        }
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.talralin.iforces.dfbluetooth.le.ACTION_READ_DATA_AVAILABLE");
        intentFilter.addAction("com.talralin.iforces.dfbluetooth.le.ACTION_RSSI_UPDATE");
        return intentFilter;
    }

    private void step(int state) {
        this.state = state;
        switch (this.state) {
            case State.LOGIN_FAILED:
                Toast.makeText(getContext(), "Login Failed", Toast.LENGTH_SHORT).show();
                break;
            case State.LOGIN_SUCCESS://登录成功
                mBluetoothLeService.sendO("M");
                break;
            case State.SERVICE_DISCOVERED:
                //检查NOTIFICATION并且登录
                mBluetoothLeService.enableNotification();
                mPassword=padZero(mPassword,7);
                mBluetoothLeService.sendO("FLG" + mPassword + mPassword);
                break;
            case State.STATE_DISCONNECTED:
                //连接断开
                break;
        }
    }

    @Override
    public void onExit(int exitCode) {
        switch (exitCode) {
            case WizardStep.EXIT_NEXT:

                break;
            case WizardStep.EXIT_PREVIOUS:

                break;
        }
    }

    @Override
    public void onCreateStep() {
        super.onCreateStep();
        getActivity().setTitle("Change Name and Password");

        Log.i(TAG, "onCreateStep "+mDeviceName+" "+newName+" "+mCurrentStep);
    }

    @Override
    public boolean canGoNext() {
        if (validate()) {
            if (mBluetoothLeService != null) mBluetoothLeService.connect(mDeviceAddr);
            if(sacount==2){
                unbindService();
                return true;
            }
        }
        return false;
    }

    private boolean validate() {
        if (!confirmPassEt.getText().toString().equals(passwordEt.getText().toString())) {
            showAlertDialog("", getContext().getResources().getString(R.string.password_inconsistent));
            return false;
        } else if (passwordEt.getText().toString().equals(DEFAULT_PASS)) {
            showAlertDialog("", getContext().getResources().getString(R.string.password_same_default));
            return false;
        } else if (passwordEt.getText().toString().length() < 6) {
            showAlertDialog("", getContext().getResources().getString(R.string.password_less_6));
            return false;
        } else {
            String password= passwordEt.getText().toString();
            Pattern passwordPattern = Pattern.compile("[^a-z0-9 ]",
                    Pattern.CASE_INSENSITIVE);
            Matcher passwordMatcher = passwordPattern.matcher(password);
            boolean hasSpecial = passwordMatcher.find();
            if(hasSpecial) {
                showAlertDialog("", getContext().getResources().getString(R.string.password_special_character));
                return false;
            }else {
                String name= nameEt.getText().toString();
                Pattern namePattern = Pattern.compile("[^a-z0-9 ]",
                        Pattern.CASE_INSENSITIVE);
                Matcher nameMatcher = namePattern.matcher(name);
                boolean hasNameSpecial = nameMatcher.find();
                if (hasNameSpecial) {
                    showAlertDialog("", getContext().getResources().getString(R.string.name_special_character));
                    return false;
                } else if (nameEt.getText().toString().toUpperCase().equals(DEFAULT_NAME)) {
                    showAlertDialog("", getContext().getResources().getString(R.string.name_same_default));
                    return false;
                }
                    return true;
            }
        }
    }

    @Override
    public boolean canGoPrevious() {
        unbindService();
        mCurrentStep = 2;
        return true;
    }
    private void goNext() {
        if (canGoNext()){
            BluetoothSetUpWizard currentFragment =
                    (BluetoothSetUpWizard) getActivity()
                            .getSupportFragmentManager()
                            .findFragmentById(R.id.tutorial_wizard_fragment);
            currentFragment.goNext();
        }
    }

    private void showAlertDialog(String title, String msg) {
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public void onStepDestroy() {
        unbindService();
        mDeviceName = null;
        mDeviceAddr = null;
        newName = null;
        newPassword = null;
    }

    Handler handler = new Handler();

    private String padZero(String msg, int length) {
        for(int i = length - msg.length(); i > 0; --i) {
            msg = msg + '\u0000';
        }
        return msg;
    }

}
