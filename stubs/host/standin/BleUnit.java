/*
 * Stand-in for the car's BLE unit (alarm / tracker box): a device on Robolectric's Bluetooth
 * shadows that answers the BluetoothProtocol commands. Contract: README, "Bluetooth LE".
 * attach() switches the phone's Bluetooth on, makes the unit's MAC a known device that shows up
 * in LE scans, and serves every GATT client the app opens to it: a write service/characteristic
 * for commands, a notify service/characteristic for replies (sent once the app has enabled
 * notifications), RSSI readings as set with setRssi. GATT callbacks reach the app on the main
 * looper a moment after the call, as from a phone's Bluetooth stack.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.talralin.iforces.protocols.BluetoothProtocol;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BleUnit {
    /** A unit out of the box. */
    public static final String FACTORY_NAME = "DF TAG";
    public static final String FACTORY_PASSWORD = "123456";

    private static final Charset CHARSET = Charset.forName("ISO-8859-1");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISE_INTERVAL = 1000;
    private static final Set<String> COMMANDS = new HashSet<>(Arrays.asList(
            "CF", "CL0", "CL1", "C22", "C32", "CT0", "CT1", "CT2", "CS0", "CS1", "CO", "CV0", "CV1",
            "CH", "CBS0", "CBS1", "CBD0", "CBD1", "CA2", "CP0", "CP1", "CE0", "CE1", "CE3"));

    private final String mMac;
    private String mName;
    private String mPassword;
    private String mKey;
    private int mCounter = 0;
    private int mRssi = -60;

    // Car state as the unit reports it: '1' / '0' per flag
    private char mKeyOn = '0';
    private char mLock = '0';
    private char mDoor = '0';
    private char mTrunk = '0';
    private int mVoltage = 126;          // tenths of a volt
    private Integer mInsideTemp = 28;    // Celsius, null when unknown
    private final Integer mOutsideTemp = null;  // no outside sensor: reported as unknown
    private final int mSpeed = 0;               // km/h, parked
    private boolean mAutoLock = false;

    private final List<String> mReceived = new ArrayList<>();
    private final List<Link> mLinks = new ArrayList<>();
    private final SecureRandom mRandom = new SecureRandom();
    /**
     * Every GATT callback and advertisement goes through this main-looper handler, so it reaches
     * the app only when that looper runs its queue. On a phone, Android delivers
     * BluetoothGattCallback calls on a Bluetooth binder thread unless a Handler was passed to
     * connectGatt.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothDevice mDevice;
    private BluetoothAdapter mAdapter;

    public BleUnit(String mac) {
        this(mac, FACTORY_NAME, FACTORY_PASSWORD);
    }

    public BleUnit(String mac, String name, String password) {
        mMac = mac;
        mName = name;
        mPassword = password;
        mKey = newKey();
    }

    /** Switches the phone's Bluetooth on and puts the unit in range. */
    public BleUnit attach() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        mAdapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(mAdapter).setEnabled(true);

        mDevice = mAdapter.getRemoteDevice(mMac);
        ShadowBluetoothDevice device = shadowOf(mDevice);
        device.setName(mName);
        device.setType(BluetoothDevice.DEVICE_TYPE_LE);
        device.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });

        mHandler.post(mAdvertiser);
        return this;
    }

    public String getName() {
        return mName;
    }

    public String getPassword() {
        return mPassword;
    }

    /** The key the unit hands out on login (32 hex characters). */
    public String getKey() {
        return mKey;
    }

    /** Everything the app wrote, as plain text (encrypted writes decrypted). */
    public List<String> getReceived() {
        return new ArrayList<>(mReceived);
    }

    public boolean isLocked() {
        return mLock == '1';
    }

    public boolean isAutoLock() {
        return mAutoLock;
    }

    /** The signal strength the phone reads from now on (dBm, e.g. -65). */
    public void setRssi(int rssi) {
        mRssi = rssi;
        for (Link link : mLinks) {
            shadowOf(link.gatt).setRssi(rssi);
        }
    }

    public void setDoorOpen(boolean open) {
        mDoor = open ? '1' : '0';
    }

    public void setVoltage(double volts) {
        mVoltage = (int) Math.round(volts * 10);
    }

    public void setInsideTemperature(Integer celsius) {
        mInsideTemp = celsius;
    }

    /** Answers one command (plain text) the way the unit does; null when it stays silent. */
    String answer(String text) {
        if (text.startsWith("FLG") || text.startsWith("FLN")) {
            String body = text.substring(3);
            int half = body.length() / 2;
            boolean right = body.length() % 2 == 0
                    && body.substring(0, half).equals(body.substring(half))
                    && stripZeros(body.substring(0, half)).equals(mPassword);
            if (!right) {
                return "LN";
            }
            if (text.startsWith("FLN")) {
                mKey = newKey();
            }
            return mKey;
        }
        if (text.equals("M")) {
            return "M" + (++mCounter);
        }
        switch (text) {
            case BluetoothProtocol.GET_ALL:
                return BluetoothProtocol.REPLY_ALL + mKeyOn + mLock + mDoor + mTrunk
                        + digits(mVoltage) + digits(mInsideTemp) + digits(mOutsideTemp);
            case BluetoothProtocol.GET_KEY_ON:
                return BluetoothProtocol.REPLY_ENGINE + mKeyOn;
            case BluetoothProtocol.GET_LOCK:
                return BluetoothProtocol.REPLY_LOCK + mLock;
            case BluetoothProtocol.GET_DOOR:
                return BluetoothProtocol.REPLY_DOOR + mDoor;
            case BluetoothProtocol.GET_TRUNK:
                return BluetoothProtocol.REPLY_TRUNK + mTrunk;
            case BluetoothProtocol.GET_TEMPERATURE:
                return BluetoothProtocol.REPLY_TEMPERATURE + digits(mInsideTemp == null ? null : mInsideTemp + 100);
            case BluetoothProtocol.GET_VOLTAGE:
                return BluetoothProtocol.REPLY_VOLTAGE + digits(mVoltage);
            case BluetoothProtocol.GET_SPEED:
                return BluetoothProtocol.REPLY_SPEED + digits(mSpeed);
            case BluetoothProtocol.SAVE_AUTOLOCK_ON:
            case BluetoothProtocol.SAVE_AUTOLOCK_OFF:
                mAutoLock = text.equals(BluetoothProtocol.SAVE_AUTOLOCK_ON);
                return "SA" + BluetoothProtocol.ACK;
        }
        if (text.startsWith(BluetoothProtocol.SAVE_NEW_NAME)) {
            mName = text.substring(2);
            shadowOf(mDevice).setName(mName);
            return BluetoothProtocol.SAVE_NEW_NAME + BluetoothProtocol.ACK;
        }
        if (text.startsWith(BluetoothProtocol.SAVE_NEW_PASS)) {
            mPassword = stripZeros(text.substring(2));
            return BluetoothProtocol.SAVE_NEW_PASS + BluetoothProtocol.ACK;
        }
        if (COMMANDS.contains(text)) {
            command(text);
            return BluetoothProtocol.ACK;
        }
        return BluetoothProtocol.NACK;
    }

    private void command(String command) {
        switch (command) {
            case BluetoothProtocol.LOCK:
            case BluetoothProtocol.SILENT_LOCK:
                mLock = '1';
                break;
            case BluetoothProtocol.UNLOCK:
            case BluetoothProtocol.SILENT_UNLOCK:
                mLock = '0';
                break;
            case BluetoothProtocol.TRUNK_OPEN:
            case BluetoothProtocol.TRUNK_MOMENTARY:
                mTrunk = '1';
                break;
            case BluetoothProtocol.TRUNK_CLOSE:
                mTrunk = '0';
                break;
            case BluetoothProtocol.REMOTE_START_ON:
                mKeyOn = '1';
                break;
            case BluetoothProtocol.REMOTE_START_OFF:
                mKeyOn = '0';
                break;
            case BluetoothProtocol.REMOTE_START_TOGGLE:
                mKeyOn = mKeyOn == '1' ? '0' : '1';
                break;
            case BluetoothProtocol.PING_IN_PROXIMITY:
                if (mAutoLock) mLock = '0';
                break;
            case BluetoothProtocol.PING_OUT_PROXIMITY:
                if (mAutoLock) mLock = '1';
                break;
        }
    }

    /** Takes over a GATT client the app opened to this unit and connects it shortly after. */
    private void accept(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link link = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);

        BluetoothGattService write = new BluetoothGattService(UUID.fromString(BluetoothProtocol.WRITE_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        write.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BluetoothProtocol.WRITE_CHARACTERISTICS),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService notify = new BluetoothGattService(UUID.fromString(BluetoothProtocol.NOTIFICATION_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        link.replies = new BluetoothGattCharacteristic(UUID.fromString(BluetoothProtocol.NOTIFICATION_CHARACTERISTICS),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        link.replies.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        notify.addCharacteristic(link.replies);
        shadow.addDiscoverableService(write);
        shadow.addDiscoverableService(notify);
        shadow.allowCharacteristicNotification(link.replies);
        shadow.setRssi(mRssi);
        mLinks.add(link);

        // The link comes up after connectGatt has returned, as on a phone
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!shadow.isClosed()) {
                    shadow.notifyConnection(mMac);
                }
            }
        });
    }

    /**
     * One GATT client of the app: serves its writes and hands the shadow's callbacks on to the
     * app a moment later, as a phone's Bluetooth stack does (none after the client is closed).
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        BluetoothGattCharacteristic replies;
        boolean loggedIn;
        boolean notifying;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        private void later(final Runnable callback) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!shadowOf(gatt).isClosed()) {
                        callback.run();
                    }
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            // A new or dropped link starts without login and without notifications
            loggedIn = false;
            notifying = false;
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mLinks.remove(this);
            } else if (!mLinks.contains(this)) {
                mLinks.add(this);
                shadowOf(gatt).setRssi(mRssi);
            }
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            if (descriptor.getUuid().equals(CLIENT_CHARACTERISTIC_CONFIG)
                    && descriptor.getCharacteristic() == replies) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            later(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt g, final int rssi, final int status) {
            later(() -> app.onReadRemoteRssi(g, rssi, status));
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            later(() -> app.onCharacteristicWrite(g, characteristic, status));
            // Nothing reaches the unit over a dropped link
            if (!shadowOf(gatt).isConnected()
                    || !characteristic.getUuid().equals(UUID.fromString(BluetoothProtocol.WRITE_CHARACTERISTICS))) {
                return;
            }
            String text = decode(characteristic.getValue(), loggedIn);
            mReceived.add(text);
            String reply;
            if (text.startsWith("FLG") || text.startsWith("FLN")) {
                reply = answer(text);
                loggedIn = !reply.equals("LN");
            } else {
                reply = loggedIn ? answer(text) : BluetoothProtocol.NACK;
            }
            final byte[] value = reply.getBytes(CHARSET);
            later(() -> {
                if (notifying && shadowOf(gatt).isConnected()) {
                    replies.setValue(value);
                    app.onCharacteristicChanged(gatt, replies, value);
                }
            });
        }
    }

    /** A write as text: plain, or AES/ECB with the unit's key when it does not read as text. */
    private String decode(byte[] value, boolean loggedIn) {
        if (loggedIn && value.length > 0 && value.length % 16 == 0 && !isText(value)) {
            try {
                byte[] key = new byte[16];
                for (int i = 0; i < 16; i++) {
                    key[i] = (byte) Integer.parseInt(mKey.substring(2 * i, 2 * i + 2), 16);
                }
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
                return stripZeros(new String(cipher.doFinal(value), CHARSET));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return new String(value, CHARSET);
    }

    private static boolean isText(byte[] value) {
        for (byte b : value) {
            if (b != 0 && (b < 0x20 || b > 0x7e)) {
                return false;
            }
        }
        return true;
    }

    private static String stripZeros(String text) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '\0') {
            end--;
        }
        return text.substring(0, end);
    }

    /** Three digits, or "---" when unknown. */
    private static String digits(Integer value) {
        return value == null ? "---" : String.format("%03d", value);
    }

    private String newKey() {
        byte[] key = new byte[16];
        mRandom.nextBytes(key);
        StringBuilder hex = new StringBuilder();
        for (byte b : key) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** Advertising data: flags and the complete local name. */
    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] name = mName.getBytes(CHARSET);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    /** Advertises once a second to the scans that are running. */
    private final Runnable mAdvertiser = new Runnable() {
        @Override
        public void run() {
            byte[] record = advertisement();
            // Only scans started with the adapter's LeScanCallback API see this unit, and each of
            // them gets the record whatever service UUIDs it asked for. On a phone, startLeScan
            // with UUIDs filters out devices that don't advertise them, and scans run through
            // BluetoothLeScanner also see the device; here those get nothing.
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(mAdapter).getLeScanCallbacks())) {
                callback.onLeScan(mDevice, mRssi, record);
            }
            mHandler.postDelayed(this, ADVERTISE_INTERVAL);
        }
    };
}
