/*
 * Runs the app's main screen: a three-page swipe pager, plus the logic that turns remote-control
 * button presses into vehicle commands. Presses arrive as SingleMessageEvent posts on the
 * EventBus, from in-app buttons or from widget and notification broadcasts, and are handled in
 * handleCustomRemoteEvent. That method chooses a channel with getConnectivity: a Bluetooth LE
 * link, the server over mobile data, or a prepared SMS. Vehicle state comes back three ways: BLE
 * data broadcasts parsed by readDataAvailable, push messages, and a REST lookup, and is
 * republished as status and location events. Shared fields such as mVehicle, mVehicleOnline,
 * mDidManualControl and the bound service references connect these paths; services are bound in
 * onCreate and released in onDestroy.
 */
package com.talralin.iforces.views;

import android.app.Activity;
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ToxicBakery.viewpager.transforms.DefaultTransformer;
import com.talralin.iforces.CustomViewPager;
import com.talralin.iforces.R;
import com.talralin.iforces.adapter.SectionsPagerAdapter;
import com.talralin.iforces.data.LocationEvent;
import com.talralin.iforces.data.SMSDisplayEvent;
import com.talralin.iforces.data.SingleMessageEvent;
import com.talralin.iforces.data.StatusEvent;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.data.VehicleDataEvent;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.VehicleDBHelper;
import com.talralin.iforces.rest.NetworkUtil;
import com.talralin.iforces.rest.model.GCMVehicleStatus;
import com.talralin.iforces.rest.model.VehicleDetailsResponse;
import com.talralin.iforces.services.BluetoothLEService;
import com.talralin.iforces.services.GCMRegistrationIntentService;
import com.talralin.iforces.services.GPRSService;
import com.talralin.iforces.services.SMSService;
import com.talralin.iforces.utility.DateUtil;
import com.talralin.iforces.utility.DialogFactory;
import com.talralin.iforces.utility.NotificationUtility;
import com.talralin.iforces.utility.Util;
import com.talralin.iforces.views.customView.CommandListDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the vehicle-selection callback, so onCarPicked is the entry point that loads a
 * vehicle, resets per-vehicle state and starts its connections.
 */
public class MainActivity extends BaseActivity implements RemoteFragment.onCarItemSelectedListener {

    /**
     * Both action names serve as LocalBroadcastManager filter actions in registerGcmReceiver;
     * MESSAGE_RECEIVED is also compared against the launch intent's action in initGCM.
     */
    public static final String GCM_REGISTRATION_PROCESS = "registration";
    public static final String MESSAGE_RECEIVED = "message_received";
    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code for the system enable-Bluetooth screen; onActivityResult matches it to detect a
     * refusal.
     */
    private final static int REQUEST_ENABLE_BT = 1;
    /**
     * Channel codes returned by getConnectivity, in priority order; every command switch treats
     * anything but CONN_BLUE and CONN_GPRS through its default branch, which is the SMS path.
     */
    private static final int CONN_BLUE = 1;
    private static final int CONN_GPRS = 2;
    private static final int CONN_SMS = 3;

    private RemoteFragment mRemoteFragment;
    private StatusFragment mStatusFragment;
    private MapFragment mMapFragment;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private CustomViewPager mViewPager;

    private SettingsManager mSettingsManager;
    private SMSService mSMSService;
    private GPRSService mGPRSService;
    private BluetoothLEService mBluetoothLeService;
    private BluetoothAdapter mBluetoothAdapter;

    private VehicleDBHelper mVehicleDBHelper;

    private VehicleDetailsResponse mVehicleDetails;
    private GCMVehicleStatus mGCMVehicleStatus;

    /**
     * Holds the most recently created polling runnable so stopStatusUpdate can remove it from the
     * handler.
     */
    Runnable statusUpdater;

    /**
     * Set in the service connection callbacks; onDestroy checks them so it only unbinds services
     * whose connection actually completed.
     */
    boolean mSMSBound = false;
    boolean mGPRSBound = false;
    /**
     * While true, mGattUpdateReceiver ignores every BLE broadcast; STOP_SCAN sets it and onResume
     * clears it.
     */
    private boolean onSettingsMode = false;
    /**
     * Starts as an empty Vehicle rather than null, is replaced from the database on pick, resume
     * or BLE bind, and becomes null when the selection is cleared, so most readers check for null
     * first.
     */
    private Vehicle mVehicle = new Vehicle();
    /**
     * Database key of the selected vehicle; onResume and the BLE service connection use it to
     * reload mVehicle and reconnect.
     */
    private String mVehicleId;

    /**
     * State codes returned by checkProximity; DECIDING is only returned when no vehicle is
     * selected.
     */
    private int PROXIMITY_STATE_OUT = 1;
    private int PROXIMITY_STATE_IN = 2;
    private int PROXIMITY_STATE_DECIDING = 3;

    /**
     * Reflects the server's last report for the selected vehicle; it decides whether a GPRS
     * command is downgraded to SMS and whether the signal icon shows the internet symbol.
     */
    boolean mVehicleOnline = false;
    /**
     * Set by manual lock or unlock; while true, the RSSI handler sends no automatic proximity
     * commands. It is cleared when the vehicle is picked, on GATT connect or disconnect, and when
     * proximity reports out of range.
     */
    boolean mDidManualControl = false;

    private SpeakBtnState speakBtnState = SpeakBtnState.READY;

    private NotificationUtility mNotificationUtility;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Register EventBus
        EventBus.getDefault().register(this);

        //Singleton instantiation
        mSettingsManager = SettingsManager.getInstance(this);
        // Both helpers are obtained through getInstance and must exist before initGCM and the
        // pager run, because those read server login state and vehicle records.
        mVehicleDBHelper = VehicleDBHelper.getInstance(this);

        //Bind Services
        Intent sms_intent = new Intent(this, SMSService.class);
        // Binding is asynchronous: mSMSService stays null until mSMSConnection.onServiceConnected
        // runs, which also sets mSMSBound for onDestroy.
        bindService(sms_intent, mSMSConnection, Context.BIND_AUTO_CREATE);

        //Bind Services
        Intent gprs_intent = new Intent(this, GPRSService.class);
        // Same asynchronous binding for the GPRS service; any command routed to CONN_GPRS before
        // onServiceConnected runs would find mGPRSService still null.
        bindService(gprs_intent, mGPRSConnection, Context.BIND_AUTO_CREATE);

        //Register Receiver, for the app's own widget and notification broadcasts only
        registerReceiver(mAppWidgetNotificationReceiver, makeWidgetNotificationIntentFilter(),
                "com.talralin.iforces.permission.REMOTE_CONTROL", null);

        //Register Bluetooth adapter receiver
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Adapter on/off broadcasts drive the BLE service lifecycle: switching Bluetooth on binds
        // the service and switching it off unbinds it, see mBluetoothAdapterReceiver.
        registerReceiver(mBluetoothAdapterReceiver, filter);

        //Initialize GCM Service
        initGCM();

        // Create the adapter that will return a fragment for each of the main application screen
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager to the sections adapter.
        mViewPager = (CustomViewPager) findViewById(R.id.container);
        // The adapter supplies one fragment per page; the fragment references used here are
        // fetched lazily in viewpagerListener.onPageScrolled, so they can be null until the pager
        // first scrolls.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setPageTransformer(true, new DefaultTransformer());
        mViewPager.setSwipeable(true);
        // Opens on page index 1; pages 0 and 2 get special handling in onPageSelected, map refresh
        // and BLE status polling respectively.
        mViewPager.setCurrentItem(1);
        prevPage = 1;

        // The listener both caches fragment references and starts or stops the one-second BLE
        // status poll when the page changes.
        mViewPager.addOnPageChangeListener(viewpagerListener);

        // A RemoteException while creating the notification helper is rethrown unchecked, so the
        // activity fails to start rather than running without notifications.
        try {
            mNotificationUtility = new NotificationUtility(this);
        } catch (RemoteException e) {
            throw new IllegalStateException("Could not create a notification manager", e);
        }
    }

    // Register GCM Service
    private void initGCM() {
        // Push setup only happens when Play Services are usable and the user has a server session;
        // otherwise neither the local receiver nor the registration service is started.
        if (checkPlayServices() && mSettingsManager.getServerIsLoggedIn()) {
            registerGcmReceiver();
            startGcmRegisterService();

            //Get Notification location
            Intent gcmIntent = getIntent();

            if (gcmIntent != null) {

                // A null action means an ordinary launch; only a launch intent carrying
                // MESSAGE_RECEIVED, from a tapped push notification, is processed further.
                if (gcmIntent.getAction() == null) {
                    Log.d(TAG, "GCM INTENT NULL");
                } else if (gcmIntent.getAction().equals(MESSAGE_RECEIVED)) {
                    Log.d(TAG, "PENDING INTENT AVAILABLE");

                    try {
                        String message = gcmIntent.getStringExtra("message");
                        Gson gson = new Gson();
                        // The "message" extra holds a JSON status that Gson maps onto
                        // GCMVehicleStatus; a malformed payload throws and lands in the catch
                        // below.
                        mGCMVehicleStatus = gson.fromJson(message, GCMVehicleStatus.class);
                        if(mVehicle != null) {
                            // Status is applied only when the push concerns the currently held
                            // vehicle; the comparison calls equals on the pushed id, so a missing
                            // id throws and is reported.
                            if (mGCMVehicleStatus.getVehicleId().equals(mVehicle.getServerVehicleId())) {
                                mVehicleOnline = mGCMVehicleStatus.getOnline();
                                updateSignalIndication();
                                updateStatusFragment(mGCMVehicleStatus);
                                updateMapFragment(mGCMVehicleStatus);
                            }

                            // The alert with the plate and event text is shown whenever mVehicle
                            // is non-null, whether or not the vehicle id matched.
                            String numberPlate = gcmIntent.getStringExtra("numberPlate");
                            String event = gcmIntent.getStringExtra("event");
                            showAlertDialog(numberPlate, event);
                        }
                    } catch (Exception e) {
                        // Any failure in parsing or applying the push payload is reported to crash
                        // reporting and logged, and startup continues.
                        FirebaseCrash.report(new Exception("Init GCM Exception :" + e));
                        Log.d(TAG, "Exception :" + e);
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The persistent notification is shown only while the activity is stopped: onStop starts
        // it and onStart removes it.
        mNotificationUtility.stopNotification();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "Main Activity resume");
        super.onResume();
        // Re-enables BLE broadcast handling that a STOP_SCAN event may have paused while the user
        // was on a settings screen.
        onSettingsMode = false;

        if(mVehicleId != null) {
            // Reloads the vehicle from the database so edits made elsewhere, such as a changed MAC
            // address, take effect; it reconnects only if the service is bound and not already
            // connected, and mBluetoothConnection covers the case where binding finishes later.
            mVehicle = mVehicleDBHelper.getVehicleDetails(mVehicleId);
            if(mVehicle.getBleMacAddress()!=null){
                if(mBluetoothLeService != null) {
                    if(!mBluetoothLeService.isConnected()) {
                        mBluetoothLeService.connect(mVehicle.getBleMacAddress(), true);
                    }
                }
            }
        }
    }

    // Send SMS Command
    public void sendSMS(String simcardNumber, String password, String command) {
        // Opens the device's messaging app with the recipient and body prefilled instead of
        // sending directly, so the user still has to press send. For example, password "1234" and
        // command "LOCK" give the body "1234 LOCK".
        Uri uri = Uri.parse("smsto:" + simcardNumber);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", password + " " + command);
        // If no installed app can handle the smsto intent, the command is silently dropped.
        if (it.resolveActivity(getPackageManager()) != null) {
            startActivity(it);
        }
    }

    // Handle UI Events based on RemoteFragment command button
    @Subscribe
    public void handleCustomRemoteEvent(SingleMessageEvent event) {
        Log.d(TAG, "Handling CustomRemoteEvent : " + event.message);
        // Events are ignored until a vehicle with a number plate is selected, which also keeps the
        // dialogs below from dereferencing a null vehicle.
        if (mVehicle != null && mVehicle.getNumberPlate() != null) {
            String simcard = mVehicle.getSimcard();
            String password = mVehicle.getSmsPassword();
            // Channel choice: BLE if connected, else GPRS if data is up and the user is logged in,
            // else SMS. A GPRS choice is downgraded to SMS when the server last reported the
            // vehicle offline, so an unreachable vehicle still gets the command by text message.
            int connectivityMode = getConnectivity();

            if (connectivityMode == CONN_GPRS && !mVehicleOnline) {
                connectivityMode = CONN_SMS;
            }

            // Handles the two non-command actions. Their strings also fall through to the mapping
            // below, where they match no case, so commandId stays -1 and nothing is sent.
            switch (event.message) {
                case "COMMAND":
                    FragmentManager fm = getSupportFragmentManager();
                    CommandListDialog commandListDialog = CommandListDialog.newInstance(getString(R.string.main_command_list_dialog), mVehicle);
                    commandListDialog.setStyle(CommandListDialog.STYLE_NORMAL, R.style.dialog);
                    commandListDialog.show(fm, "command_list_fragment");
                    break;

                case "STOP_SCAN":
                    // Marks settings mode so mGattUpdateReceiver ignores the disconnect this
                    // causes; RSSI polling stops along with the link.
                    onSettingsMode = true;
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.stopGetRssi();
                    }
                    break;
            }

            //Handle Command buttons click
            int commandId = -1;
            String message = event.message;
            // Maps action strings to numeric command ids; an unrecognised string leaves -1, which
            // matches no case in the dispatch switch.
            switch (message) {

                case "LOCK":
                    commandId = 0;
                    break;
                case "UNLOCK":
                    commandId = 1;
                    break;
                case "REMOTE_START":
                    commandId = 2;
                    break;
                case "TRUNKOPEN":
                    commandId = 3;
                    break;
                case "LOCATION":
                    commandId = 4;
                    break;
                case "PANIC":
                    commandId = 5;
                    break;
                case "VALET_MODE":
                    commandId = 6;
                    break;
                case "FIND_CAR":
                    commandId = 7;
                    break;
                case "AUX_RELEASE":
                    commandId = 8;
                    break;
                case "BYPASS_SHOCK":
                    commandId = 9;
                    break;
                case "BYPASS_SHOCK_DOOR":
                    commandId = 10;
                    break;
                case "HIJACK_MODE":
                    commandId = 11;
                    break;
                case "SPEED_LIMIT":
                    commandId = 12;
                    break;
                case "CANCEL_SPEED_LIMIT":
                    commandId = 13;
                    break;
                case "ON_USAGE_MONITOR":
                    commandId = 14;
                    break;
                case "OFF_USAGE_MONITOR":
                    commandId = 15;
                    break;
                case "IMMOBILIZE":
                    commandId = 16;
                    break;
                case "FORCEIMMOBILIZE":
                    commandId = 17;
                    break;
                case "CANCELIMMOBILIZE":
                    commandId = 18;
                    break;
                case "NORMAL_MODE":
                    commandId = 19;
                    break;
                case "MAINTENANCE_MODE":
                    commandId = 20;
                    break;
                case "TRANSPORT_MODE":
                    commandId = 21;
                    break;
                case "SET_TEL_1":
                    commandId = 22;
                    break;
                case "SET_TEL_2":
                    commandId = 23;
                    break;
                case "SET_TEL_3":
                    commandId = 24;
                    break;
                case "SET_TEL_4":
                    commandId = 25;
                    break;
                case "SET_EMERGENCY_1":
                    commandId = 26;
                    break;
                case "SET_EMERGENCY_2":
                    commandId = 27;
                    break;

            }

            // Each id picks its payload per channel. BLE sends short codes via sendO, GPRS sends a
            // named command with the server vehicle id, and SMS opens the messaging app or a
            // confirmation dialog.
            switch (commandId) {
                case 0:// Lock

                    // Flags a manual action before sending, so the RSSI proximity logic does not
                    // immediately override the user's lock with an automatic CP0/CP1 command.
                    mDidManualControl = true;
                    switch (connectivityMode) {
                        case CONN_BLUE:
                            // The mute setting selects the silent variant on both channels: BLE
                            // sends CS1 instead of CL1 and GPRS sends SILENTLOCK instead of LOCK.
                            // Unlock below mirrors this with a trailing 0.
                            if (mSettingsManager.getMute()) {
                                mBluetoothLeService.sendO("CS1");
                            } else {
                                mBluetoothLeService.sendO("CL1");
                            }
                            break;

                        case CONN_GPRS:
                            if (mSettingsManager.getMute()) {
                                mGPRSService.send("SILENTLOCK", mVehicle.getServerVehicleId());
                            } else {
                                mGPRSService.send("LOCK", mVehicle.getServerVehicleId());
                            }
                            break;

                        default:
                            sendSMS(simcard, password, "LOCK");
                            break;
                    }
                    break;

                case 1://Unlock
                    mDidManualControl = true;
                    switch (connectivityMode) {
                        case CONN_BLUE:
                            if (mSettingsManager.getMute()) {
                                mBluetoothLeService.sendO("CS0");
                            } else {
                                mBluetoothLeService.sendO("CL0");
                            }
                            break;

                        case CONN_GPRS:
                            if (mSettingsManager.getMute()) {
                                mGPRSService.send("SILENTUNLOCK", mVehicle.getServerVehicleId());
                            } else {
                                mGPRSService.send("UNLOCK", mVehicle.getServerVehicleId());
                            }
                            break;

                        default:
                            sendSMS(simcard, password, "UNLOCK");
                            break;
                    }
                    break;

                // Remote start does not set mDidManualControl, so proximity pings continue after
                // it.
                case 2://Remote Start

                    switch (connectivityMode) {
                        case CONN_BLUE:
                            mBluetoothLeService.sendO("CE3");
                            break;

                        case CONN_GPRS:
                            mGPRSService.send("KEYTOGGLE", mVehicle.getServerVehicleId());
                            break;

                        default:
                            sendSMS(simcard, password, "REMOTE START");
                            break;
                    }
                    break;
                case 3://Trunk Open
                    switch (connectivityMode) {
                        case CONN_BLUE:
                            mBluetoothLeService.sendO("CT2");
                            break;

                        case CONN_GPRS:
                            mGPRSService.send("TRUNKOPEN", mVehicle.getServerVehicleId());
                            break;

                        default:
                            sendSMS(simcard, password, "TRUNK OPEN");
                            break;
                    }
                    break;
                // Location has no BLE branch, so with a BLE link it falls to SMS; the empty
                // command produces a body of just the password followed by a space.
                case 4://Location
                    switch (connectivityMode) {
                        case CONN_GPRS:
                            mGPRSService.send("LOCATION", mVehicle.getServerVehicleId());
                            break;
                        default:
                            sendSMS(simcard, password, "");
                            break;
                    }
                    break;
                // Panic, find car and similar commands pass "-" as the SMS command, so the body
                // becomes the password, a space and a dash.
                case 5://Panic
                    switch (connectivityMode) {
                        case CONN_BLUE:
                            mBluetoothLeService.sendO("CO");
                            break;
                        case CONN_GPRS:
                            mGPRSService.send("PANIC", mVehicle.getServerVehicleId());
                            break;
                        default:
                            sendSMS(simcard, password, "-");
                            break;
                    }
                    break;
                // Toggle commands ask for ON or OFF. Over BLE, dialogBasicBluetooth appends 1 or 0
                // to the code, e.g. "CV" becomes "CV1". Every other channel, GPRS included, gets
                // the two-button SMS dialog.
                case 6://Valet Mode
                    switch (connectivityMode) {
                        case CONN_BLUE:
                            dialogBasicBluetooth(getString(R.string.dialog_title_valet_mode), "CV");
                            break;
                        default:
                            dialogBasicTwoSMS(getString(R.string.dialog_title_valet_mode), "-");
                            break;
                    }
                    break;
                case 7://Find Car
                    switch (connectivityMode) {
                        case CONN_BLUE:
                            mBluetoothLeService.sendO("CF");
                            break;
                        case CONN_GPRS:
                            mGPRSService.send("FINDCAR", mVehicle.getServerVehicleId());
                            break;
                        default:
                            sendSMS(simcard, password, "-");
                            break;
                    }
                    break;
                // Aux release sends directly over BLE or GPRS but needs the ON/OFF SMS dialog when
                // neither is available.
                case 8://Aux Release
                    switch (connectivityMode) {
                        case CONN_BLUE:
                            mBluetoothLeService.sendO("CA2");
                            break;
                        case CONN_GPRS:
                            mGPRSService.send("AUXRELEASE", mVehicle.getServerVehicleId());
                            break;
                        default:
                            dialogBasicTwoSMS(getString(R.string.dialog_title_aux), "-");
                            break;
                    }
                    break;
                case 9://Bypass Shock
                    switch (connectivityMode) {
                        case CONN_BLUE:
                            dialogBasicBluetooth(getString(R.string.dialog_title_bypass_shock), "CBS");
                            break;
                        default:
                            dialogBasicTwoSMS(getString(R.string.dialog_title_bypass_shock), "-");
                            break;
                    }
                    break;
                case 10://Bypass Door Shock
                    switch (connectivityMode) {
                        case CONN_BLUE:
                            dialogBasicBluetooth(getString(R.string.dialog_title_bypass_door_shock), "CBD");
                            break;
                        default:
                            dialogBasicTwoSMS(getString(R.string.dialog_title_bypass_door_shock), "-");
                            break;
                    }
                    break;
                case 11://Hijack Mode
                    switch (connectivityMode) {
                        case CONN_BLUE:
                            mBluetoothLeService.sendO("CH");
                            break;
                        case CONN_GPRS:
                            mGPRSService.send("EMPTYHIJACKMODE", mVehicle.getServerVehicleId());
                            break;
                        default:
                            dialogBasicTwoSMS(getString(R.string.dialog_title_hijack_mode), "-");
                            break;
                    }
                    break;
                // Commands 12 to 15 and 19 to 27 ignore the selected channel and always go through
                // an SMS dialog, with or without a BLE or data link.
                case 12://Speed Limit
                    dialogInputSMS(getString(R.string.dialog_title_speed_limit), "SPEED LIMIT=");
                    break;

                case 13://Cancel Speed Limit
                    dialogBasicSMS(getString(R.string.dialog_title_cancel_speed), "SPEED LIMIT=0");
                    break;
                case 14://On Usage Monitor
                    dialogBasicSMS(getString(R.string.dialog_title_on_usage), "ON USAGE MONITOR");
                    break;
                case 15://Off Usage Monitor
                    dialogBasicSMS(getString(R.string.dialog_title_off_usage), "OFF USAGE MONITOR");
                    break;
                // Immobilize commands use the server when the mode is GPRS; in every other mode,
                // BLE included, they fall back to a confirmed SMS with a differently spelled
                // command text.
                case 16://Immobilize
                    switch (connectivityMode) {
                        case CONN_GPRS:
                            dialogBasicGPRS(getString(R.string.dialog_title_immobilize), "SAFEIMMOBILIZE");
                            break;
                        default:
                            dialogBasicSMS(getString(R.string.dialog_title_immobilize), "IMMOBILIZE");
                            break;
                    }
                    break;
                case 17://Force Immobilize
                    switch (connectivityMode) {
                        case CONN_GPRS:
                            dialogBasicGPRS(getString(R.string.dialog_title_force_immo), "FORCEIMMOBILIZE");
                            break;
                        default:
                            dialogBasicSMS(getString(R.string.dialog_title_force_immo), "FORCE IMMOBILIZE");
                            break;
                    }
                    break;
                case 18://Cancel Immobilize
                    switch (connectivityMode) {
                        case CONN_GPRS:
                            dialogBasicGPRS("Cancel Immobilize", "CANCELIMMOBILIZE");
                            break;
                        default:
                            dialogBasicSMS(getString(R.string.dialog_title_cancel_immo), "CANCEL IMMOBILIZE");
                            break;
                    }
                    break;
                case 19://Normal Mode
                    dialogBasicSMS(getString(R.string.dialog_title_normal_mode), "NORMAL MODE");
                    break;
                case 20://Maintenance mode
                    dialogBasicSMS(getString(R.string.dialog_title_maintenance_mode), "MAINTENANCE MODE");
                    break;
                case 21://Transport Mode
                    dialogBasicSMS(getString(R.string.dialog_title_trans_mode), "TRANSPORT MODE");
                    break;
                // Number-setting commands collect digits in dialogInputSMS and append them to the
                // prefix, e.g. "TEL1=" plus the typed digits.
                case 22://SET_TEL_1
                    dialogInputSMS(getString(R.string.dialog_title_set_tel1), "TEL1=");
                    break;
                case 23://SET_TEL_2
                    dialogInputSMS(getString(R.string.dialog_title_set_tel2), "TEL2=");
                    break;
                case 24://SET_TEL_3
                    dialogInputSMS(getString(R.string.dialog_title_set_tel3), "TEL3=");
                    break;
                case 25://SET_TEL_4
                    dialogInputSMS(getString(R.string.dialog_title_set_tel4), "TEL4=");
                    break;
                case 26://SET_EMERGENCY_1
                    dialogInputSMS(getString(R.string.dialog_title_set_emer_1), "EMERGENCY1=");
                    break;
                case 27://SET_EMERGENCY_2
                    dialogInputSMS(getString(R.string.dialog_title_set_emer_2), "EMERGENCY2=");
                    break;
            }
        }
    }

    /**
     * Starts from SMS and upgrades in priority order. A connected BLE link wins even when mobile
     * data is available; GPRS additionally requires a server login, so being online without a
     * session still yields SMS.
     */
    private int getConnectivity() {
        int connMode = CONN_SMS;
        if ((mBluetoothLeService != null) && (mBluetoothLeService.isConnected())) {
            connMode = CONN_BLUE;
        } else if ((Util.isDataConnectionAvailable(getApplicationContext())) && (mSettingsManager.getServerIsLoggedIn())) {
            connMode = CONN_GPRS;
        }
        return connMode;
    }

    @Subscribe
    public void onSMSDisplayEvent(SMSDisplayEvent event) {
        // "Show Map" jumps the pager to page 0, whose selection in onPageSelected refreshes the
        // map's last location.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AODBlackAlertDialogStyle);
        builder.setMessage(event.getSmsMessage());
        builder.setPositiveButton("Show Map", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mViewPager.setCurrentItem(0);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        // A notification showing the vehicle's number plate is started only when the setting
        // allows it and a vehicle is selected.
        boolean notificationEnabled = mSettingsManager.getNotificationBar();
        if (mVehicle!=null && notificationEnabled) {
            mNotificationUtility.startNotification(mVehicle.getNumberPlate());
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: end the authenticated flag, unbind services that completed binding, drop
        // the BLE link, unregister receivers, and stop the status poll so the handler stops
        // reposting into a destroyed activity.
        super.onDestroy();
        Log.d(TAG, "Main Activity Destroy");

        mSettingsManager.setUserAuthenticated(false);

        if (mSMSBound) {
            unbindService(mSMSConnection);
            mSMSBound = false;
        }

        if (mGPRSBound) {
            unbindService(mGPRSConnection);
            mGPRSBound = false;
        }

        // The reference is nulled before unbinding, so any late callback in this class sees no
        // service; the disconnect comes first because it needs the live reference.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService = null;
            unbindService(mBluetoothConnection);
        }
        // The GATT receiver is only registered once startBluetoothLeServiceAndReceiver has run, so
        // unregistering unconditionally could hit a receiver that was never registered.
        if (mGattReceiverRegistered) {
            unregisterReceiver(mGattUpdateReceiver);
        }
        stopStatusUpdate();

        //unregister EventBus
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mBluetoothAdapterReceiver);
        unregisterReceiver(mAppWidgetNotificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGCMBroadcastReceiver);

        mNotificationUtility.stopNotification();
    }

    /**
     * Lazily re-looks up the pager if it has not been set, so callers outside onCreate always get
     * the layout's pager.
     */
    public ViewPager getViewPager() {
        if (mViewPager == null) {
            mViewPager = (CustomViewPager) findViewById(R.id.container);
        }
        return mViewPager;
    }

    @Override
    public void onCarPicked(String vehicleName, final String id) {

        //Reset default state
        mDidManualControl = false;
        mVehicleOnline = false;
        Log.d(TAG, "onCarPicked" + vehicleName + " "+id);

        // Each fragment may still be null before the pager first scrolls, so every reset is
        // guarded; the signal icon drops to the zero-bars image until fresh data arrives.
        if(mStatusFragment != null) {
            mStatusFragment.reset();
        }

        if(mMapFragment != null) {
            mMapFragment.reset();
        }

        if(mRemoteFragment != null) {
            mRemoteFragment.getRssiSignalImage().setImageResource(R.drawable.signal_indication_0);
        }

        // A null id clears the selection: the BLE link and RSSI polling stop and both vehicle
        // fields are nulled, which disables command handling and the GATT receiver's work.
        if (id == null) {
            Log.d(TAG, "id == null");
            if (mBluetoothLeService != null) {
                Log.d(TAG, "mBluetoothLeService != null");
                mBluetoothLeService.disconnect();
                mBluetoothLeService.stopGetRssi();
            }
            mVehicle = null;
            mVehicleId =null;
        } else {
            mVehicleId = id;
            //Database
            mVehicle = mVehicleDBHelper.getVehicleDetails(id);
            // For a BLE-capable vehicle, promptBluetooth may enable Bluetooth and bind the
            // service. If the service is already bound, the old link is dropped and a new one
            // opened here; otherwise mBluetoothConnection connects once binding completes.
            if (mVehicle.getBleMacAddress() != null) {
                promptBluetooth();
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.disconnect();
                    mBluetoothLeService.stopGetRssi();
                    mBluetoothLeService.connect(mVehicle.getBleMacAddress(), true);
                }
            }

            // The online status is fetched from the server only when the chosen channel is GPRS,
            // i.e. BLE not connected, data up and logged in.
            if(getConnectivity() == CONN_GPRS) {
                getVehicleDetails();

            }

            Log.d(TAG, "ID: " + id + " ServerVehicleResponse Name: " + mVehicle.getVehicleName());
        }
    }


    private void getVehicleDetails() {
        // Vehicles without a server id cannot be looked up online; the user gets a toast and
        // mVehicleOnline stays false from onCarPicked.
        if (mVehicle.getServerVehicleId() != null) {
            NetworkUtil.getRetrofit(mSettingsManager.getServerToken()).getVehicleServerDetails(mSettingsManager.getServerCustomerId(), mVehicle.getServerVehicleId())
                    .enqueue(new Callback<VehicleDetailsResponse>() {
                                 @Override
                                 public void onResponse(Call<VehicleDetailsResponse> call, Response<VehicleDetailsResponse> response) {
                                     // Retrofit delivers this callback on the Android main thread,
                                     // so toasts and view updates can run directly.
                                     int statusCode = response.code();
                                     VehicleDetailsResponse mVehicleDetailsResponse = response.body();

                                     // Only a 200 response whose body has a status block updates
                                     // state; the online flag, icon, map and status are all driven
                                     // from that one response.
                                     if (statusCode == HttpURLConnection.HTTP_OK && mVehicleDetailsResponse.getStatus() != null) {
                                         mVehicleDetails = mVehicleDetailsResponse;
                                         if(mVehicleDetails.getStatus().getOnline()){
                                             mVehicleOnline = true;
                                             Toast.makeText(getApplicationContext(), "Vehicle Online", Toast.LENGTH_SHORT).show();
                                         } else {
                                             mVehicleOnline = false;
                                             Toast.makeText(getApplicationContext(), "Vehicle Offline", Toast.LENGTH_SHORT).show();
                                         }

                                         updateSignalIndication();
                                         updateMapFragment(mVehicleDetailsResponse);
                                         updateStatusFragment(mVehicleDetailsResponse);
                                     }

                                     // A 401 is shown as an expired subscription; any other
                                     // non-200 code is ignored without feedback.
                                     if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                         DialogFactory.createSimpleOkErrorDialog(MainActivity.this, "Can't retrieve vehicle!", "Subscription is expired.").show();
                                     }
                                 }

                                 @Override
                                 public void onFailure(Call<VehicleDetailsResponse> call, Throwable t) {
                                     // Network failures such as timeouts only produce a toast;
                                     // mVehicleOnline keeps its previous value.
                                     Log.d(TAG, "Failure retrieving : " + t.getMessage());
                                     Toast.makeText(getApplicationContext(), "Failure Retrieve Online Vehicle", Toast.LENGTH_SHORT).show();
                                 }
                             }
                    );
        } else {
            Toast.makeText(getApplicationContext(), "Vehicle Online Not Available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The internet or zero icon is set only when no BLE link is active, so an active link's RSSI
     * bars are never overwritten by server status.
     */
    private void updateSignalIndication() {
        //Update Signal Indication based on Vehicle Status
        if (mBluetoothLeService == null || !mBluetoothLeService.isConnected()) {
           if(mRemoteFragment != null) {
               if (mVehicleOnline) {
                   mRemoteFragment.getRssiSignalImage().setImageResource(R.drawable.signal_indication_internet);
               } else {
                   mRemoteFragment.getRssiSignalImage().setImageResource(R.drawable.signal_indication_0);
               }
           }
        }
    }

    // Update Status info from server using GCM
    private void updateStatusFragment(GCMVehicleStatus status) {
        // Push payloads and REST responses are both reduced to the same StatusEvent, so
        // subscribers see one shape whatever the source.
        EventBus.getDefault().post(new StatusEvent(status.getVoltage(), status.getInTemp(), status.getKeyOn(), status.getLastPosSpeed(),
                status.getTrunkOpen(), status.getArm(), status.getDoorOpen(), status.getAlarm()));
    }

    // Update Status info from server using server retrieve info
    private void updateStatusFragment(VehicleDetailsResponse resp) {
        EventBus.getDefault().post(new StatusEvent(resp.getStatus().getVoltage(), resp.getStatus().getInTemp(), resp.getStatus().getKeyOn(),
                resp.getStatus().getLastPosSpeed(), resp.getStatus().getTrunkOpen(), resp.getStatus().getArm(), resp.getStatus().getDoorOpen(), resp.getStatus().getAlarm()));
    }

    // Update Map info from server using GCM
    private void updateMapFragment(GCMVehicleStatus status) {
        // Map Update
        EventBus.getDefault().post(new LocationEvent(mVehicle.getVehicleName(), status.getLastPosLatitude(), status.getLastPosLongitude(),
                DateUtil.getFormatedDateTime(status.getLastPosDateTime()), status.getLastPosSpeed(), status.getKeyOn(), status.getVoltage()));
    }

    // Update Map info from server using server retrieve info
    private void updateMapFragment(VehicleDetailsResponse resp) {
        // Builds the location event from the REST status block; it reads the vehicle name from
        // mVehicle, so a vehicle must be selected when the response arrives.
        EventBus.getDefault().post(new LocationEvent(mVehicle.getVehicleName(), resp.getStatus().getLastPosLatitude(), resp.getStatus().getLastPosLongitude(),
                DateUtil.getFormatedDateTime(resp.getStatus().getLastPosDateTime()), resp.getStatus().getLastPosSpeed(), resp.getStatus().getKeyOn(), resp.getStatus().getVoltage()));
    }

    // GCM Classes
    private void startGcmRegisterService() {
        // Starts the registration service; its outcome comes back as a local broadcast with
        // GCM_REGISTRATION_PROCESS, which mGCMBroadcastReceiver only logs.
        Intent intent = new Intent(this, GCMRegistrationIntentService.class);
        startService(intent);
    }

    private void registerGcmReceiver() {
        // Uses the in-process LocalBroadcastManager, so only broadcasts sent from inside the app
        // reach mGCMBroadcastReceiver; onDestroy unregisters it there.
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(GCM_REGISTRATION_PROCESS);
        intentFilter.addAction(MESSAGE_RECEIVED);
        bManager.registerReceiver(mGCMBroadcastReceiver, intentFilter);
    }

    private BroadcastReceiver mGCMBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registration results are only logged; status messages are parsed and applied to the
            // selected vehicle.
            if (intent.getAction().equals(GCM_REGISTRATION_PROCESS)) {
                String result = intent.getStringExtra("result");
                String message = intent.getStringExtra("message");

                Log.d(TAG, "onReceive: " + result + "-" + message);
            } else if (intent.getAction().equals(MESSAGE_RECEIVED)) {
                String message = intent.getStringExtra("message");
                Gson gson = new Gson();

                try {
                    // Overwrites the last stored push status even when it concerns another
                    // vehicle; only the UI updates below are filtered by id.
                    mGCMVehicleStatus = gson.fromJson(message, GCMVehicleStatus.class);

                    // The mVehicle null check comes first so a cleared selection skips the update
                    // instead of throwing; a push without a vehicle id still throws and is caught.
                    if (mVehicle != null && mGCMVehicleStatus.getVehicleId().equals(mVehicle.getServerVehicleId())) {
                        // Signal indicator
                        mVehicleOnline = mGCMVehicleStatus.getOnline();
                        updateSignalIndication();

                        // Status Update
                        updateStatusFragment(mGCMVehicleStatus);

                        // Map Update
                        updateMapFragment(mGCMVehicleStatus);
                    }
                } catch (Exception e) {
                    // Parse or update errors are reported and logged, and the receiver returns
                    // normally.
                    FirebaseCrash.report(new Exception("mGCMBroadcastReceiver Ex:" + e));
                    Log.e(TAG, "GCM Broadcast Exception : " + e);
                }
            }
        }
    };

    /**
     * Shows the push event text under the number plate as a one-button dialog; used only for
     * push-launched starts in initGCM.
     */
    private void showAlertDialog(String numberPlate, String event) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(numberPlate);
        builder.setMessage(event);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });

        builder.show();
    }

    /**
     * Returns true only on success. A user-resolvable problem shows the Play Services fix-up
     * dialog and returns false, so push setup is skipped for this launch even if the user then
     * fixes it.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported for play services.");
                DialogFactory.createGenericErrorDialog(this,
                        "GCM is not supported on device.").show();
                return false;
            }
            return false;
        }
        return true;
    }

    // Service & Receiver connection
    private ServiceConnection mSMSConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "SMS SERVICE STARTED!");
            // The cast works because SMSService is bound in-process and returns its LocalBinder;
            // the service reference exists only from this point on.
            SMSService.LocalBinder binder = (SMSService.LocalBinder) service;
            mSMSService = binder.getService();
            mSMSBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "SMS SERVICE DISCONNECTED!");
            // Clears only the bound flag, so onDestroy will not unbind a connection the system has
            // already dropped.
            mSMSBound = false;
        }
    };

    private ServiceConnection mGPRSConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "GRPS SERVICE STARTED!");
            GPRSService.LocalBinder binder = (GPRSService.LocalBinder) service;
            // From here GPRS commands can be sent; before this callback mGPRSService is null.
            mGPRSService = binder.getService();
            mGPRSBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "GRPS SERVICE DISCONNECTED!");
            mGPRSBound = false;
        }
    };

    private final BroadcastReceiver mBluetoothAdapterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the default when the extra is missing, which matches neither case, so
                // the broadcast is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // When Bluetooth goes off, the service is disconnected and unbound, and the
                    // reference nulled so getConnectivity stops choosing BLE.
                    case BluetoothAdapter.STATE_OFF:
                        Log.i(TAG, "Bluetooth off");
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.disconnect();
                            mBluetoothLeService = null;
                            unbindService(mBluetoothConnection);
                        }

                        // With BLE gone, the icon falls back to the server view: the internet
                        // symbol if the vehicle was last reported online, otherwise zero bars.
                        updateSignalIndication();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i(TAG, "Bluetooth on");
                        // Bluetooth coming back on rebinds the service; its connection callback
                        // reconnects to the selected vehicle.
                        startBluetoothLeServiceAndReceiver();
                        break;
                }
            }
        }
    };

    long dtMili = System.currentTimeMillis();
    /**
     * Time of the last proximity command sent; the RSSI handler uses it to send at most one
     * CP0/CP1 per second unless a state change forces one.
     */
    long pingMilli = System.currentTimeMillis();
    boolean sendPing = true;

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Every BLE broadcast is dropped while in settings mode or with no vehicle selected.
            if (!onSettingsMode) {
                if (mVehicle != null) {

                    if ("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                        Log.d(TAG, "GATT CONNECTED!");
                        // A fresh link clears the manual-control flag so proximity automation
                        // resumes.
                        mDidManualControl = false;

                    } else if ("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                        Log.d(TAG, "GATT DISCONNECTED!");
                        mDidManualControl = false;

                        try {
                            // 999 forces the icon to zero bars at once, bypassing the update
                            // throttle. updateSignalIndication then runs and, if the service no
                            // longer reports a connection, replaces it with the internet icon when
                            // the vehicle is online.
                            updateRssiState(999);
                            updateSignalIndication();
                            mBluetoothLeService.stopGetRssi();
                            mStatusFragment.reset();
                        } catch (Exception ex) {
                            Log.d(TAG, "Exception: " + ex);
                        }

                    } else if ("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

                        Log.i(TAG, "SERVICES DISCOVERED!");
                        // Login sequence after service discovery: enable notifications so replies
                        // arrive, send the FLG login with the BLE password repeated twice, then
                        // send M at 50 ms and start RSSI polling at 200 ms.
                        mBluetoothLeService.enableNotification();

                        Log.i(TAG, "LOGIN:SEND FLG");
                        mBluetoothLeService.sendO("FLG" + mVehicle.getBlePassword() + mVehicle.getBlePassword());

                        // Both delays count from the same moment, so M goes out 50 ms and RSSI
                        // polling starts 200 ms after the login write, in that order.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "LOGIN:SEND GET COUNTER");
                                mBluetoothLeService.send("M");
                            }
                        }, 50);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //initialize rssi
                                Log.i(TAG, "LOGIN:GET RSSI");
                                mBluetoothLeService.startGetRssi();
                            }

                        }, 200);


                    } else if ("com.talralin.iforces.dfbluetooth.le.ACTION_READ_DATA_AVAILABLE".equals(action)) {
                        Log.i(TAG, "READ DATA AVAILABLE!");
                        // Replies from the vehicle, such as status codes or a refused login, are
                        // decoded by readDataAvailable.
                        String res = intent.getStringExtra("com.talralin.iforces.dfbluetooth.le.EXTRA_DATA");
                        readDataAvailable(res);

                    } else if ("com.talralin.iforces.dfbluetooth.le.ACTION_CHANGE_DATA_AVAILABLE".equals(action)) {
                        Log.i(TAG, "CHANGE DATA AVAILABLE!");

                    } else if ("com.talralin.iforces.dfbluetooth.le.ACTION_WRITE_DATA_AVAILABLE".equals(action)) {
                        Log.i(TAG, "WRITE DATA AVAILABLE!");

                    } else if ("com.talralin.iforces.dfbluetooth.le.ACTION_RSSI_UPDATE".equals(action)) {
                        // RSSI arrives as a negative dBm value; taking the absolute value makes
                        // larger numbers mean weaker signal, e.g. -72 becomes 72, which every
                        // threshold below assumes.
                        int rssiValue = intent.getIntExtra("com.talralin.iforces.dfbluetooth.le.EXTRA_DATA", 0);
                        rssiValue = Math.abs(rssiValue);

                        //Update RSSI Icon
                        updateRssiState(rssiValue);

                        try {

                            // Automatic proximity commands only run for vehicles with BLE
                            // proximity enabled; the icon update above happens regardless.
                            if (mVehicle.isBleProximity()) {

                                int proxState = checkProximity(rssiValue);

                                // Leaving range clears the manual flag, so a user's manual unlock
                                // no longer blocks the automatic lock once the phone moves away.
                                if (proxState == PROXIMITY_STATE_OUT) {
                                    mDidManualControl = false;
                                }

                                Log.d(TAG, "Prox transition : " + isProxTransition + " -- " + (System.currentTimeMillis() - pingMilli > 1000));

                                // A ping is allowed when more than 1000 ms have passed since the
                                // last one or when checkProximity just flagged a state change;
                                // consuming the flag here makes a transition force exactly one
                                // immediate ping.
                                if ((System.currentTimeMillis() - pingMilli) > 1000 || isProxTransition) {
                                    sendPing = true;
                                    isProxTransition = false;
                                } else {
                                    sendPing = false;
                                }

                                // The timestamp is updated only when a ping is actually sent, so a
                                // run of suppressed updates doesn't push the next allowed ping
                                // further away. DECIDING sends nothing.
                                if ((mDidManualControl == false) && (sendPing)) {

                                    pingMilli = System.currentTimeMillis();

                                    if (proxState == PROXIMITY_STATE_OUT) {
                                        Log.d(TAG, "Send out of proximity.");
                                        mBluetoothLeService.sendO("CP0");
                                    } else if (proxState == PROXIMITY_STATE_IN) {
                                        Log.d(TAG, "Send in of proximity.");
                                        mBluetoothLeService.sendO("CP1");
                                    }
                                }
                            }

                        } catch (Exception e) {
                            Log.d(TAG, "rssiUpdate Ex: " + e);
                        }
                    }
                }
            }
        }
    };
    /**
     * Translates the three lock, unlock and location actions into the same EventBus message the
     * in-app buttons post, so they take exactly the same command path. The registration in
     * onCreate requires senders to hold the remote-control permission.
     */
    private final BroadcastReceiver mAppWidgetNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            Log.i(TAG, "Received intent with action  " + action);

            switch (action) {
                case "com.talralin.dfbluetooth.le.LOCK":
                    EventBus.getDefault().post(new SingleMessageEvent("LOCK"));
                    break;
                case "com.talralin.dfbluetooth.le.UNLOCK":
                    EventBus.getDefault().post(new SingleMessageEvent("UNLOCK"));
                    break;
                case "com.talralin.dfbluetooth.le.LOCATION":
                    EventBus.getDefault().post(new SingleMessageEvent("LOCATION"));
                    break;
            }
        }
    };
    /**
     * This flag and statusCommandStep are not read in the code shown here.
     */
    final boolean UPDATE_STATUS_ALL = true;
    int statusCommandStep = 0;

    /**
     * Created during field initialisation on the main thread, so the login steps and status poll
     * posted to it run on the UI thread.
     */
    final Handler handler = new Handler();

    /**
     * These persist between BLE messages so the car image can combine door and trunk state
     * reported in separate single-field messages.
     */
    private boolean isDoorOpen = false;
    private boolean isTrunkOpen = false;
    /**
     * Counts RSSI updates; the icon is redrawn only when the count exceeds updateHit, which
     * throttles flicker.
     */
    int updateCounter = 0;
    int updateHit = 6;

    /**
     * Consecutive-reading counters for each side of the proximity threshold; each is reset by a
     * reading on the opposite side or when it reaches its hit count.
     */
    int rssiOutOfProximityCounter = 0;
    int rssiInOfProximityCounter = 0;

    /**
     * Leaving needs 8 qualifying readings and entering only 4, so the vehicle is quick to detect
     * approach and slow to declare departure.
     */
    int outOfProximityHit = 8;
    int inOfProximityHit = 4;
    int lastState = PROXIMITY_STATE_OUT;

    /**
     * Set when checkProximity commits a state different from the last one; cleared by the RSSI
     * handler once it forces a ping.
     */
    boolean isProxTransition = false;

    /* Check Proximity */
    private int checkProximity(int rssi) {
        // Only returns -1 never: the null-vehicle branch returns DECIDING and every other path
        // returns lastState.
        int state = -1;

        if (mVehicle == null) {
            state = PROXIMITY_STATE_DECIDING;
        } else {
            // Out of range means weaker than 84 or weaker than the vehicle's RSSI setting plus
            // margin. With RSSI 70 and margin 10, a reading of 81 counts as out, and the eighth
            // such reading commits OUT.
            if (rssi > 84 || rssi > (mVehicle.getBleRSSI() + mVehicle.getBleMargin())) {
                //Out of Proximity
                rssiOutOfProximityCounter++;
                if (rssiOutOfProximityCounter >= outOfProximityHit) {
                    if (lastState != PROXIMITY_STATE_OUT) {
                        isProxTransition = true;
                    }

                    rssiOutOfProximityCounter = 0;
                    lastState = PROXIMITY_STATE_OUT;
                    return lastState;
                }
                rssiInOfProximityCounter = 0;
            } else if (rssi >= 50 && rssi >= mVehicle.getBleRSSI()) {
                state = lastState;
            } else {
                //In of Proximity
                rssiInOfProximityCounter++;
                if (rssiInOfProximityCounter >= inOfProximityHit) {
                    if (lastState != PROXIMITY_STATE_IN) {
                        isProxTransition = true;
                    }

                    rssiInOfProximityCounter = 0;
                    lastState = PROXIMITY_STATE_IN;
                    return lastState;
                }
                rssiOutOfProximityCounter = 0;
            }
            state = lastState;
        }

        return state;
    }

    /**
     * Starts a poll that sends GA over BLE at once and then every 1000 ms; it is started on page 2
     * with a live link and stopped on other pages and in onDestroy.
     */
    private void getBLEStatusUpdate() {
        // Poll the vehicle status every second
        statusUpdater = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.sendO("GA");
                    }

                } catch (Exception ex) {
                    Log.d(TAG, "exception :" + ex);
                } finally {
                    //also call the same runnable to call it at regular interval
                    handler.postDelayed(this, 1000);
                }
            }
        };
        // Each call creates a new runnable and overwrites statusUpdater, so stopStatusUpdate
        // removes only the most recently started one.
        handler.postDelayed(statusUpdater, 0);
    }

    private void stopStatusUpdate() {
        // Removing the callbacks ends the self-reposting chain, since the runnable only
        // reschedules itself when it runs.
        handler.removeCallbacks(statusUpdater);
    }

    private void readDataAvailable(String res) {
        Log.d(TAG, "RES: " + res);

        // A reply starting with LN is a refused login: the link is dropped and the user may retry
        // with the same stored credentials.
        if (res.startsWith("LN")) {
            Log.d(TAG, "Login Failed");
            mBluetoothLeService.disconnect();

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AODBlackAlertDialogStyle);
            builder.setMessage("Bluetooth Authentication Failed");
            builder.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mBluetoothLeService.connect(mVehicle.getBleMacAddress(), true);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        }

        // Acknowledges, refusals, "LN" and short counters carry no state
        if (res.length() < 3) return;
        // The character after the two-letter prefix is the flag for single-field replies; "1"
        // means on, open or locked depending on the prefix.
        String state = res.substring(2, 3);

        if (mStatusFragment != null) {
            // Field updates need the status fragment; without it the reply is only logged.
            switch (res.substring(0, 2)) {

                case "TE":
                    //READ KEYON
                    Log.d(TAG, "READ ENGINE");
                    if (state.equals("1")) {
                        mStatusFragment.getKeyOnImage().setImageResource(R.drawable.key_on);
                    } else {
                        mStatusFragment.getKeyOnImage().setImageResource(R.drawable.key_off);
                    }

                    break;
                case "TL":
                    //READ LOCK
                    Log.d(TAG, "READ LOCK");
                    if (state.equals("1")) {
                        mStatusFragment.getLockImage().setImageResource(R.drawable.locked_icon);
                    } else {
                        mStatusFragment.getLockImage().setImageResource(R.drawable.locked_icon_red);
                    }

                    break;
                case "TD":
                    //READ DOOR
                    Log.d(TAG, "READ DOOR");
                    if (state.equals("1")) {
                        mStatusFragment.getDoorImage().setImageResource(R.drawable.door_open_icon_red);
                        isDoorOpen = true;
                    } else {
                        mStatusFragment.getDoorImage().setImageResource(R.drawable.door_open_icon);
                        isDoorOpen = false;
                    }

                    break;
                case "TT":
                    //READ TRUNK
                    Log.d(TAG, "READ TRUNK");
                    if (state.equals("1")) {
                        mStatusFragment.getTrunkImage().setImageResource(R.drawable.trunk_open_icon_red);
                        isTrunkOpen = true;
                    } else {
                        mStatusFragment.getTrunkImage().setImageResource(R.drawable.trunk_open_icon);
                        isTrunkOpen = false;
                    }

                    break;
                case "TC":
                    //READ TEMP
                    Log.d(TAG, "READ TEMP: " + res);
                    String tempStr = res.substring(2, 5);
                    int temp = Integer.parseInt(tempStr);
                    // Temperature is sent offset by 100 to avoid negatives, e.g. "TC125" gives 125
                    // - 100 = 25 °C.
                    int celcius = temp - 100;
                    mStatusFragment.getTemperatureText().setText(celcius + " \u2103");

                    break;
                case "TV":
                    //READ VOLT
                    Log.d(TAG, "READ VOLT: " + res);
                    String voltStr = res.substring(2, 5);
                    int voltTmp = Integer.parseInt(voltStr);
                    // Voltage is sent in tenths of a volt, e.g. "TV125" reads as 125 / 10.0 =
                    // 12.5V.
                    double voltage = voltTmp / 10.0;
                    mStatusFragment.getVoltageText().setText(voltage + "V");
                    break;
                case "TS":
                    //READ SPEED
                    Log.d(TAG, "READ SPEED");
                    // Speed is read as a three-digit km/h value, e.g. "TS060" shows 60 km/h.
                    String speedStr = res.substring(2, 5);
                    int speed = Integer.parseInt(speedStr);
                    mStatusFragment.getSpeedText().setText(speed + " km/h");

                    break;
                case "TA":
                    //READ ALL

                    Log.d(TAG, "READ ALL: " + res);

                    // TA layout by index: 2 key, 3 lock, 4 door, 5 trunk, 6-8 voltage, 9-11 inside
                    // temperature, 12-14 outside temperature.
                    String keyonStr = res.substring(2, 3);
                    String lockStr = res.substring(3, 4);
                    String doorStr = res.substring(4, 5);
                    String trunkStr = res.substring(5, 6);
                    String voltageStr = res.substring(6, 9);
                    String inTempStr = res.substring(9, 12);
                    String outTempStr = res.substring(12, 15);

                    Log.d(TAG, "READ ENGINE : " + keyonStr);

                    // In the combined reply a "-" flag means unknown and leaves the current icon
                    // as it is.
                    if (keyonStr.equals("1")) {
                        mStatusFragment.getKeyOnImage().setImageResource(R.drawable.key_on);
                    } else if (keyonStr.equals("0")) {
                        mStatusFragment.getKeyOnImage().setImageResource(R.drawable.key_off);
                    } else if (keyonStr.equals("-")) {

                    }

                    Log.d(TAG, "READ LOCK: " + lockStr);

                    if (lockStr.equals("1")) {
                        mStatusFragment.getLockImage().setImageResource(R.drawable.locked_icon);
                    } else if (lockStr.equals("0")) {
                        mStatusFragment.getLockImage().setImageResource(R.drawable.locked_icon_red);
                    } else if (lockStr.equals("-")) {

                    }

                    Log.d(TAG, "READ DOOR: " + doorStr);

                    if (doorStr.equals("1")) {
                        mStatusFragment.getDoorImage().setImageResource(R.drawable.door_open_icon_red);
                        isDoorOpen = true;
                    } else if (doorStr.equals("0")) {
                        mStatusFragment.getDoorImage().setImageResource(R.drawable.door_open_icon);
                        isDoorOpen = false;
                    } else if (doorStr.equals("-")) {

                    }


                    Log.d(TAG, "READ TRUNK: " + trunkStr);

                    if (trunkStr.equals("1")) {
                        mStatusFragment.getTrunkImage().setImageResource(R.drawable.trunk_open_icon_red);
                        isTrunkOpen = true;
                    } else if (trunkStr.equals("0")) {
                        mStatusFragment.getTrunkImage().setImageResource(R.drawable.trunk_open_icon);
                        isTrunkOpen = false;
                    } else if (trunkStr.equals("-")) {

                    }

                    Log.d(TAG, "READ VOLT: " + voltageStr);

                    // A "---" voltage or temperature field means no reading; the text keeps its
                    // old value, and a non-numeric field is caught and logged.
                    if (!voltageStr.equals("---")) {

                        try {

                            int voltTmp2 = Integer.parseInt(voltageStr);
                            double voltage2 = voltTmp2 / 10.0;
                            mStatusFragment.getVoltageText().setText(voltage2 + "V");

                        } catch (Exception err) {
                            Log.d(TAG, "error convert: " + err);
                        }
                    }


                    Log.d(TAG, "READ TEMP: " + inTempStr);

                    if (!inTempStr.equals("---")) {

                        try {
                            int celcius2 = Integer.parseInt(inTempStr);
                            mStatusFragment.getTemperatureText().setText(celcius2 + " \u2103");

                        } catch (Exception err) {
                            Log.d(TAG, "error convert: " + err);
                        }
                    }
                    break;
            }

            // After any reply of three or more characters, the car picture is redrawn from the
            // stored door and trunk flags: both open, door only, trunk only, or closed.
            if (mStatusFragment != null) {
                if (isDoorOpen && isTrunkOpen) {
                    mStatusFragment.getCarImage().setImageResource(R.drawable.car_trunk_door_open);
                } else if (isDoorOpen) {
                    mStatusFragment.getCarImage().setImageResource(R.drawable.car_door_open);
                } else if (isTrunkOpen) {
                    mStatusFragment.getCarImage().setImageResource(R.drawable.car_trunk_open);
                } else {
                    mStatusFragment.getCarImage().setImageResource(R.drawable.car_blue_glow);
                }
            }
        }
    }

    /**
     * Redrawn on the UI thread; since the BLE receivers already run there, the runnable executes
     * immediately.
     */
    private void updateRssiState(final int rssiValue) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(mRemoteFragment!=null) {
                    // Redraws on the first call where the counter exceeds 6, then on every 7th
                    // update; 999 always redraws.
                    if ((updateCounter > updateHit) || rssiValue == 999) {

                        // Bars by absolute RSSI: under 60 five, under 75 four, under 80 three,
                        // under 85 two, under 120 one, and 999 zero. For example, 72 shows four
                        // bars and 100 shows one.
                        if (rssiValue < 60) {
                            mRemoteFragment.getRssiSignalImage().setImageResource(R.drawable.signal_indication_5);
                        } else if (rssiValue < 75) {
                            mRemoteFragment.getRssiSignalImage().setImageResource(R.drawable.signal_indication_4);
                        } else if (rssiValue < 80) {
                            mRemoteFragment.getRssiSignalImage().setImageResource(R.drawable.signal_indication_3);
                        } else if (rssiValue < 85) {
                            mRemoteFragment.getRssiSignalImage().setImageResource(R.drawable.signal_indication_2);
                        } else if (rssiValue < 120) {
                            mRemoteFragment.getRssiSignalImage().setImageResource(R.drawable.signal_indication_1);
                        } else if (rssiValue == 999) {
                            mRemoteFragment.getRssiSignalImage().setImageResource(R.drawable.signal_indication_0);
                        }

                        updateCounter = 0;
                    }

                    updateCounter++;
                }
            }
        });
    }

    private void startBluetoothLeServiceAndReceiver() {
        // Bind the BLE service and register the GATT receiver
        Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLEService.class);
        // Binding is repeated on every call, while the GATT receiver is registered only the first
        // time; registration requires senders to hold the BLE data permission.
        bindService(gattServiceIntent, mBluetoothConnection, Context.BIND_AUTO_CREATE);
        // Once only: every vehicle pick and Bluetooth switch-on comes here again
        if (!mGattReceiverRegistered) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), "com.talralin.iforces.permission.BLE_DATA", null);
            mGattReceiverRegistered = true;
        }
    }

    /**
     * Tracks whether mGattUpdateReceiver was registered, for both the once-only guard and
     * onDestroy.
     */
    private boolean mGattReceiverRegistered = false;

    private final ServiceConnection mBluetoothConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            Log.d(TAG, "BLE SERVICE STARTED!");
            // The cast relies on BluetoothLEService being in-process and returning its
            // LocalBinder.
            mBluetoothLeService = ((BluetoothLEService.LocalBinder) service).getService();

            // If initialisation fails the reference stays set but no connection is attempted.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                return;

            }
            //do connect to device with mac address here
            if (mVehicleId != null) {
                // Reloads the selected vehicle and connects if it has a BLE address and no link
                // exists; this is where connection happens when the service binds after
                // onCarPicked.
                mVehicle = mVehicleDBHelper.getVehicleDetails(mVehicleId);

                if (mVehicle.getBleMacAddress() != null) {
                    if (mBluetoothLeService != null) {
                        if (!mBluetoothLeService.isConnected()) {
                            mBluetoothLeService.connect(mVehicle.getBleMacAddress(), true);
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "BLE SERVICE STOP!");
            // Clearing the reference makes getConnectivity fall back to GPRS or SMS.
            mBluetoothLeService = null;
        }
    };

    /**
     * The adapter is looked up only when the BLE feature exists, so on devices without it the
     * availability check below fails and an error toast is shown.
     */
    public void promptBluetooth() {

        if (isBLESupportedOnDevice()) {
            // initialise BluetoothManager and BluetoothAdapter
            initializeBtComponent();
        } else {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        }

        // With an adapter present, enableBluetooth either asks the user to turn Bluetooth on or
        // starts the service right away.
        if (isBluetoothAvailableOnDevice()) {
            // prompt the user to turn BlueTooth on
            enableBluetooth();
        } else {
            Toast.makeText(this, R.string.error_bluetooth_not_enabled, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Actions delivered to mGattUpdateReceiver; the BLE service broadcasts them with the RSSI or
     * reply text in the EXTRA_DATA extra.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.talralin.iforces.dfbluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.talralin.iforces.dfbluetooth.le.ACTION_READ_DATA_AVAILABLE");
        intentFilter.addAction("com.talralin.iforces.dfbluetooth.le.ACTION_WRITE_DATA_AVAILABLE");
        intentFilter.addAction("com.talralin.iforces.dfbluetooth.le.ACTION_RSSI_UPDATE");
        return intentFilter;
    }

    /**
     * The three actions mAppWidgetNotificationReceiver converts into in-app command events.
     */
    private static IntentFilter makeWidgetNotificationIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talralin.dfbluetooth.le.LOCK");
        intentFilter.addAction("com.talralin.dfbluetooth.le.UNLOCK");
        intentFilter.addAction("com.talralin.dfbluetooth.le.LOCATION");
        return intentFilter;
    }

    // Bluetooth Classes
    private void enableBluetooth() {
        // When Bluetooth is off, the system prompt is shown and this method returns. Accepting it
        // triggers a STATE_ON broadcast, so mBluetoothAdapterReceiver, not onActivityResult,
        // starts the service.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // BT is not on, need to turn on manually
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            if (mBluetoothAdapter.isEnabled()) {
                startBluetoothLeServiceAndReceiver();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a refusal is reported; acceptance needs no handling here because the adapter state
        // broadcast takes over.
        super.onActivityResult(requestCode, resultCode, data);
        // user didn't want to turn on BT
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(this, "Bluetooth is not activated", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks only that an adapter reference exists, which requires initializeBtComponent to have
     * run first.
     */
    private boolean isBluetoothAvailableOnDevice() {
        boolean result = true;

        if (mBluetoothAdapter == null) {
            // device doesn't support Bluetooth or Bluetooth not enabled
            Log.d(TAG, "No Bluetooth on device or not enabled...");
            result = false;
        }

        return result;
    }

    /**
     * BluetoothManager is the system service through which the default adapter is obtained for BLE
     * use.
     */
    private void initializeBtComponent() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Tests the device's LE feature flag and shows a toast when it is absent, in addition to the
     * toast promptBluetooth shows.
     */
    private boolean isBLESupportedOnDevice() {
        boolean result = false;

        // check if it is possible to use BTLE on the device
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.d(TAG, "BLE is not supported on this device!");
            Toast.makeText(this, "BLE is not supported in this device.", Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }

        return result;
    }

    enum SpeakBtnState {
        READY, LISTENING, WAITING_FOR_RESPONSE, RELAYING_RESPONSE
    }


    /**
     * One-step confirmation: "Send" opens the SMS app with the vehicle's number, password and
     * command; "Cancel" sends nothing.
     */
    public void dialogBasicSMS(String title, final String command) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AODBlackAlertDialogStyle);
        builder.setTitle(mVehicle.getNumberPlate() + " " + title);
        builder.setMessage("Are you sure ?");

        // Add the buttons
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sendSMS(mVehicle.getSimcard(), mVehicle.getSmsPassword(), command);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }


    /**
     * ON and OFF prefix the command, e.g. "-" becomes "ON -" or "OFF -"; the neutral button
     * cancels.
     */
    public void dialogBasicTwoSMS(String title, final String command) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AODBlackAlertDialogStyle);
        builder.setTitle(mVehicle.getNumberPlate() + " " + title);
        builder.setMessage("Are you sure ?");

        // Add the buttons
        builder.setPositiveButton("ON", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sendSMS(mVehicle.getSimcard(), mVehicle.getSmsPassword(), "ON " + command);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("OFF", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sendSMS(mVehicle.getSimcard(), mVehicle.getSmsPassword(), "OFF " + command);
                dialog.dismiss();
            }
        });
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Confirmation wrapper for server commands; it needs a bound GPRS service and the vehicle's
     * server id when "Send" is pressed.
     */
    public void dialogBasicGPRS(String title, final String command) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AODBlackAlertDialogStyle);
        builder.setTitle(mVehicle.getNumberPlate() + " " + title);
        builder.setMessage("Are you sure ?");

        // Add the buttons
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mGPRSService.send(command, mVehicle.getServerVehicleId());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * The chosen state is appended to the BLE code, e.g. "CBS" becomes "CBS1" for ON and "CBS0"
     * for OFF.
     */
    public void dialogBasicBluetooth(String title, final String command) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AODBlackAlertDialogStyle);
        builder.setTitle(mVehicle.getNumberPlate() + " " + title);
        builder.setMessage("Switch On or Off " + title + "?");

        // Add the buttons
        builder.setPositiveButton("ON", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mBluetoothLeService.sendO(command + "1");
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("OFF", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mBluetoothLeService.sendO(command + "0");
                dialog.dismiss();
            }
        });
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }


    /**
     * The typed digits are appended to the command prefix, e.g. "SPEED LIMIT=" plus "80" gives
     * "SPEED LIMIT=80"; an empty field sends the bare prefix.
     */
    public void dialogInputSMS(String title, final String command) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AODBlackAlertDialogStyle);
        builder.setTitle(mVehicle.getNumberPlate() + " " + title);

        // The prompt text is chosen by matching the localized title string, so a differently
        // worded title gets the generic prompt.
        if (title.equals("Speed Limit")) {
            builder.setMessage("Set the speed limit in km/h.");
        } else if (title.contains("Set Tel")) {
            builder.setMessage("Set the handphone number.");
        } else if (title.contains("Set Emergency")) {
            builder.setMessage("Set the emergency number.");
        } else {
            builder.setMessage("Set the value.");
        }

        // Set up the input
        final EditText input = new EditText(this);
        // Specify the type of input expected
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setGravity(Gravity.CENTER_HORIZONTAL); // center the text horizontally
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String tel = input.getText().toString();
                sendSMS(mVehicle.getSimcard(), mVehicle.getSmsPassword(), command + tel);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // The message view only exists after show(), so it is centred here rather than through the
        // builder.
        AlertDialog dialog = builder.show();
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * True for 2000 ms after a back press; a second press inside that window opens the exit
     * dialog.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {

        // On a second press within two seconds, the exit dialog is shown; the flag, toast and
        // timer below still run, so the window restarts.
        if (doubleBackToExitPressedOnce) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AODBlackAlertDialogStyle);
            builder.setTitle(R.string.exit_app);
            builder.setMessage(R.string.exit_app_desc);

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // finishAffinity closes this activity and the others below it in the task,
                    // which exits the app.
                    finishAffinity();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // "No" sends the user to the home screen and leaves the activity alive in the
                    // background.
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                    dialog.dismiss();
                }
            });
            builder.show();
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please press again to exit", Toast.LENGTH_SHORT).show();

        // Resets the flag after two seconds, so two presses spaced further apart only show the
        // toast again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    ViewPager.OnPageChangeListener viewpagerListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            // Fragment references are fetched from the adapter on the first scroll callback and
            // kept once both remote and status exist, since the adapter creates the fragments
            // lazily.
            if (mRemoteFragment == null || mStatusFragment == null) {

                mRemoteFragment = ((SectionsPagerAdapter) mViewPager.getAdapter()).getRemoteFragment();
                mStatusFragment = ((SectionsPagerAdapter) mViewPager.getAdapter()).getStatusFragment();
                mMapFragment = ((SectionsPagerAdapter) mViewPager.getAdapter()).getMapFragment();
            }

        }

        @Override
        public void onPageSelected(int position) {

            Log.d(TAG, "onPageSelected " + position);
            try {

                // Each page change republishes the selected vehicle's server id and plate, so
                // pages that open later pick up the current selection.
                if (mVehicle != null) {
                    EventBus.getDefault().post(new VehicleDataEvent(mVehicle.getServerVehicleId(), mVehicle.getNumberPlate()));
                }

                // Page 0 resumes continuous map updates and shows the last known location; leaving
                // to page 1 clears the markers.
                if (position == 0) {
                    mMapFragment.setKeepUpdate(true);
                    mMapFragment.initLastLocation();
                    mMapFragment.hideRouteLayout();
                }

                if (position == 1) {
                    if (mMapFragment != null) {
                        mMapFragment.clearMarkers();
                    }
                }

                prevPage = position;

                // The one-second GA poll runs only while page 2 is shown and BLE is connected; any
                // other page, or a dropped link, stops it.
                if (mBluetoothLeService != null) {
                    if (position == 2 && mBluetoothLeService.isConnected()) {
                        getBLEStatusUpdate();
                    } else {
                        stopStatusUpdate();
                    }
                }

            } catch (Exception ex) {
                // Any failure here, such as a map fragment not yet cached, is logged and the page
                // change still completes.
                Log.d(TAG, "Exception OnPageScrolled :" + ex);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    private int prevPage;


}
