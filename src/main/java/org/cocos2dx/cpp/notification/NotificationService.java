/*
 * Builds the game's one notification for intents made by the two factory methods, then stops the
 * service. Each start builds a notification from the intent's "text" extra. A tap opens
 * NotificationActivity, and dismissing it sends NotificationReceiver's delete intent. Both actions
 * use NOTIFICATION_ID 1, so a new notification replaces the one already shown.
 */
package org.cocos2dx.cpp.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import org.cocos2dx.cpp.R;

public class NotificationService extends Service {
    private static final String ACTION_START = "ACTION_START";
    private static final String ACTION_DELETE = "ACTION_DELETE";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Neither factory sets the "text" extra that onStartCommand reads, so the caller must add it
     * or the notification has no body text.
     */
    public static Intent createIntentStartNotificationService(Context context) {
        return new Intent(context, NotificationService.class).setAction(ACTION_START);
    }

    public static Intent createIntentDeleteNotification(Context context) {
        return new Intent(context, NotificationService.class).setAction(ACTION_DELETE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every action other than ACTION_START, including a missing action, is handled as a
        // delete.
        boolean start = ACTION_START.equals(intent.getAction());
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent for NotificationActivity and refreshes its extras.
        Notification notification = new Notification.Builder(this)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(intent.getStringExtra("text"))
            .setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, NotificationActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
            .setDeleteIntent(NotificationReceiver.getDeleteIntent(this))
            .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Started by startForegroundService: foreground at once, then the notification is left
            // shown after the service ends, or removed for a delete.
            startForeground(NOTIFICATION_ID, notification);
            stopForeground(start ? STOP_FOREGROUND_DETACH : STOP_FOREGROUND_REMOVE);
        } else if (start) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        }
        // On O and later, the delete has already been removed above; before O, a delete only logs
        // and changes nothing shown.
        if (!start) {
            Log.i(getClass().getSimpleName(), "notification deleted");
        }
        // Releases the wake lock of startWakefulService; an intent without one is left as it is.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
        // stopSelf with this startId ends the service only when no later start has arrived, so
        // overlapping starts each finish their own command.
        stopSelf(startId);
        // START_NOT_STICKY keeps the system from restarting a killed service with a null intent,
        // which the getAction call above could not take.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
