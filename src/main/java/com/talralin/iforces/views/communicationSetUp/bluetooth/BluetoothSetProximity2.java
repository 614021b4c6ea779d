/*
 * Lets the user set the signal-strength threshold for one stored vehicle, either by dragging a
 * seek bar or by measuring it live over BLE, and can also switch the vehicle's auto-lock on or
 * off. onCreate loads the vehicle by id, binds BluetoothLEService and registers
 * mGattUpdateReceiver for the service's broadcasts. Each of the three action buttons records a
 * mode in mState, shows a spinner, asks the service to connect and starts the checkConnected
 * watchdog. The rest runs in the receiver once services are discovered: it logs in, then either
 * samples RSSI for 15 s and stores the average or sends a lock command. Save and back both return
 * the vehicle, wrapped with Parceler, to the caller.
 */
package com.talralin.iforces.views.communicationSetUp.bluetooth;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talralin.iforces.R;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.VehicleDBHelper;
import com.talralin.iforces.services.BluetoothLEService;
import com.talralin.iforces.views.BaseActivity;

import org.parceler.Parcels;

public class BluetoothSetProximity2 extends BaseActivity{
    /**
     * Set true only by the connected broadcast and false by the disconnected one; checkConnected
     * reads it five seconds after a connect attempt.
     */
    public boolean mConnected = false;
    private static final String TAG = BluetoothSetProximity2.class.getSimpleName();
    private BluetoothAdapter mBluetoothAdapter;
    
    private final static int REQUEST_ENABLE_BT = 1;
    /**
     * Request code for the advanced screen; onActivityResult acts only on this code.
     */
    private final static int REQUEST_SET_PROXIMTIY_ADVANCED = 0;
    
    private SeekBar rssiControl;
    private TextView rssiTv;
    
    private Vehicle mVehicle;
    
    private VehicleDBHelper mVehicleDBHelper;
    
    private String mVehicleId;
    
    private BluetoothLEService mBluetoothLeService;
    
    private SettingsManager mSettingsManager;
    
    private Button mConfigureDistance, mSaveButton, mOnAutoLock, mOffAutoLock, mConfigureDistanceAdvanced;
    
    private CheckBox mBleProximity;
    
    /**
     * True while the advanced screen is open, which makes the receiver drop every broadcast;
     * onResume clears it when this screen is back in front.
     */
    private boolean onAdvanced;
    
    /**
     * Zero until a button is pressed; the services-discovered branch uses it to pick which action
     * to run.
     */
    private int mState = 0;
    
    private int STATE_DISTANCE = 1, STATE_ON_LOCK = 2, STATE_OFF_LOCK = 3;
    
    /**
     * rssiArr is a ring buffer of this many samples, and index keeps counting past it, so after 60
     * updates slots 0 to 9 hold samples 51 to 60.
     */
    private int SAMPLE_NUMBER = 50;
    
    private int rssiArr[] = new int[SAMPLE_NUMBER];
    
    private int index = 0;
    
    /**
     * The threshold as a positive number shown after a minus sign; the seek bar holds it minus 30.
     */
    private int progressChanged = 0;
    
    private final Handler mHandler = new Handler();
    
    /**
     * Created anew on each action button press, then updated and dismissed by the receiver's
     * timers and the watchdog.
     */
    ProgressDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_set_proximity2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mVehicleDBHelper = VehicleDBHelper.getInstance(this);
        // The vehicle_id extra must name a stored vehicle, because mVehicle is read without a
        // check further down.
        mVehicleId = getIntent().getStringExtra("vehicle_id");
        mVehicle = mVehicleDBHelper.getVehicleDetails(mVehicleId);
        
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        
        Intent gattServiceIntent = new Intent(this, BluetoothLEService.class);
        // Binding is asynchronous, so mBluetoothLeService is set only once onServiceConnected
        // runs.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // Passing a permission here means only senders holding it can deliver these broadcasts to
        // the receiver.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), "com.talralin.iforces.permission.BLE_DATA", null);
        
        mConfigureDistance = (Button) findViewById(R.id.configureDistanceButton);
        mConfigureDistance.setOnClickListener(onClickListener);
        
        mSaveButton = (Button) findViewById(R.id.saveButton);
        mSaveButton.setOnClickListener(onClickListener);
        
        mOffAutoLock = (Button) findViewById(R.id.offAutoLockButton);
        mOffAutoLock.setOnClickListener(onClickListener);
        
        mOnAutoLock = (Button) findViewById(R.id.onAutoLockButton);
        mOnAutoLock.setOnClickListener(onClickListener);
        
        mConfigureDistanceAdvanced = (Button) findViewById(R.id.setProximityAdvanced);
        mConfigureDistanceAdvanced.setOnClickListener(onClickListener);
        
        rssiControl = (SeekBar) findViewById(R.id.rssiSeekBar);
        rssiControl.setOnSeekBarChangeListener(onSeekBarChangeListener);
        
        rssiTv = (TextView) findViewById(R.id.rssiTv);
        
        // A stored threshold of 70 puts the seek bar at 40 and shows "RSSI: -70".
        progressChanged = mVehicle.getBleRSSI();
        rssiControl.setProgress(mVehicle.getBleRSSI() - 30);
        rssiTv.setText("RSSI: -" + mVehicle.getBleRSSI());
    }
    
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            // The three action cases share the same connect sequence and differ only in mState;
            // the real work waits for the services-discovered broadcast.
            case R.id.configureDistanceButton:
                mState = STATE_DISTANCE;
                dialog = new ProgressDialog(BluetoothSetProximity2.this);
                dialog.setMessage("Connecting");
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Not cancelable, so only the watchdog or the post-action timers can close it.
                dialog.setCancelable(false);
                dialog.setIndeterminate(true);
                dialog.show();
                mBluetoothLeService.connect(mVehicle.getBleMacAddress());
                checkConnected();
                break;
            case R.id.onAutoLockButton:
                mState = STATE_ON_LOCK;
                dialog = new ProgressDialog(BluetoothSetProximity2.this);
                dialog.setMessage("Connecting");
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setCancelable(false);
                dialog.setIndeterminate(true);
                dialog.show();
                mBluetoothLeService.connect(mVehicle.getBleMacAddress());
                checkConnected();
                break;
            case R.id.offAutoLockButton:
                mState = STATE_OFF_LOCK;
                dialog = new ProgressDialog(BluetoothSetProximity2.this);
                dialog.setMessage("Connecting");
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setCancelable(false);
                dialog.setIndeterminate(true);
                dialog.show();
                mBluetoothLeService.connect(mVehicle.getBleMacAddress());
                checkConnected();
                break;
            case R.id.saveButton:
                // mSettingsManager is assigned in onStart, which runs before any click can arrive.
                mSettingsManager.setAppStatus(true);
                // The vehicle is read again from the database, so the returned object is the
                // stored copy with only the new threshold applied.
                mVehicle = mVehicleDBHelper.getVehicleDetails(mVehicleId);
                mVehicleDBHelper.updateSingleColumn(mVehicleId,
                        "bleRSSI", progressChanged);
                mVehicle.setBleRSSI(progressChanged);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("set_proximity_data_return",
                        Parcels.wrap(mVehicle));
                setResult(RESULT_OK, returnIntent);
                finish();
                break;
            case R.id.setProximityAdvanced:
                // Set before the advanced screen opens, so broadcasts from that screen's own
                // connection are ignored here.
                onAdvanced = true;
                mSettingsManager.setAppStatus(true);
                Intent intent = new Intent(BluetoothSetProximity2.this, BluetoothSetProximity.class);
                intent.putExtra("vehicle_id", mVehicleId);
                startActivityForResult(intent, REQUEST_SET_PROXIMTIY_ADVANCED);
                break;
            default:
                break;
            }
        }
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The advanced screen returns the vehicle under one key from its save and another from
        // its back press.
        if (requestCode == REQUEST_SET_PROXIMTIY_ADVANCED && resultCode == RESULT_OK) {
            mVehicle = Parcels.unwrap(data.getParcelableExtra(data.hasExtra("set_proximity_data_return")
                    ? "set_proximity_data_return" : "set_proximity_advanced_data_return"));
            // setProgress also fires the seek bar listener when the value changes, which rewrites
            // progressChanged and the label from the same number.
            progressChanged = mVehicle.getBleRSSI();
            rssiControl.setProgress(mVehicle.getBleRSSI() - 30);
        }
    }
    
    /**
     * Connection watchdog. Five seconds after a connect attempt, if no GATT-connected broadcast
     * has set mConnected, it shows a failure message and dismisses the dialog 1.5 s later.
     */
    public void checkConnected() {
        Log.d(TAG, "checking connection");

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only the connected broadcast sets mConnected, so a link that is up but has
                    // not reported by then is still treated as a failure here.
                    if(!mConnected){
                        dialog.setMessage("Failed to connect.. Device not found or too far..");
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                            } 
                        }, 1500);  
                    }
                }
            }, 5000);
          
    }
    
    /**
     * Code to manage Service lifecycle.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.d(TAG, "BLE SERVICE STARTED!");
            mBluetoothLeService = ((BluetoothLEService.LocalBinder) service).getService();
            // If the service cannot initialise, the screen closes because every action needs it.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                Toast.makeText(getApplicationContext(), "Unable to initialize Bluetooth",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
            
        }
        
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "BLE SERVICE STOP!");
            // unbindService checks this field before it unregisters or unbinds anything.
            mBluetoothLeService = null;
        }
    };
    
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped while the advanced screen is in front.
            if(!onAdvanced) {
                final String action = intent.getAction();
                if ("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                    Log.d(TAG, "GATT CONNECTED!");
                    dialog.setMessage("Connected..");
                    mConnected = true;
                    }
                    else if ("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                        Log.d(TAG, "GATT DISCONNECTED!");
                        mConnected = false;
                    }
                    else if ("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                        Log.d(TAG, "SERVICES DISCOVERED!");
                        // Notifications are turned on before login so the device's reply comes
                        // back as a read-data broadcast for dataAvailable.
                        mBluetoothLeService.enableNotification();
                        mBluetoothLeService.login(mVehicle.getBlePassword());
                        if(mState == STATE_DISTANCE) {
                            // Index and buffer are reset before sampling starts, so samples from
                            // an earlier measurement do not count toward this average.
                            index = 0;
                            rssiArr = new int[SAMPLE_NUMBER];
                            mBluetoothLeService.startGetRssi();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // An average of -65 becomes 65, is stored, puts the seek bar
                                    // at 35 and becomes the value Save would write.
                                    int avg = Math.abs(getAvgRssi());
                                    Log.d(TAG, "avg " + avg);
                                    mVehicleDBHelper.updateSingleColumn(mVehicleId,
                                            "bleRSSI", avg);   
                                    mVehicle.setBleRSSI(avg);
                                    rssiControl.setProgress(avg - 30);
                                    progressChanged = avg;
                                    dialog.setMessage("Saving data..");
                                    mHandler.postDelayed(new Runnable() {
                                        @Override 
                                        public void run() {
                                           dialog.dismiss(); 
                                        }
                                    }, 1000);
                                    // Sampling stops and the link is closed only after the result
                                    // is stored; the dialog closes one second later on its own
                                    // timer.
                                    mBluetoothLeService.stopGetRssi();
                                    mBluetoothLeService.disconnect();
                                    mBluetoothLeService.close();
                                }
                            }, 15000);
                        } else 
                        if(mState == STATE_ON_LOCK) {
                            // Waits 1 s before sending the auto-lock command, then 1 s more before
                            // dismissing the dialog and closing the link.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothLeService.send("SA1");
                                    dialog.setMessage("Saving data..");
                                    mHandler.postDelayed(new Runnable() {
                                        @Override 
                                        public void run() {
                                           dialog.dismiss();
                                           mBluetoothLeService.disconnect();
                                           mBluetoothLeService.close();
                                        }
                                    }, 1000);
                                }
                            }, 1000);
                        } else 
                        if(mState == STATE_OFF_LOCK) {
                            // Same timing as the auto-lock on branch, but sends the off command.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothLeService.send("SA0");
                                    dialog.setMessage("Saving data..");
                                    mHandler.postDelayed(new Runnable() {
                                        @Override 
                                        public void run() {
                                           dialog.dismiss();
                                           mBluetoothLeService.disconnect();
                                           mBluetoothLeService.close();
                                        }
                                    }, 1000);
                                }
                            }, 1000);
                        }
                    }
                    else if ("com.talralin.iforces.dfbluetooth.le.ACTION_READ_DATA_AVAILABLE".equals(action)) {
                        String res = intent
                                .getStringExtra("com.talralin.iforces.dfbluetooth.le.EXTRA_DATA");
                        Log.d(TAG, "res: " + res);
                        dataAvailable(res);
                    } else if("com.talralin.iforces.dfbluetooth.le.ACTION_RSSI_UPDATE".equals(action)) {
                        // A missing extra reads as 0 and still counts as a sample in the average.
                        int rssiValue = intent.getIntExtra("com.talralin.iforces.dfbluetooth.le.EXTRA_DATA", 0);
                        Log.d(TAG, "UPDATE RSSI! " + rssiValue);
                        // Each sample rewrites the dialog message, so the wait notice appears only
                        // once samples start arriving.
                        dialog.setMessage("Getting distance.. Please wait 15 seconds..");
                        // Writing at index modulo the buffer size keeps the slot within 0 to 49
                        // however many updates arrive.
                        rssiArr[index % SAMPLE_NUMBER] = rssiValue;
                        index++;
                    }
                }
        }
    };
    
    /**
     * Integer mean over the filled slots, at most SAMPLE_NUMBER. The division truncates toward
     * zero, so a sum of -3251 over 50 slots gives -65.
     */
    private int getAvgRssi() {
        int sum = 0;
        for(int i = 0; i < rssiArr.length; i++) {
            sum += rssiArr[i];
        }
        // With no samples the sum is 0 and the divisor is clamped to 1, so the result is 0 rather
        // than a division by zero.
        return sum/Math.max(1, Math.min(index, rssiArr.length));
    }
    
    /**
     * Reads the first two characters of the reply: "LA" is logged as a successful login and "LN"
     * closes the screen, while anything else is ignored. res must be non-null and at least two
     * characters long, or substring throws.
     */
    private void dataAvailable(String res) {
        int request = 0;
        Log.d(TAG, "res: " + res);
        String prefix = res.substring(0, 2);
        switch (prefix) {
        case "LA":
            request = 0;
            break;
        case "LN":
            request = 1;
            break;
        default:
            request = -1;
        }
        
        switch (request) {
        case 0:
            Log.d(TAG, "Login Successful");
            break;
        case 1:
            Log.d(TAG, "Login Failure");
            finish();
            break;
      
        }
    }
    
    
    
    /**
     * Lists exactly the five actions that mGattUpdateReceiver tells apart.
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
    
    public void onCheckboxClicked(View view) {
        ((CheckBox) view).isChecked();
        view.getId();
    }
    
    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
        
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The inverse of the mapping in onCreate, so seek bar 40 gives 70 and the label "RSSI:
            // -70".
            progressChanged = progress + 30;
            rssiTv.setText("RSSI: -" + progressChanged);
            
        }
    };
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending watchdog and sampling runnables so none of them touches the dialog or the
        // service after the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        unbindService();
    }
    
    /**
     * Disconnects, unregisters the receiver and unbinds only while a service reference is held.
     */
    private void unbindService() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService = null;
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        mSettingsManager = SettingsManager.getInstance(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs whenever this screen returns to the front, including on return from the advanced
        // screen, so broadcasts are handled again.
        onAdvanced = false;
    }
    
    @Override
    public void onBackPressed() {
        // Returns the in-memory vehicle with RESULT_OK even without Save, so a measured value
        // already written to the database also reaches the caller.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("set_proximity_data_return",
                Parcels.wrap(mVehicle));
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }
   
}
