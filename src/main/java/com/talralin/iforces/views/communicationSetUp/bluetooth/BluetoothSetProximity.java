/*
 * Runs the smart-entry calibration screen for one vehicle: it shows the vehicle's stored unlock
 * distance, locking margin and proximity switch, and lets the user measure new values over
 * Bluetooth LE and save them. Tapping calibrate leads to enableBluetooth, which binds
 * BluetoothLEService and registers mGattUpdateReceiver. The service callback and the GATT
 * broadcasts then drive step through connect, service discovery, login and RSSI polling. RSSI
 * broadcasts fill a 16-slot buffer whose average becomes currentRssi. calibrationSM reads
 * currentRssi after two timed waits to set unlockRssi and lockRssi, and the save button writes
 * both to the vehicle database.
 */
package com.talralin.iforces.views.communicationSetUp.bluetooth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.talralin.iforces.R;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.VehicleDBHelper;
import com.talralin.iforces.services.BluetoothLEService;
import com.talralin.iforces.utility.AES;
import com.talralin.iforces.views.BaseActivity;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import org.parceler.Parcels;

public class BluetoothSetProximity extends BaseActivity {
    /**
     * Offset between the unlock seek bar's progress and the unlock RSSI value, so progress 45
     * means an unlock value of 75; it is also subtracted before the live RSSI bar is set.
     */
    public static final int INITIAL_RSSI_VALUE = 30;
    /**
     * Delay in milliseconds used both for the connection timeout and for each calibration
     * measurement window, during which RSSI broadcasts keep updating the running average.
     */
    public static final int AVERAGING_TIME = 5000;
    private static final String TAG = BluetoothSetProximity.class.getSimpleName();
    /**
     * Request code for the system enable-Bluetooth prompt, matched in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Size of the RSSI ring buffer that getAverage averages over.
     */
    private final int SAMPLE = 16;
    /**
     * Ring buffer of positive RSSI readings, indexed by count modulo SAMPLE; slots not yet written
     * stay 0 and add nothing to the sum.
     */
    private int[] rssiArr = new int[SAMPLE];
    private int rssiTotal = 0;
    /**
     * Records the last login outcome from step; it is written but not read anywhere in this class.
     */
    private int login = State.UNLOGIN;
    private int state = State.SERVICE_UNSTARTED;
    /**
     * Set only by the GATT connected and disconnected broadcasts; calibrationSM refuses to run any
     * calibration step while it is false.
     */
    private boolean isBLEConnected = false;
    private BluetoothLEService mBluetoothLeService;
    /**
     * Unlock threshold in positive RSSI units; loaded from the vehicle in onCreate, replaced by
     * calibration or by the unlock seek bar, and written on save.
     */
    private Integer unlockRssi;
    /**
     * Locking margin, the extra RSSI beyond unlockRssi measured at the far position; loaded in
     * onCreate, set by calibration or the locking seek bar, and written on save.
     */
    private Integer lockRssi;
    /**
     * Latest averaged RSSI from getAverage; the calibration timers read it when their wait ends,
     * so it reflects readings gathered during the wait.
     */
    private int currentRssi;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Receives the bound BluetoothLEService; a successful initialize moves the screen to
     * SERVICE_STARTED, which starts the connection to the vehicle.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "BLE SERVICE STARTED!");
            mBluetoothLeService = ((BluetoothLEService.LocalBinder) service)
                    .getService();
            // When initialization fails the activity closes instead of trying to connect.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                Toast.makeText(BluetoothSetProximity.this, "Unable to initialize Bluetooth", Toast.LENGTH_SHORT).show();
                finish();
            } else step(State.SERVICE_STARTED);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "BLE SERVICE STOP!");
            // Clearing the reference makes a later unbindService call skip its disconnect,
            // unregister and unbind steps.
            mBluetoothLeService = null;
        }
    };
    /**
     * Number of RSSI readings taken, bounded by the wrap below; it picks the next buffer slot and
     * tells getAverage whether the buffer is full yet.
     */
    private int count = 0;
    private int rssiValue;
    private final Handler mHandler = new Handler();
    /**
     * Turns the BLE service's broadcasts into state changes: connection events and service
     * discovery go to step, read data goes to dataAvailable, and RSSI updates refresh the average,
     * the live bar and the chart.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "gattupdate: " + action);
            if ("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "GATT CONNECTED!");
                // calibrationSM checks this flag, so calibration can only go ahead after this
                // broadcast.
                isBLEConnected = true;
                step(State.STATE_CONNECTED);
            } else if ("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                Log.d(TAG, "GATT DISCONNECTED!");
                isBLEConnected = false;
                step(State.STATE_DISCONNECTED);
            } else if ("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                Log.d(TAG, "SERVICES DISCOVERED!");
                step(State.SERVICE_DISCOVERED);
            } else if ("com.talralin.iforces.dfbluetooth.le.ACTION_READ_DATA_AVAILABLE"
                    .equals(action)) {
                // The login reply from the vehicle; dataAvailable decides from it whether login
                // failed or succeeded.
                String res = intent.getStringExtra("com.talralin.iforces.dfbluetooth.le.EXTRA_DATA");
                dataAvailable(res);
            } else if ("com.talralin.iforces.dfbluetooth.le.ACTION_RSSI_UPDATE".equals(action)) {
                rssiValue = intent
                        .getIntExtra("com.talralin.iforces.dfbluetooth.le.EXTRA_DATA", 0);
                // The absolute value is stored so that a larger number means a weaker signal,
                // which the FAR and NEAR thresholds in calibrationSM assume.
                rssiValue = Math.abs(rssiValue);
                // Example: the 17th reading (count 16) overwrites slot 0, so the buffer always
                // holds the latest 16 readings once it is full.
                rssiArr[(count % SAMPLE)] = rssiValue;
                count++;
                // Once the buffer is full, count cycles between 16 and 159. Both 160 and 16 give
                // slot 0 modulo 16, so the write order is unbroken, the count can't overflow, and
                // getAverage keeps dividing by SAMPLE.
                if (count == SAMPLE * 10) count = SAMPLE;
                currentRssi = getAverage();
                // The live bar uses the same 30-unit offset as the unlock bar, so an average of 62
                // shows as progress 32.
                currentRssiSb.setProgress(currentRssi - INITIAL_RSSI_VALUE);
                currentRssiTv.setText("Distance Now : " + currentRssi);
                // The chart plots each raw reading, not the average.
                addEntry(rssiValue);
           }
        }
    };
    private SettingsManager mSettingsManager;
    private Vehicle mVehicle;
    private VehicleDBHelper mVehicleDBHelper;
    private String mVehicleId;
    private LineChart mChart;
    private Switch proximityCb;

    private SeekBar unlockRssiSb, lockingRssiSb, currentRssiSb;
    private Button saveBt, cancelBt, calibrateBt;
    private TextView setPocketTv, setRssiTv, currentRssiTv;
    private LinearLayout frame;
    /**
     * Becomes true only on LOGIN_SUCCESS and false on disconnect; the connection timeout posted in
     * step reads it to decide whether to give up.
     */
    private boolean isConnected = false;
    /**
     * Single spinner shared by the connect and calibration steps; step and calibrationSM change
     * its message and expect it to exist, and progressDialog replaces it with a new one.
     */
    private ProgressDialog calibrationDialog;

    /**
     * Collects one ErrorCode letter per calibration check, so a full run yields two letters such
     * as "AF"; it is shown in the failure dialogs and cleared when a run ends.
     */
    String debugCode = "";

    /**
     * Set UP - Screen
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_set_proximity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Smart Entry Settings");
        frame = (LinearLayout) findViewById(R.id.frame);
        currentRssiSb = (SeekBar) findViewById(R.id.currentRssiSb);
        unlockRssiSb = (SeekBar) findViewById(R.id.setRssiSb);
        setPocketTv = (TextView) findViewById(R.id.setPocketTv);
        lockingRssiSb = (SeekBar) findViewById(R.id.setPocketSb);
        saveBt = (Button) findViewById(R.id.saveBt);
        cancelBt = (Button) findViewById(R.id.cancelBt);
        calibrateBt = (Button) findViewById(R.id.calibrateButton);
        proximityCb = (Switch) findViewById(R.id.switch_proximity);
        currentRssiTv = (TextView) findViewById(R.id.currentRssiTv);
        setRssiTv = (TextView) findViewById(R.id.setRssiTv);
        saveBt.setOnClickListener(onClickListener);
        cancelBt.setOnClickListener(onClickListener);
        calibrateBt.setOnLongClickListener(onLongClickListener);
        currentRssiTv.setOnClickListener(onClickListener);
        calibrateBt.setOnClickListener(onClickListener);
        unlockRssiSb.setOnSeekBarChangeListener(onSetRssiSeekBarChangeListener);
        lockingRssiSb.setOnSeekBarChangeListener(onSetPocketSeekBarChangeListener);
        // The manual adjustment frame stays hidden until the calibrate button is long-pressed, and
        // the cancel button is never shown on this screen.
        frame.setVisibility(View.GONE);
        cancelBt.setVisibility(View.GONE);
        mVehicleDBHelper = VehicleDBHelper.getInstance(this);
        // The caller must supply the vehicle id in this extra; the vehicle record loaded with it
        // supplies the thresholds, the MAC address and the BLE password.
        mVehicleId = getIntent().getStringExtra("vehicle_id");
        mVehicle = mVehicleDBHelper.getVehicleDetails(mVehicleId);
        // A missing or zero stored unlock value falls back to 75, the top of the range that
        // calibration accepts.
        if (mVehicle.getBleRSSI() == null || mVehicle.getBleRSSI() == 0) {
            unlockRssi = 75;
        } else {
            unlockRssi = mVehicle.getBleRSSI();
        }
        // A missing or zero stored margin falls back to 10, inside the 8 to 16 range that
        // calibration accepts.
        if (mVehicle.getBleMargin() == null || mVehicle.getBleMargin() == 0) {
            lockRssi = 10;
        } else {
            lockRssi = mVehicle.getBleMargin();
        }
        // The current RSSI bar is display only
        currentRssiSb.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        lockingRssiSb.setProgress(lockRssi);
        unlockRssiSb.setProgress(unlockRssi - INITIAL_RSSI_VALUE);
        proximityCb.setChecked(mVehicle.isBleProximity());
        // The switch changes only the in-memory vehicle; that change reaches the caller through
        // the result set in onBackPressed or on save, not through a database write here.
        proximityCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mVehicle.setBleProximity(true);
                } else {
                    mVehicle.setBleProximity(false);
                }
            }
        });
        mChart = (LineChart) findViewById(R.id.chart1);
        mChart.setVisibility(View.GONE);
        // The chart starts hidden and gets its empty data object now, because addEntry only adds
        // points when chart data is present; tapping the live RSSI text shows it.
        initChart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // finishActivity and the save button both use mSettingsManager, so they rely on onStart
        // having run first.
        mSettingsManager = SettingsManager.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending timeout or calibration runnable so none of them runs after the
        // activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        dismissProgressDialog();
        unbindService();
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        // Back navigation returns the vehicle under a different extra key than the save path, and
        // it writes nothing to the database.
        returnIntent.putExtra("set_proximity_advanced_data_return", Parcels.wrap(mVehicle));
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    /**
     * Enable Bluetooth LE Service
     **/
    private void enableBluetooth() {
        // Checks for BLE hardware and an adapter, asks the user to enable Bluetooth if it is off,
        // then binds the service and registers the broadcast receiver; the retry button of the
        // connection-timeout dialog calls it again.
        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
                    .show();
            finish();
            return;
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this,
                    R.string.error_bluetooth_not_supported,
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The enable prompt is asynchronous and the bind below proceeds at once; declining the
        // prompt closes the activity through onActivityResult.
        if (!mBluetoothAdapter.isEnabled()) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
        // BIND_AUTO_CREATE creates the service if needed; the connection callback above continues
        // the flow once the binding is made.
        Intent gattServiceIntent = new Intent(this, BluetoothLEService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // The receiver accepts only broadcasts sent by holders of this app permission.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), "com.talralin.iforces.permission.BLE_DATA", null);
    }

    /**
     * Lists the five service actions that mGattUpdateReceiver handles; a new action needs both an
     * entry here and a branch in onReceive.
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
     * UnBind Bluetooth LE Service
     **/
    private void unbindService() {
        // Only acts while a service reference is held, and clears it first, so repeated calls from
        // timeouts, calibration endings and onDestroy do the teardown at most once per binding.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService = null;
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "get on activity request code = " + requestCode);
        // Only a cancelled enable-Bluetooth request closes the screen; other results are ignored.
        if (resultCode == Activity.RESULT_CANCELED && requestCode == REQUEST_ENABLE_BT) {
            finish();
        }
    }

    /**
     * Reads the login reply: a reply starting with "LN" means login failed, and a 32-character
     * reply that passes AES.isKey means login succeeded. Any other reply changes nothing, which
     * leaves the connection timeout to decide.
     */
    private void dataAvailable(String res) {
        Log.d(TAG, "res: " + res);
        if (res.substring(0, 2).equals("LN")) {
            Log.i(TAG, "Login Failed");
            step(State.LOGIN_FAILED);
        } else {
            Log.d(TAG, "isKey: " + AES.isKey(res) + " " + res.length());
            if (AES.isKey(res) && res.length() == 32) {
                step(State.LOGIN_SUCCESS);
            }
        }
    }

    /**
     * Creates and shows a new spinner that can't be cancelled and stores it in calibrationDialog,
     * so later setMessage calls and dismissProgressDialog act on this instance.
     */
    private void progressDialog(String msg) {
        calibrationDialog = new ProgressDialog(this);
        calibrationDialog.setMessage(msg);
        calibrationDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        calibrationDialog.setCancelable(false);
        calibrationDialog.setIndeterminate(true);
        calibrationDialog.show();
    }

    /**
     * Does nothing when no dialog was created or it is already closed, so it is safe to call from
     * several paths.
     */
    private void dismissProgressDialog() {
        if (calibrationDialog != null && calibrationDialog.isShowing()) {
            calibrationDialog.dismiss();
        }
    }

    /**
     * Records the new connection state and runs the action for it. Only SERVICE_STARTED,
     * STATE_CONNECTED, LOGIN_SUCCESS, LOGIN_FAILED, STATE_DISCONNECTED and SERVICE_DISCOVERED do
     * anything; the other State values are only stored.
     */
    private void step(int state) {
        this.state = state;
        switch (this.state) {
            case State.SERVICE_UNSTARTED:
                break;
            case State.SERVICE_STARTED:
                // Connects to the MAC address stored for the vehicle; a false return is only
                // logged, and the timeout below then handles the failure.
                boolean res = mBluetoothLeService.connect(mVehicle.getBleMacAddress());
                if (!res) {
                    Log.wtf(TAG, "Unable to connect");
                }
                // This dialog must exist before the connected broadcast arrives, because
                // STATE_CONNECTED changes its message.
                progressDialog("Trying to connect.");
                // isConnected turns true only on LOGIN_SUCCESS. If login has not completed within
                // 5000 ms, the service is unbound and the user is offered a retry that runs
                // enableBluetooth again.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnected) {
                            unbindService();
                            dismissProgressDialog();
                            AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothSetProximity.this, R.style.AODBlackAlertDialogStyle);
                            builder.setTitle(R.string.unable_to_find_device);
                            builder.setMessage(R.string.disable_smart_entry);
                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    enableBluetooth();
                                }
                            });
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            builder.show();
                        }
                    }
                }, AVERAGING_TIME);
                break;
            case State.SERVICE_STARTING:
                break;
            case State.STATE_CONNECTING:
                break;
            case State.STATE_CONNECTED:
                // Relies on the spinner created in SERVICE_STARTED.
                calibrationDialog.setMessage("Connected");
                break;
            case State.LOGINING:
                break;
            case State.UNLOGIN:
                break;
            // Setting isConnected here stops the pending connection timeout from tearing down the
            // link; RSSI polling starts before calibration so readings are already arriving during
            // the first 5-second wait.
            case State.LOGIN_SUCCESS:
                isConnected = true;
                login = State.LOGIN_SUCCESS;
                mBluetoothLeService.startGetRssi();
                calibrationSM(CalibrationState.UNLOCK_CHECK);
                break;
            // A failed login only shows a toast and leaves the link open, so the timeout posted in
            // SERVICE_STARTED later unbinds the service and offers a retry.
            case State.LOGIN_FAILED:
                login = State.LOGIN_FAILED;
                Toast.makeText(this, "Login Failed", Toast.LENGTH_SHORT).show();
                break;
            // Any disconnect, even in the middle of calibration, closes the screen through
            // finishActivity without saving.
            case State.STATE_DISCONNECTED:
                isConnected = false;
                Toast.makeText(this, "Disconnected", Toast.LENGTH_SHORT).show();
                finishActivity();
                break;
            // After notifications are turned on, the login request is sent: the "FLG" prefix
            // followed by the vehicle's BLE password twice. The reply comes back through
            // ACTION_READ_DATA_AVAILABLE to dataAvailable.
            case State.SERVICE_DISCOVERED:
                mBluetoothLeService.enableNotification();
                String sentStr = "FLG"
                        + mVehicle.getBlePassword() +
                        mVehicle.getBlePassword();
                mBluetoothLeService.sendO(sentStr);
                break;
        }
    }

    /**
     * Two-stage calibration. Each check waits AVERAGING_TIME and then judges currentRssi, and the
     * result dialogs chain UNLOCK_CHECK to LOCK_CHECK through their OK buttons. Both lock outcomes
     * end the run and unbind the service.
     */
    private void calibrationSM(int state) {
        // This check runs on every step, including the ones fired later from dialog buttons, so a
        // link lost halfway through stops the chain at that point.
        if (!isBLEConnected) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothSetProximity.this, R.style.AODBlackAlertDialogStyle);
            builder.setTitle("BLE Disconnected. Please try again.");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        } else {
            switch (state) {
                case CalibrationState.UNLOCK_CHECK:
                    // Reuses the spinner that was opened when the connection started, rather than
                    // creating a new one.
                    calibrationDialog.setMessage("Checking...");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            // Example: an average of 62 is accepted, so unlockRssi becomes 62 and
                            // the code gets "A"; an average of 80 is recorded as "F" and 45 as
                            // "N", and both fall back to 75.
                            if ((currentRssi >= 50) && (currentRssi <= 75)) {
                                debugCode += ErrorCode.ACCEPTABLE;
                                unlockRssi = currentRssi;
                                calibrationSM(CalibrationState.UNLOCK_SUCCESS);
                            } else {
                                if (currentRssi >= 76)
                                    debugCode += ErrorCode.FAR;
                                else debugCode += ErrorCode.NEAR;
                                unlockRssi = 75;
                                calibrationSM(CalibrationState.UNLOCK_FAILED);
                            }
                            // Updating the bar also runs its listener, which sets unlockRssi to
                            // the progress plus 30, the same value.
                            unlockRssiSb.setProgress(unlockRssi - INITIAL_RSSI_VALUE);
                        }
                    }, AVERAGING_TIME);
                    break;
                // Asks the user to move to the far position; LOCK_CHECK only starts when OK is
                // pressed, so the user decides when the second measurement begins.
                case CalibrationState.UNLOCK_SUCCESS:
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AODBlackAlertDialogStyle);
                    builder.setTitle("Please stand 6 to 8 metres from car..");
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            calibrationSM(CalibrationState.LOCK_CHECK);
                        }
                    });
                    builder.show();
                    break;
                // A failed unlock check still goes on to the lock check, and debugCode is kept so
                // the final dialog shows both letters.
                case CalibrationState.UNLOCK_FAILED:
                    dismissProgressDialog();
                    builder = new AlertDialog.Builder(this, R.style.AODBlackAlertDialogStyle);
                    builder.setTitle("Inconsistency may occur during unlock. Code : " + debugCode);
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            calibrationSM(CalibrationState.LOCK_CHECK);
                        }
                    });
                    builder.show();
                    break;
                case CalibrationState.LOCK_CHECK:
                    // A new spinner is needed because UNLOCK_CHECK's timer dismissed the earlier
                    // one.
                    progressDialog("Checking...");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            // The margin is the signal drop between the unlock position and the
                            // far position. Example: unlockRssi 62 and currentRssi 73 give a
                            // margin of 11, which is accepted as lockRssi.
                            int margin = currentRssi - unlockRssi;
                            // Margins from 8 to 16 are accepted; above 16 adds "F" and below 8,
                            // negative values included, adds "N", and both fall back to 10.
                            if ((margin >= 8) && (margin <= 16)) {
                                debugCode += ErrorCode.ACCEPTABLE;
                                lockRssi = margin;
                                calibrationSM(CalibrationState.LOCK_SUCCESS);
                            } else {
                                if (margin > 16)
                                    debugCode += ErrorCode.FAR;
                                else debugCode += ErrorCode.NEAR;
                                lockRssi = 10;
                                calibrationSM(CalibrationState.LOCK_FAILED);
                            }
                            lockingRssiSb.setProgress(lockRssi);
                        }
                    }, AVERAGING_TIME);
                    break;
                // Ends the run: the service is unbound, the codes are shown and debugCode is
                // reset. The fallback values remain on the seek bars until saved.
                case CalibrationState.LOCK_FAILED:
                    dismissProgressDialog();
                    unbindService();
                    showStringDialog("Inconsistency may occur during lock.Please check bluetooth device placement. Code : " + debugCode);
                    debugCode = "";
                    break;
                // Ends the run as LOCK_FAILED does; the measured values are only stored when the
                // user presses save.
                case CalibrationState.LOCK_SUCCESS:
                    dismissProgressDialog();
                    unbindService();
                    builder = new AlertDialog.Builder(this, R.style.AODBlackAlertDialogStyle);
                    builder.setTitle("Checking success. Smart entry optimum settings.");
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                            .show();
                    debugCode = "";
                    break;
            }
        }
    }

    /**
     * Shows a message dialog that can't be cancelled and whose OK button does nothing else.
     */
    private void showStringDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AODBlackAlertDialogStyle);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }


    /**
     * Save path: returns the updated vehicle to the caller under the save result key and closes
     * the screen.
     */
    private void finishActivitySendResult(Vehicle vehicle) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("set_proximity_data_return", Parcels.wrap(vehicle));
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Closes without a result intent after setting the app status flag; used by cancel and by a
     * BLE disconnect.
     */
    private void finishActivity() {
        mSettingsManager.setAppStatus(true);
        finish();
    }

    /**
     * Connection states passed to step. The values are not in order of the flow; step matches them
     * only by value.
     */
    public class State {
        private static final int SERVICE_UNSTARTED = 0, SERVICE_STARTED = 2, STATE_CONNECTED = 4,
                LOGIN_SUCCESS = 8, LOGIN_FAILED = 9, STATE_DISCONNECTED = 10, SERVICE_DISCOVERED = 11,
                SERVICE_STARTING = 1, STATE_CONNECTING = 3, LOGINING = 7, UNLOGIN = 6;
    }

    /**
     * Stages of calibrationSM; each value is passed either by the previous stage's timer or by the
     * OK button of its dialog.
     */
    public class CalibrationState {
        private static final int LOCK_CHECK = 0,
                UNLOCK_CHECK = 1,
                UNLOCK_SUCCESS = 2,
                UNLOCK_FAILED = 3,
                LOCK_SUCCESS = 4,
                LOCK_FAILED = 5;
    }

    /**
     * One-letter results appended to debugCode for each calibration check.
     */
    public class ErrorCode {
        private static final String ACCEPTABLE = "A",
                FAR = "F",
                NEAR = "N";
    }

    /**
     * A long press on calibrate reveals the manual adjustment frame that was hidden in onCreate.
     */
    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.calibrateButton:
                    frame.setVisibility(View.VISIBLE);
                    break;
            }
            return true;
        }
    };
    /**
     * Handles the calibrate, cancel, live RSSI text and save clicks, which are all registered in
     * onCreate.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.calibrateButton:
                    // Asks the user to stand at the near position first; Bluetooth is only started
                    // from the OK button, so the first measurement is taken from there.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothSetProximity.this, R.style.AODBlackAlertDialogStyle);
                    builder.setCancelable(false);
                    builder.setTitle("Please stand 2 to 3 metres from car..");
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    enableBluetooth();
                                }
                            });
                    builder.show();
                    break;
                // Leaves without saving and without a result intent.
                case R.id.cancelBt:
                    finishActivity();
                    break;
                // Tapping the live RSSI text shows or hides the chart of raw readings.
                case R.id.currentRssiTv:
                    if (mChart.getVisibility() == View.VISIBLE) {
                        mChart.setVisibility(View.GONE);
                    } else mChart.setVisibility(View.VISIBLE);
                    break;
                // Saves whatever values are current, whether they came from calibration, the seek
                // bars or the values loaded in onCreate, to both the in-memory vehicle and the
                // database before returning.
                case R.id.saveBt:
                    mSettingsManager.setAppStatus(true);
                    mVehicle.setBleRSSI(unlockRssi);
                    mVehicle.setBleMargin(lockRssi);
                    // The locking margin is stored in the "blePocketRSSI" column, while the
                    // vehicle object's setter is setBleMargin.
                    mVehicleDBHelper.updateSingleColumn(mVehicleId, "bleRSSI", unlockRssi);
                    mVehicleDBHelper.updateSingleColumn(mVehicleId, "blePocketRSSI", lockRssi);
                    finishActivitySendResult(mVehicle);
                    break;
            }
        }
    };

    /**
     * Keeps unlockRssi equal to the bar's progress plus 30, whether the change came from the user
     * or from setProgress in code.
     */
    SeekBar.OnSeekBarChangeListener onSetRssiSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            unlockRssi = progress + INITIAL_RSSI_VALUE;
            setRssiTv.setText("Unlock Distance : " + (progress + INITIAL_RSSI_VALUE));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * The locking margin equals the progress directly, with no offset.
     */
    SeekBar.OnSeekBarChangeListener onSetPocketSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            lockRssi = progress;
            setPocketTv.setText("Locking Margin : " + progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Averages the buffer: the sum covers all 16 slots, but before the buffer fills it is divided
     * by count instead. Example: readings 60, 64 and 62 with the other slots at 0 give 186 / 3 =
     * 62. The receiver increments count before calling this, so count is at least 1.
     */
    private int getAverage() {
        int i, sum = 0, avg;

        for (i = 0; i < rssiArr.length; i++) {
            sum += rssiArr[i];
        }
        if (count < SAMPLE) avg = sum / count;
        else avg = sum / SAMPLE;
        return avg;
    }

    /**
     * Sets up the chart with touch, drag and scale enabled, the legend, an X axis without grid
     * lines and a left axis only; addEntry depends on the empty LineData set here.
     */
    private void initChart() {
        mChart.setTouchEnabled(true);
        mChart.setDescription("RSSI");
        // enable scaling and dragging
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);

        mChart.setDrawGridBackground(false);

        // set an alternative background color
        mChart.setBackgroundColor(Color.LTGRAY);

        // add an empty dataset
        LineData data = new LineData();
        data.setValueTextColor(Color.WHITE);
        mChart.setData(data);

        // get the legend (only possible after setting data)
        Legend l = mChart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTextColor(Color.WHITE);

        XAxis xl = mChart.getXAxis();
        xl.setTextColor(Color.WHITE);
        xl.setDrawGridLines(false);
        xl.setAvoidFirstLastClipping(true);
        xl.setEnabled(true);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setDrawGridLines(true);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    /**
     * Adds one raw reading to data set 0, creating that set on first use. The X value is the set's
     * current entry count, so points are spaced one apart.
     */
    private void addEntry(int entryData) {

        LineData data = mChart.getData();

        if (data != null) {

            ILineDataSet set = data.getDataSetByIndex(0);

            if (set == null) {
                set = createSet();
                data.addDataSet(set);
            }

            data.addEntry(new Entry(set.getEntryCount(), entryData), 0);
            data.notifyDataChanged();

            // let the chart know it's data has changed
            mChart.notifyDataSetChanged();
            // Keeps at most 120 points in view and scrolls to the newest one, so the chart follows
            // the live readings.
            mChart.setVisibleXRangeMaximum(120);
            mChart.moveViewToX(data.getEntryCount());


        }
    }

    /**
     * Builds the single "RSSI Data" line drawn against the left axis, with its colours, sizes and
     * value labels turned off.
     */
    private LineDataSet createSet() {

        LineDataSet set = new LineDataSet(null, "RSSI Data");
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(ColorTemplate.getHoloBlue());
        set.setCircleColor(Color.WHITE);
        set.setLineWidth(2f);
        set.setCircleRadius(4f);
        set.setFillAlpha(65);
        set.setFillColor(ColorTemplate.getHoloBlue());
        set.setHighLightColor(Color.rgb(244, 117, 117));
        set.setValueTextColor(Color.WHITE);
        set.setValueTextSize(9f);
        set.setDrawValues(false);
        return set;
    }
}
