package com.talralin.iforces.views.customView;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.talralin.iforces.R;

/**
 * Implementation of App Widget functionality.
 */
public class AODWidgetProvider extends AppWidgetProvider {

    public AODWidgetProvider() {
    }

    /**
     * Rebuilds every widget instance with three buttons that broadcast the lock, unlock and
     * location actions.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Get the layout for the App Widget
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);

            String mPackageName = context.getPackageName();
            // Create pending intent for lock button, also unlock and position button from widget
            Intent mLockIntent = new Intent("com.talralin.dfbluetooth.le.LOCK").setPackage(mPackageName);
            // setPackage limits delivery to receivers inside this app.
            Intent mUnlockIntent = new Intent("com.talralin.dfbluetooth.le.UNLOCK").setPackage(mPackageName);
            Intent mLocationIntent = new Intent("com.talralin.dfbluetooth.le.LOCATION").setPackage(mPackageName);

            // Broadcast for requesting lock
            PendingIntent mLockPendingIntent = PendingIntent.getBroadcast(context,
                    155,
                    mLockIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Broadcast for requesting unlock
            PendingIntent mUnlockPendingIntent = PendingIntent.getBroadcast(context,
                    155,
                    mUnlockIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Broadcast for requesting position
            PendingIntent mLocationPendingIntent = PendingIntent.getBroadcast(context,
                    155,
                    mLocationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // All three share request code 155; they remain separate PendingIntents only because
            // their actions differ, so any new button needs its own action. FLAG_UPDATE_CURRENT
            // replaces extras on a matching one.
            views.setOnClickPendingIntent(R.id.lockButton, mLockPendingIntent);
            views.setOnClickPendingIntent(R.id.unlockButton, mUnlockPendingIntent);
            views.setOnClickPendingIntent(R.id.locationButton, mLocationPendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);

        }
    }
}
