package com.talralin.iforces.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.util.Log;

import com.talralin.iforces.data.LocationEvent;
import com.talralin.iforces.data.SMSDisplayEvent;
import com.talralin.iforces.data.SMSLog;
import com.talralin.iforces.data.SMSRegisterEvent;
import com.talralin.iforces.manager.VehicleDBHelper;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS replies of the vehicles while bound. Only senders matching a stored vehicle
 * SIM are taken. Replies (see the README, SMS):
 * <ul>
 * <li>registration code: {@code REGISTRATION CODE=<14 digits>} -> SMSRegisterEvent</li>
 * <li>status: {@code <COMMAND>,LAT=<deg>,LON=<deg>,SPEED=<km/h>,BAT=<volts>,KEY=<ON|OFF>}
 * -> stored SMSLog, SMSDisplayEvent with the text and LocationEvent</li>
 * </ul>
 */
public class SMSService extends Service {

    private static final String TAG = SMSService.class.getSimpleName();

    public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    private static final Pattern REG_CODE = Pattern.compile("REGISTRATION CODE\\s*=\\s*(\\d{14})");

    private final IBinder mBinder = new LocalBinder();
    private VehicleDBHelper mVehicleDBHelper;

    public class LocalBinder extends Binder {
        public SMSService getService() {
            return SMSService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mVehicleDBHelper = VehicleDBHelper.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        registerReceiver(mSmsReceiver, new IntentFilter(SMS_RECEIVED));
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        unregisterReceiver(mSmsReceiver);
        return false;
    }

    private final BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null || extras.get("pdus") == null) {
                return;
            }
            Object[] pdus = (Object[]) extras.get("pdus");
            String format = intent.getStringExtra("format");

            // A long text comes as several parts from one sender
            String sender = null;
            StringBuilder text = new StringBuilder();
            for (Object pdu : pdus) {
                SmsMessage sms;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    sms = SmsMessage.createFromPdu((byte[]) pdu, format);
                } else {
                    sms = SmsMessage.createFromPdu((byte[]) pdu);
                }
                if (sms == null) {
                    continue;
                }
                if (sender == null) {
                    sender = sms.getOriginatingAddress();
                }
                text.append(sms.getMessageBody());
            }

            if (sender != null) {
                onSMSReceived(sender, text.toString());
            }
        }
    };

    void onSMSReceived(String sender, String text) {
        String simcard = findVehicleSimcard(sender);
        if (simcard == null) {
            Log.d(TAG, "SMS from unknown sender ignored");
            return;
        }

        String regCode = parseRegistrationCode(text);
        if (regCode != null) {
            EventBus.getDefault().post(new SMSRegisterEvent(regCode));
            return;
        }

        SMSLog log = parseStatus(text);
        if (log == null) {
            Log.d(TAG, "SMS is no status reply: " + text);
            return;
        }
        // Stored under the vehicle's own SIM text so the logs screen can join it with the vehicle
        log.simcard = simcard;
        mVehicleDBHelper.addSMSLog(log);

        EventBus.getDefault().post(new SMSDisplayEvent(text));
        String time = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(new Date());
        EventBus.getDefault().post(new LocationEvent(getVehicleName(simcard), log.lat, log.lon, time, log.speed, log.keyOn, log.battery));
    }

    /**
     * Returns the stored vehicle SIM the sender's number matches, or null.
     */
    private String findVehicleSimcard(String sender) {
        for (String simcard : mVehicleDBHelper.getAllVehicleSimcardNumber()) {
            if (simcard != null && PhoneNumberUtils.compare(sender, simcard)) {
                return simcard;
            }
        }
        return null;
    }

    private String getVehicleName(String simcard) {
        String name = null;
        Cursor c = mVehicleDBHelper.getReadableDatabase().query(VehicleDBHelper.VEHICLE_TABLE,
                new String[]{VehicleDBHelper.COLUMN_VEHICLE_NAME}, VehicleDBHelper.COLUMN_SIMCARD + " = ?",
                new String[]{simcard}, null, null, null);
        if (c.moveToFirst()) {
            name = c.getString(0);
        }
        c.close();
        return name;
    }

    /**
     * The 14 digits of a {@code REGISTRATION CODE=<digits>} reply, else null.
     */
    static String parseRegistrationCode(String text) {
        Matcher m = REG_CODE.matcher(text.trim());
        return m.matches() ? m.group(1) : null;
    }

    /**
     * A status reply: the command word, then comma separated {@code KEY=value} fields in any
     * order. LAT and LON are required; SPEED and BAT stay null when missing or not a number; key
     * state is on only for {@code KEY=ON}. Returns null for any other text.
     */
    static SMSLog parseStatus(String text) {
        String[] parts = text.split(",");
        SMSLog log = new SMSLog();
        log.command = parts[0].trim();

        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = parts[i].substring(0, eq).trim().toUpperCase(Locale.US);
            String value = parts[i].substring(eq + 1).trim();
            try {
                switch (key) {
                    case "LAT":
                        log.lat = Double.valueOf(value);
                        break;
                    case "LON":
                        log.lon = Double.valueOf(value);
                        break;
                    case "SPEED":
                        log.speed = Integer.valueOf(value);
                        break;
                    case "BAT":
                        log.battery = Double.valueOf(value);
                        break;
                    case "KEY":
                        log.keyOn = value.equalsIgnoreCase("ON");
                        break;
                }
            } catch (NumberFormatException e) {
                Log.d(TAG, "Bad " + key + " value: " + value);
            }
        }

        if (log.command.isEmpty() || log.lat == null || log.lon == null) {
            return null;
        }
        return log;
    }
}
