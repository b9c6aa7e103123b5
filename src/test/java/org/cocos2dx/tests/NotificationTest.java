/*
 * Drives NotificationReceiver's scheduling through Robolectric's alarm and service shadows. runFor
 * advances the main looper's clock so that due alarms fire, runs each service start the receiver
 * asked for, and reads back what NotificationManager shows. The setup aligns the clock and cancels
 * earlier alarms, so every test starts with nothing scheduled.
 */
package org.cocos2dx.tests;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;

import java.time.Duration;
import java.util.List;

import org.cocos2dx.cpp.notification.NotificationActivity;
import org.cocos2dx.cpp.notification.NotificationReceiver;
import org.cocos2dx.cpp.notification.NotificationService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void deliverAlarmsOnTime() {
        // notify reads the wall clock: Robolectric's clock starts there, and alarms fire as it advances.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // With auto-scheduling on, alarms fire when the looper's clock passes their time instead
        // of only being recorded.
        ShadowAlarmManager.setAutoSchedule(true);
        NotificationReceiver.clearAll(app);
    }

    /**
     * Lets the clock run half a second past the given seconds, then plays Android: starts each
     * service the receiver asked for, to its end.
     */
    private List<Notification> runFor(int seconds) {
        // The extra 500 ms catches an alarm due exactly at the end. For example, runFor(9) idles
        // to 9.5 s, so the 10 s alarm is still pending, and runFor(1) then reaches 10.5 s, past
        // it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000L + 500));
        // Robolectric only records started services, so each one is run here by hand: create, one
        // command with startId 1, then destroy.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1).destroy();
        }
        // The list holds every notification still shown, so results add up across calls unless a
        // test cancels them.
        return shadowOf(notifications).getAllNotifications();
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void notifyShowsEachTextAtItsTimeAndTapOpensActivity() throws Exception {
        NotificationReceiver.notify(app, 10, "first");
        NotificationReceiver.notify(app, 20, "second");

        assertTrue(runFor(9).isEmpty());
        Notification shown = runFor(1).get(0);
        assertEquals("first", text(shown));
        assertEquals("Game", shown.extras.getString(Notification.EXTRA_TITLE));
        // runFor(10) reaches 20.5 s. Both texts use notification id 1, so the second replaces the
        // first and the list still has a single entry.
        assertEquals("second", text(runFor(10).get(0)));

        // Sending the content intent checks the tap target that NotificationService set.
        shown.contentIntent.send();
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clearAllCancelsEveryScheduledNotification() {
        NotificationReceiver.notify(app, 10, "first");
        NotificationReceiver.notify(app, 20, "second");
        NotificationReceiver.clearAll(app);

        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertTrue(runFor(30).isEmpty());
    }

    @Test
    public void scheduledNotificationsOutliveTheProcess() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        NotificationReceiver.notify(app, 10, "first");
        // Resetting the static counter imitates a restarted process, so the second notify and the
        // later clearAll cannot rely on the count kept in memory.
        ReflectionHelpers.setStaticField(NotificationReceiver.class, "notificationCount", 0); // a new process
        NotificationReceiver.notify(app, 20, "second");
        // Two scheduled alarms show that the second notify kept the first alarm despite the reset
        // count.
        assertEquals(2, alarms.getScheduledAlarms().size());

        ReflectionHelpers.setStaticField(NotificationReceiver.class, "notificationCount", 0);
        NotificationReceiver.clearAll(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void setupAlarmFiresAtOnceThenEvery30Seconds() {
        NotificationReceiver.setupAlarm(app);

        // runFor(0) still idles 0.5 s, which is enough for the alarm set to fire at once.
        assertEquals(1, runFor(0).size());
        // Cancelling here means the next checks see only notifications from later alarms.
        notifications.cancelAll();
        // The clock is now at 29 s, just before the 30 s repeat; runFor(2) then reaches 31 s, just
        // after it.
        assertTrue(runFor(28).isEmpty());
        assertEquals(1, runFor(2).size());
    }

    @Test
    public void dismissingReachesServiceAndLeavesNoNotification() throws Exception {
        NotificationReceiver.notify(app, 0, "first");
        Notification shown = runFor(0).get(0);

        notifications.cancelAll();
        // The delete intent has to reach the service with the delete action. On O and later that
        // start posts and then removes the notification, so the empty list also checks the
        // removal.
        shown.deleteIntent.send();
        assertTrue(runFor(0).isEmpty());
    }
}
