/*
 * Runs the second step of a Bluetooth set-up wizard: it binds a BLE service, connects to the
 * device address chosen earlier, and logs in with a password the user types. The login button
 * starts the connect, and GATT broadcasts from the service then drive step(), which records the
 * current state and reacts to it. After services are discovered it sends the padded password, and
 * a reply holding a key counts as success and moves the wizard on. A ten-second handler timer
 * cancels a connect that never progresses. Leaving the step in either direction, or destroying it,
 * unbinds the service and cancels the timer.
 */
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talralin.iforces.R;
import com.talralin.iforces.services.BluetoothLEService;
import com.talralin.iforces.utility.AES;
import com.victor.loading.rotate.RotateLoading;

import org.codepond.wizardroid.WizardStep;
import org.codepond.wizardroid.persistence.ContextVariable;

public class BluetoothStep2 extends WizardStep {

    private final String TAG = BluetoothStep2.class.getSimpleName();

    private BluetoothLEService mBluetoothLeService;

    /**
     * The device address and name come from the previous step through the wizard context;
     * initialize() binds nothing when the address is null.
     */
    @ContextVariable
    private String mDeviceAddr;

    /**
     * Holds the latest value passed to step(); the timeout runnable reads it to tell whether the
     * connect is still pending.
     */
    private int state;

    /**
     * Set to 3 when moving forward after login and to 1 when going back.
     */
    @ContextVariable
    private int mCurrentStep;

    /**
     * canGoNext checks that this is non-empty, and the ContextVariable annotation carries it to
     * later steps.
     */
    @ContextVariable
    private String mPassword;

    @ContextVariable
    private String mDeviceName;

    /**
     * Copy of the typed password that step() pads and sends once services are discovered.
     */
    private String mPass;

    /**
     * Tracks only the login outcome (UNLOGIN, LOGIN_FAIL or LOGIN_SUCCESS), separately from state,
     * so a disconnect after a failed login does not show a second dialog.
     */
    private int login;

    private EditText passwordEt;

    private CheckBox nkey;

    private TextView mDeviceNameText;

    private RotateLoading rotateLoading;

    private Button loginBt;

    /**
     * Shared dialog that showAlertDialog reuses, so the connecting message can be replaced in
     * place.
     */
    private AlertDialog mAlertDialog;

    private Handler mHandler  = new Handler();

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.loginBt:
                    Log.i(TAG, "Login Button CLICK");
                    mPassword = passwordEt.getText().toString();
                    mPass = passwordEt.getText().toString();
                    // Empty input gets a toast, and input shorter than six characters gets a
                    // dialog; for example "12345" stops here while "123456" continues.
                    if (mPassword.equals("")) {
                        Toast.makeText(getContext(), R.string.ble_set_up_login_error_message, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (mPassword.length() < 6) {
                        String s = getContext().getResources().getString(R.string.password_less_6);
                        showAlertDialog("", s);
                        return;
                    } else if (mBluetoothLeService == null) {
                        Log.w(TAG, "BluetoothLeService not started yet");
                        return;
                    }
                    // Reset so that a retry after a failed login shows the disconnect dialog
                    // again.
                    login = State.UNLOGIN;
                    final boolean result = mBluetoothLeService.connect(mDeviceAddr);
                    if (!result) {
                        Log.wtf(TAG, "Unable to connect");
                        return;
                    }
                    // The connect finishes asynchronously; this shows the connecting dialog and
                    // starts the timeout, and the GATT receiver carries the flow on.
                    step(BluetoothStep2.State.STATE_CONNECTING);
                    break;
                default:
                    break;
            }
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.i(TAG, "BLE SERVICE STARTED!");
            mBluetoothLeService = ((BluetoothLEService.LocalBinder) service).getService();
            // If the Bluetooth stack cannot be initialised, the whole activity is closed rather
            // than only this step.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                Toast.makeText(getContext(), R.string.ble_set_up_unable_init_ble, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else {
                state = State.SERVICE_STARTED;
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "BLE SERVICE STOP!");
            mBluetoothLeService = null;
            state = State.SERVICE_UNSTARTED;
        }
    };

    /**
     * Maps service broadcasts onto step() states; it is registered in initialize() and removed in
     * unbindService().
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.i(TAG,"GATT CONNECTED!");
                step(BluetoothStep2.State.STATE_CONNECTED);

            } else if ("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {

                Log.i(TAG,"GATT DISCONNECTED!");
                step(BluetoothStep2.State.STATE_DISCONNECTED);

            } else if ("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.i(TAG,"GATT SERVICES DISCOVERED!");
                step(BluetoothStep2.State.STATE_DISCOVERED);

            } else if ("com.talralin.iforces.dfbluetooth.le.ACTION_READ_DATA_AVAILABLE".equals(action)) {
                Log.i(TAG,"ACTION_READ_DATA_AVAILABLE");
                final String res = intent.getStringExtra("com.talralin.iforces.dfbluetooth.le.EXTRA_DATA");
                // A reply starting with "LN" is treated as a failed login; otherwise the reply
                // counts only if AES.isKey accepts it, and any other reply is ignored so the flow
                // keeps waiting.
                if (res.startsWith("LN")) {
                    Log.i(TAG, "Login Failed");
                    step(BluetoothStep2.State.LOGIN_FAIL);
                } else {
                    Log.d(TAG, "isKey: " + AES.isKey(res) + " " + res.length());
                    if (AES.isKey(res)) {
                        // The key is stored in the static AES.UserKey before the step moves on.
                        AES.UserKey = res;
                        Log.i(TAG, "User Key received");
                        step(BluetoothStep2.State.LOGIN_SUCCESS);
                    }
                }
            } else if ("com.talralin.iforces.dfbluetooth.le.ACTION_RSSI_UPDATE".equals(action)) {
                int rssi = intent.getIntExtra("com.talralin.iforces.dfbluetooth.le.EXTRA_DATA", 0);
                Log.i(TAG, "UPDATE RSSI! " + rssi);
            }
        }
    };

    /**
     * startTimer posts this ten seconds after a connect begins; if no GATT event has changed state
     * since then, the connect is dropped and the user is offered a restart of the wizard.
     */
    Runnable mRunnable = new Runnable(){

        @Override
        public void run() {

            // Any broadcast that reached step() has overwritten state, so this branch runs only
            // while the connect is still pending.
            if (state== State.STATE_CONNECTING) {
                mBluetoothLeService.disconnect();
                Log.i(TAG, "Connecting excess 10 seconds. Disconnect it.");
                mAlertDialog.dismiss();

                new AlertDialog.Builder(getContext())
                        .setTitle("")
                        .setMessage(R.string.ble_device_not_found)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes tears down this step's service binding and then asks the
                                // wizard fragment to reinitialise.
                                onStepDestroy();
                                BluetoothSetUpWizard currentFragment = (BluetoothSetUpWizard)getActivity().getSupportFragmentManager().findFragmentById(R.id.tutorial_wizard_fragment);
                                currentFragment.reinitWizard();
                            }
                        })

                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    };

    /**
     * Integer codes for step() and login, compared only by equality and never by order.
     */
    public class State {
        private static final int SERVICE_UNSTARTED = 0;
        private static final int SERVICE_STARTING = 1;
        private static final int SERVICE_STARTED = 2;
        private static final int STATE_CONNECTING = 3;
        private static final int STATE_CONNECTED = 4;
        private static final int UNLOGIN = 6;
        private static final int LOGINING = 7;
        private static final int LOGIN_SUCCESS = 8;
        private static final int LOGIN_FAIL = 9;
        private static final int STATE_DISCONNECTED = 10;
        private static final int STATE_DISCOVERED = 11;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tutorial_bluetooth_step2, container, false);
        Log.i(TAG, "current BluetoothStep2 " + mDeviceName + "  " + mCurrentStep);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDeviceNameText = view.findViewById(R.id.device_name);
        passwordEt = view.findViewById(R.id.old_password);
        rotateLoading = view.findViewById(R.id.rotateloading);
        loginBt = view.findViewById(R.id.loginBt);
        loginBt.setOnClickListener(onClickListener);

        nkey = view.findViewById(R.id.nkey);

        // Runs after the views are looked up, because initialize() writes to mDeviceNameText.
        initialize();
    }

    @Override
    public void onExit(int direction) {
        switch (direction) {
            case WizardStep.EXIT_NEXT:
                Log.i(TAG, "EXIT_NEXT");
                // Only a forward exit copies the field into mPassword; going back leaves it as
                // last set.
                bindDataFields();
                break;
            case WizardStep.EXIT_PREVIOUS:
                Log.i(TAG, "EXIT_PREVIOUS");
                break;
        }
    }

    private void bindDataFields() {
        mPassword = passwordEt.getText().toString();
    }

    private  void initialize() {
        // Both trackers restart here, so each time the view is created the step begins logged out
        // and unbound.
        login= State.UNLOGIN;
        state = State.SERVICE_UNSTARTED;

        if (mDeviceAddr != null) {
            Log.i(TAG, "current step2");
            mDeviceNameText.setText(mDeviceName);

            if (state == State.SERVICE_UNSTARTED) {
                final Intent gattServiceIntent = new Intent(getContext(), BluetoothLEService.class);
                // Binding with BIND_AUTO_CREATE starts the service if needed; the binder arrives
                // later in onServiceConnected.
                getContext().bindService(gattServiceIntent, mServiceConnection, getContext().BIND_AUTO_CREATE);
                // The permission argument limits delivery to broadcasters that hold that
                // permission.
                getContext().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), "com.talralin.iforces.permission.BLE_DATA", null);

                step(BluetoothStep2.State.SERVICE_STARTING);
            }
        }
    }

    @Override
    public void onCreateStep() {
        super.onCreateStep();
        Log.i(TAG, "onCreateStep " + mDeviceName);

        getActivity().setTitle(getString(R.string.ble_set_up_step2_title));

        // The field is cleared each time the step is created, so an earlier password is not shown.
        passwordEt.setText("");
    }

    private void unbindService() {
        Log.i(TAG, "unbindService");
        // The timeout is cancelled first, even when the service is gone, so it cannot fire after
        // the step is left.
        mHandler.removeCallbacks(mRunnable);
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
            mBluetoothLeService = null;
            // The receiver and binding are released only while the service reference is non-null,
            // so a second call skips them.
            getContext().unregisterReceiver(mGattUpdateReceiver);
            getContext().unbindService(mServiceConnection);
        }
    }

    /**
     * Lists exactly the five actions that the receiver handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.talralin.iforces.dfbluetooth.le.ACTION_READ_DATA_AVAILABLE");
        intentFilter.addAction("com.talralin.iforces.dfbluetooth.le.ACTION_RSSI_UPDATE");
        return intentFilter;
    }


    /**
     * Turns each pair of hex characters into one byte, with the first digit shifted four bits
     * left; for example "0A1F" gives {10, 31}. The input length is expected to be even.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Records the new state before acting, which the timeout runnable relies on; states without a
     * case body only record themselves.
     */
    private void step(int state) {
        this.state = state;
        switch (state) {
            case State.SERVICE_STARTING:
                break;
            case State.SERVICE_STARTED:
                break;
            case State.STATE_CONNECTING:
                showAlertDialog("", getString(R.string.ble_set_up_connecting));
                startTimer();
                break;
            case State.STATE_CONNECTED:
                break;
            case State.STATE_DISCONNECTED:
                // After a failed login the failure dialog is already shown, so the retry message
                // is suppressed.
                if (login != State.LOGIN_FAIL)
                    showAlertDialog("", getString(R.string.ble_set_up_try_again));
                break;
            case State.STATE_DISCOVERED:
                // Notifications are enabled before the write so the device's reply can be
                // received.
                mBluetoothLeService.enableNotification();
                // A shorter password is padded with NUL characters to seven and sent twice after a
                // three-letter prefix chosen by the checkbox; "123456" becomes "123456\0", giving
                // a 17-character message.
                String p = padZero(mPass, 7);
                if (nkey.isChecked())
                    mBluetoothLeService.sendO("FLN" + p + p);
                else
                    mBluetoothLeService.sendO("FLG" + p + p);
                break;

            case State.LOGIN_FAIL:
                login = State.LOGIN_FAIL;
                mBluetoothLeService.disconnect();
                showAlertDialog("", getContext().getResources().getString(R.string.ble_set_up_login_fail));
                break;
            case State.LOGIN_SUCCESS:
                login = State.LOGIN_SUCCESS;
                if (mAlertDialog != null) mAlertDialog.dismiss();
                // goNext moves the wizard only if canGoNext agrees, which needs login success and
                // a non-empty mPassword.
                goNext();
                break;
        }
    }

    @Override
    public boolean canGoNext() {
        boolean can = false;
        if (login == State.LOGIN_SUCCESS && !mPassword.equals("")) {
            unbindService();
            mCurrentStep = 3;
            can = true;
        }
        return can;
    }

    @Override
    public boolean canGoPrevious() {
        // Going back is always allowed, and the service is released first.
        unbindService();
        mCurrentStep =1;
        return true;
    }

    private void goNext() {
        if(this.canGoNext()) {
            BluetoothSetUpWizard currentFragment = (BluetoothSetUpWizard)getActivity().getSupportFragmentManager().findFragmentById(R.id.tutorial_wizard_fragment);
            currentFragment.goNext();
        }
    }

    /**
     * A dialog that is already visible is updated in place instead of stacking a second one.
     */
    private void showAlertDialog(String title, String msg) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.setTitle(title);
            mAlertDialog.setMessage(msg);
        } else
            mAlertDialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {                        }
                })

                .setIcon(android.R.drawable.ic_dialog_alert).show();
        // The yes button is hidden while the connecting message shows and made visible again for
        // any other message, including when the same dialog is reused.
        if (msg.equals(getString(R.string.ble_set_up_connecting)))
            mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
        else
            mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
    }

    @Override
    public void onStepDestroy() {
        unbindService();
    }

    /**
     * Removing earlier posts first keeps at most one pending timeout, so repeated clicks restart
     * the 10000 ms window.
     */
    private void startTimer() {
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 10000);
    }

    /**
     * Appends NUL characters until msg reaches length; a msg that is already that long or longer
     * comes back unchanged, so padZero("12345678", 7) gives "12345678".
     */
    private String padZero(String msg, int length) {
        int len = length - msg.length();
        StringBuilder msgBuilder = new StringBuilder(msg);
        while (len > 0) {
            msgBuilder.append("\0");
            len--;
        }
        return msgBuilder.toString();
    }
}
