/*
 * Schedules local notifications through AlarmManager and turns the resulting broadcasts into
 * starts of NotificationService. notify() sets one one-shot alarm per call, each with its own
 * request code counted in shared preferences. clearAll() cancels every code from 0 up to that
 * count, then resets it. When an alarm or a delete action fires, onReceive builds the matching
 * service intent and starts the service in the foreground on Android O and later, or as a wakeful
 * service before that.
 */
package org.cocos2dx.cpp.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class NotificationReceiver extends WakefulBroadcastReceiver {
    private static final String ACTION_START_NOTIFICATION_SERVICE = "ACTION_START_NOTIFICATION_SERVICE";
    private static final String ACTION_DELETE_NOTIFICATION = "ACTION_DELETE_NOTIFICATION";

    private static final int NOTIFICATIONS_INTERVAL_IN_HOURS = 1;
    private static final String PREFERENCES = "notifications";
    /**
     * Last count read from preferences; it is re-read from preferences before each use, so the
     * stored value is the one that counts.
     */
    private static int notificationCount = 0;

    /**
     * Sets a repeating alarm that first fires now and then every 30000 ms (30 seconds), with
     * request code 0 and no text extra.
     */
    public static void setupAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getStartPendingIntent(context, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, getTriggerAt(new Date()), 30000L, alarmIntent);
    }

    /**
     * Schedules one notification showing text after the given number of seconds. A zero or
     * negative value gives a time already past, which AlarmManager fires promptly.
     */
    public static void notify(Context context, int seconds, String text) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
        intent.putExtra("text", text);
        // Each call takes a new request code (the third call uses 2). A reused code would make
        // FLAG_UPDATE_CURRENT overwrite the earlier alarm's text. The code is taken before the
        // increment. The count is kept in preferences, so a restarted process goes on from it.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        notificationCount = preferences.getInt("notificationCount", 0);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, notificationCount, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationCount++;
        preferences.edit().putInt("notificationCount", notificationCount).apply();

        // E.g. seconds = 90 at 12:00:00 gives a trigger of 12:01:30, in milliseconds since the
        // epoch.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.SECOND, seconds);
        Log.i("NOTIFY", text + " s:" + seconds);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
    }

    /**
     * Cancels alarms by rebuilding each PendingIntent with the same action and request code.
     * Extras are not part of PendingIntent matching, so the missing text extra does not matter.
     * With a stored count of 3, codes 0, 1 and 2 are cancelled.
     */
    public static void clearAll(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        notificationCount = preferences.getInt("notificationCount", 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // each scheduled notification used its index as the request code
        for (int i = 0; i < notificationCount; i++) {
            PendingIntent alarmIntent = getStartPendingIntent(context, i);
            alarmManager.cancel(alarmIntent);
        }
        notificationCount = 0;
        preferences.edit().putInt("notificationCount", 0).apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only this class's two actions lead to a service start; any other action is ignored. The
        // alarm's text extra is copied onto the service intent.
        String action = intent.getAction();
        Intent serviceIntent = null;
        if (ACTION_START_NOTIFICATION_SERVICE.equals(action)) {
            Log.i(getClass().getSimpleName(), "onReceive from alarm, starting notification service");
            serviceIntent = NotificationService.createIntentStartNotificationService(context);
            serviceIntent.putExtra("text", intent.getStringExtra("text"));
        } else if (ACTION_DELETE_NOTIFICATION.equals(action)) {
            Log.i(getClass().getSimpleName(), "onReceive delete notification action, starting notification service to handle delete");
            serviceIntent = NotificationService.createIntentDeleteNotification(context);
        }

        if (serviceIntent != null) {
            // From Android O, background service starts are restricted, so a foreground start is
            // used, and the started service must call startForeground promptly. Before O,
            // startWakefulService holds a wake lock while the service begins its work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                startWakefulService(context, serviceIntent);
            }
        }
    }

    /**
     * Returns the given moment in milliseconds since the epoch, so setupAlarm's first trigger is
     * immediate.
     */
    private static long getTriggerAt(Date now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        return calendar.getTimeInMillis();
    }

    private static PendingIntent getStartPendingIntent(Context context, int id) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the broadcast sent when a notification is deleted. It always uses request code 0 and
     * the same intent, so repeated calls yield the same PendingIntent.
     */
    public static PendingIntent getDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction(ACTION_DELETE_NOTIFICATION);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
