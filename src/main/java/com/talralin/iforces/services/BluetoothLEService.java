/*
 * Holds one GATT connection to a BLE unit at a time and turns its callbacks into broadcasts sent
 * with sendBroadcast. Clients bind, call initialize, then connect, and wait for the actions. After
 * ACTION_GATT_SERVICES_DISCOVERED they can call enableNotification and login. A reply that
 * AES.isKey accepts is stored in the static AES.UserKey, and from then on send encrypts what it
 * writes. The connect, disconnect and close methods update mBluetoothGatt and mConnectionState
 * together. An optional Handler loop polls the RSSI until stopGetRssi or close stops it.
 */
package com.talralin.iforces.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.talralin.iforces.protocols.BluetoothProtocol;
import com.talralin.iforces.utility.AES;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.UUID;

/**
 * Bound service holding the GATT link to the car's unit. Link events, the unit's replies and
 * RSSI readings go out as broadcasts with the actions below; a reply or a reading travels in
 * EXTRA_DATA (String reply, int RSSI).
 */
public class BluetoothLEService extends Service {

    private static final String TAG = BluetoothLEService.class.getSimpleName();

    /**
     * These action strings are what receivers filter on, so renaming one silently cuts those
     * receivers off.
     */
    public static final String ACTION_GATT_CONNECTED = "com.talralin.iforces.dfbluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.talralin.iforces.dfbluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.talralin.iforces.dfbluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_READ_DATA_AVAILABLE = "com.talralin.iforces.dfbluetooth.le.ACTION_READ_DATA_AVAILABLE";
    public static final String ACTION_WRITE_DATA_AVAILABLE = "com.talralin.iforces.dfbluetooth.le.ACTION_WRITE_DATA_AVAILABLE";
    public static final String ACTION_RSSI_UPDATE = "com.talralin.iforces.dfbluetooth.le.ACTION_RSSI_UPDATE";
    public static final String EXTRA_DATA = "com.talralin.iforces.dfbluetooth.le.EXTRA_DATA";

    /** Client characteristic configuration descriptor, written to switch notifications on. */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * ISO-8859-1 maps each byte to exactly one char, so bytes from the unit survive decoding
     * unchanged. When writing, any char above U+00FF becomes '?'.
     */
    private static final Charset CHARSET = Charset.forName("ISO-8859-1");
    /**
     * Milliseconds between RSSI reads, so about four readings a second while polling runs.
     */
    private static final int RSSI_INTERVAL = 250;

    /**
     * These are the service's own states, separate from BluetoothProfile's. Only CONNECTED makes
     * isConnected true, and only DISCONNECTED lets connect retry an existing client.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private final IBinder mBinder = new LocalBinder();
    /**
     * A Service is created on the main thread, so this Handler, and the RSSI loop it runs, use the
     * main looper.
     */
    private final Handler mHandler = new Handler();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Address of the unit last passed to a new connect; compared on the next connect to decide
     * whether the current GATT client can be reused.
     */
    private String mBluetoothDeviceAddress;
    private int mConnectionState = STATE_DISCONNECTED;

    /**
     * Lets in-process clients take this instance directly from the IBinder returned by
     * bindService.
     */
    public class LocalBinder extends Binder {
        public BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The last client is gone: release the link
        close();
        // The base method returns false, so a later bind goes through onBind again rather than
        // onRebind.
        return super.onUnbind(intent);
    }

    /**
     * Each callback only records state or broadcasts. A read, write or RSSI read that fails is
     * dropped without any broadcast.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server");
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Service discovery starts right after connecting. Until it succeeds, getService
                // returns null and every characteristic lookup fails.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server");
                mConnectionState = STATE_DISCONNECTED;
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure no ACTION_GATT_SERVICES_DISCOVERED is sent, so a client waiting for it
            // never moves on.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered status " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                readReply(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications switched on by enableNotification arrive here and take the same
            // readReply path as explicit reads.
            readReply(characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Echoes the bytes that were written, decoded with the same charset; after a key
                // is set this is the encrypted form, not the command text.
                broadcastUpdate(ACTION_WRITE_DATA_AVAILABLE, new String(characteristic.getValue(), CHARSET));
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final Intent intent = new Intent(ACTION_RSSI_UPDATE);
                // This extra is an int, unlike the String extra on the other actions, so receivers
                // must read it with getIntExtra.
                intent.putExtra(EXTRA_DATA, rssi);
                sendBroadcast(intent);
            }
        }
    };

    private void readReply(byte[] value) {
        if (value == null) {
            return;
        }
        String reply = new String(value, CHARSET);
        // A login reply carries the key that send() encrypts with from then on
        if (AES.isKey(reply)) {
            // Static, so neither close nor disconnect clears it, and it stays set for later
            // connections.
            AES.UserKey = reply;
        }
        broadcastUpdate(ACTION_READ_DATA_AVAILABLE, reply);
    }

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastUpdate(final String action, final String data) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    /**
     * Gets the Bluetooth adapter.
     *
     * @return false when the device has no Bluetooth.
     */
    public boolean initialize() {
        // The manager is fetched once and cached, but the adapter is read again on each call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    public boolean connect(final String address) {
        return connect(address, false);
    }

    /**
     * Connects to the unit with the given MAC. The result arrives as ACTION_GATT_CONNECTED and
     * then ACTION_GATT_SERVICES_DISCOVERED.
     *
     * @param autoConnect connect as soon as the unit comes in range
     * @return true if the attempt started.
     */
    public boolean connect(final String address, boolean autoConnect) {
        // Until initialize has succeeded, every connect fails here.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Same unit as before: reuse its GATT client, unless it is connected or connecting
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            // Already connected or connecting: report success without starting a second attempt.
            if (mConnectionState != STATE_DISCONNECTED) {
                return true;
            }
            Log.d(TAG, "Reusing mBluetoothGatt to connect.");
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            }
            return false;
        }

        final BluetoothDevice device;
        try {
            // getRemoteDevice rejects malformed addresses, such as lowercase hex or missing
            // colons, and connect then returns false.
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Bad address " + address);
            return false;
        }
        if (mBluetoothGatt != null) {
            // A different unit: the old client is closed first, so the service keeps a single
            // client.
            mBluetoothGatt.close();
        }
        mBluetoothGatt = device.connectGatt(this, autoConnect, mGattCallback);
        mBluetoothDeviceAddress = address;
        // The state changes to CONNECTED only when onConnectionStateChange reports it; until then
        // isConnected is false.
        mConnectionState = STATE_CONNECTING;
        Log.d(TAG, "Trying to create a new connection.");
        return true;
    }

    /** Drops the link; ACTION_GATT_DISCONNECTED follows. */
    public void disconnect() {
        if (mBluetoothGatt == null) {
            return;
        }
        // This only asks for the disconnect. The client stays open, so connect can reuse it for
        // the same address, and close must still be called to release it.
        mBluetoothGatt.disconnect();
        // Set now rather than in the callback, so isConnected turns false at once.
        mConnectionState = STATE_DISCONNECTED;
    }

    /** Releases the GATT client after disconnect(). */
    public void close() {
        // Polling stops first; otherwise the loop would keep rescheduling itself with no client.
        stopGetRssi();
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        // Nulling the client makes the next connect build a new one, even for the same address.
        mBluetoothGatt = null;
        mConnectionState = STATE_DISCONNECTED;
    }

    public boolean isConnected() {
        return mConnectionState == STATE_CONNECTED;
    }

    /** Turns on notifications of the unit's reply characteristic. */
    public void enableNotification() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(BluetoothProtocol.NOTIFICATION_SERVICE,
                BluetoothProtocol.NOTIFICATION_CHARACTERISTICS);
        if (characteristic == null) {
            Log.w(TAG, "Notification characteristic not found");
            return;
        }
        // Enabling notifications locally only routes them to the callback. The descriptor write
        // below is what tells the unit to send them.
        mBluetoothGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /** Writes the text as it is. */
    public void sendO(String data) {
        // The write result is dropped; a successful write shows up later as
        // ACTION_WRITE_DATA_AVAILABLE.
        write(data.getBytes(CHARSET));
    }

    /** Writes the text encrypted with the user key, or as it is while there is no key. */
    public void send(String data) {
        // Until a reply has set the key, text goes out unencrypted.
        if (AES.UserKey == null) {
            sendO(data);
            return;
        }
        try {
            write(AES.encrypt(data, AES.UserKey));
        } catch (GeneralSecurityException e) {
            // If encryption fails, nothing is written and no broadcast follows.
            Log.e(TAG, "Unable to encrypt " + data, e);
        }
    }

    /** Logs in with the unit's password; the unit answers with its key, or "LN". */
    public void login(String password) {
        // The padded password follows the prefix twice. It goes through sendO, so it is never
        // encrypted, even when a key from an earlier login is still set.
        String p = AES.padZero(password, 7);
        sendO("FLG" + p + p);
    }

    private boolean write(byte[] value) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(BluetoothProtocol.WRITE_SERVICE,
                BluetoothProtocol.WRITE_CHARACTERISTICS);
        if (characteristic == null) {
            Log.w(TAG, "Write characteristic not found");
            return false;
        }
        characteristic.setValue(value);
        // True only means the write was queued, and the outcome arrives in onCharacteristicWrite.
        // It returns false while another GATT operation is still pending.
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Returns null when there is no client, or when the service or the characteristic is missing,
     * for example before discovery has finished.
     */
    private BluetoothGattCharacteristic getCharacteristic(String serviceUuid, String characteristicUuid) {
        if (mBluetoothGatt == null) {
            return null;
        }
        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(serviceUuid));
        if (service == null) {
            return null;
        }
        return service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    private final Runnable mRssiReader = new Runnable() {
        @Override
        public void run() {
            // The loop reschedules itself even with no client, so it runs until its callbacks are
            // removed.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.readRemoteRssi();
            }
            mHandler.postDelayed(this, RSSI_INTERVAL);
        }
    };

    /** Reads the link's RSSI every RSSI_INTERVAL ms; each reading is an ACTION_RSSI_UPDATE. */
    public void startGetRssi() {
        // Removing first keeps a second start from running two loops at once.
        mHandler.removeCallbacks(mRssiReader);
        mHandler.post(mRssiReader);
    }

    public void stopGetRssi() {
        mHandler.removeCallbacks(mRssiReader);
    }
}
