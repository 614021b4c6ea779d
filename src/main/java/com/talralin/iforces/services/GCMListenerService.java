package com.talralin.iforces.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.talralin.iforces.R;
import com.talralin.iforces.views.MainActivity;
import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives the server's pushes. Data: "message" (the vehicle status as JSON, see
 * GCMVehicleStatus) and, for an event, "event" (its text) and "numberPlate". The status goes to
 * MainActivity as the local broadcast MainActivity.MESSAGE_RECEIVED; an event also shows a
 * notification that opens MainActivity with the push.
 */
public class GCMListenerService extends GcmListenerService {

    private static final int EVENT_NOTIFICATION_ID = 2;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        String event = data.getString("event");

        Intent intent = new Intent(MainActivity.MESSAGE_RECEIVED);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if (event != null) {
            showEventNotification(message, data.getString("numberPlate"), event);
        }
    }

    private void showEventNotification(String message, String numberPlate, String event) {
        // CLEAR_TOP recreates MainActivity, which reads the push from its start intent
        Intent intent = new Intent(this, MainActivity.class)
                .setAction(MainActivity.MESSAGE_RECEIVED)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("message", message)
                .putExtra("numberPlate", numberPlate)
                .putExtra("event", event);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(numberPlate)
                .setContentText(event)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(EVENT_NOTIFICATION_ID, builder.build());
    }
}
