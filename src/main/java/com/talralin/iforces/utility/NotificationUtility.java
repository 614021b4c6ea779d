/*
 * Shows a single ongoing notification with three action buttons. Each button is a broadcast
 * PendingIntent for the lock, unlock or location action, limited to this app's package.
 * startNotification posts or replaces it under a fixed id, and stopNotification cancels that same
 * id, so at most one such notification is shown at a time.
 */
package com.talralin.iforces.utility;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.talralin.iforces.R;

/**
 * The notification-bar remote: lock, unlock and location actions broadcast the same actions as
 * the home-screen widget (AODWidgetProvider), which MainActivity's receiver handles.
 */
public class NotificationUtility {

    /**
     * These action strings travel in the broadcast intents, so a receiver must filter on these
     * exact values to get the button presses.
     */
    public static final String ACTION_LOCK = "com.talralin.dfbluetooth.le.LOCK";
    public static final String ACTION_UNLOCK = "com.talralin.dfbluetooth.le.UNLOCK";
    public static final String ACTION_LOCATION = "com.talralin.dfbluetooth.le.LOCATION";

    private static final int NOTIFICATION_ID = 1;

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    /**
     * Throws RemoteException when the system returns no notification service, so an instance never
     * holds a null manager.
     */
    public NotificationUtility(Context context) throws RemoteException {
        // Keeps the application context, so the instance does not hold on to the calling screen.
        mContext = context.getApplicationContext();
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            throw new RemoteException("No notification service");
        }
    }

    public void startNotification(String numberPlate) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(numberPlate)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_lock_lock, "Lock", broadcast(ACTION_LOCK))
                .addAction(android.R.drawable.ic_lock_idle_lock, "Unlock", broadcast(ACTION_UNLOCK))
                .addAction(android.R.drawable.ic_menu_mylocation, "Location", broadcast(ACTION_LOCATION));
        // Notifying again with the same id replaces the shown notification, for example with a new
        // number plate text.
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public void stopNotification() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    private PendingIntent broadcast(String action) {
        Intent intent = new Intent(action).setPackage(mContext.getPackageName());
        // All three actions use request code 0 but have different actions, so they are separate
        // PendingIntents. FLAG_UPDATE_CURRENT refreshes an existing one instead of creating
        // another.
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
