/*
 * Checks the local-notification path from the engine's JSON schedule to the notifications that get
 * posted. JNIUtils.androidSetLocalNotifications sets alarms, Robolectric's shadow AlarmManager
 * fires them, and idling the main looper lets the receiver post through NotificationManager. Each
 * test starts from Game.launch in launch(). Within a test the schedules build on one another, so
 * later assertions depend on the calls made before them.
 */
package com.tellenix.eldorado.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tellenix.eldorado.DefaultsManager;
import com.tellenix.eldorado.JNIUtils;

import host.Game;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
  private Context app;
  private ShadowAlarmManager alarms;
  private ShadowNotificationManager posted;

  @Before
  public void launch() {
    Game.launch();
    app = RuntimeEnvironment.getApplication();
    alarms = shadowOf(app.getSystemService(AlarmManager.class));
    posted = shadowOf(app.getSystemService(NotificationManager.class));
  }

  /**
   * Fires every alarm that is still scheduled, including ones left by earlier calls. It then
   * returns every notification currently posted in this test, not only the new ones.
   */
  private List<Notification> fire(String json) {
    JNIUtils.androidSetLocalNotifications(json);
    for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      alarms.fireAlarm(alarm);
    }
    shadowOf(Looper.getMainLooper()).idle();
    return posted.getAllNotifications();
  }

  private static String text(Notification n) {
    return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  @Test
  public void engineScheduleFiresAlarmThatPostsNotification() {
    // Read before scheduling so that the expected trigger time brackets the real one. The
    // 60-second tolerance absorbs the time the call itself takes.
    long now = ShadowSystem.currentTimeMillis();
    // The name contains a dollar sign, and the expected body shows it inserted literally. A Java
    // regex replacement string would instead treat a dollar sign as a group reference.
    JNIUtils.androidSetLocalNotifications("[{\"uid\":7,\"seconds\":3600,\"body\":\"Hi __NAME__, come back!\","
        + "\"name\":\"Big$Al\",\"action\":\"open\",\"tracking_code\":\"t1\",\"sound\":\"chime\"}]");
    ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
    // 3600 seconds from the schedule becomes 3600 × 1000 = 3,600,000 ms after now.
    assertEquals(now + 3600_000, alarm.triggerAtTime, 60_000);

    alarms.fireAlarm(alarm);
    shadowOf(Looper.getMainLooper()).idle();
    Notification n = posted.getAllNotifications().get(0);
    assertEquals("Eldorado", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Hi Big$Al, come back!", text(n));
    // The tap intent is expected to carry the notification's action and uid back to the app in
    // localnotif.* extras.
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals("com.tellenix.eldorado.action.localnotification", tap.getAction());
    assertEquals("open", tap.getStringExtra("localnotif.action"));
    assertEquals(7, tap.getIntExtra("localnotif.uid", 0));
  }

  @Test
  public void newScheduleReplacesLastAndMalformedJsonSchedulesNothing() {
    // The second schedule must cancel both alarms of the first. The alarm that remains is
    // identified by its PendingIntent request code, which the test expects to equal the uid, 3.
    JNIUtils.androidSetLocalNotifications("[{\"uid\":1,\"seconds\":60},{\"uid\":2,\"seconds\":60}]");
    JNIUtils.androidSetLocalNotifications("[{\"uid\":3,\"seconds\":60}]");
    assertEquals(1, alarms.getScheduledAlarms().size());
    assertEquals(3, shadowOf(alarms.getScheduledAlarms().get(0).operation).getRequestCode());

    // The test expects a truncated array, and an array holding a non-object element, to count as
    // malformed and to leave the uid 3 alarm in place.
    JNIUtils.androidSetLocalNotifications("[{\"uid\":4,");
    JNIUtils.androidSetLocalNotifications("[{\"uid\":5}, 6]");
    assertEquals(1, alarms.getScheduledAlarms().size());
    assertEquals(3, shadowOf(alarms.getScheduledAlarms().get(0).operation).getRequestCode());
  }

  @Test
  public void receiverStripsNameSkipsUidZeroAndCyclesIds() {
    // With at most three messages kept, posting a, b and c after the first message makes the
    // notification ids wrap. The test expects the first, Hi message to be replaced and three
    // notifications to remain.
    DefaultsManager.setAppString("pref.max_push_messages", "3");
    // uid 0 is expected to post nothing. With no name given, the placeholders and their adjoining
    // punctuation disappear: "Hi __NAME__, come back! Bye,__NAME__" becomes "Hi come back! Bye".
    List<Notification> shown = fire("[{\"uid\":0,\"body\":\"none\"},"
        + "{\"uid\":1,\"body\":\"Hi __NAME__, come back! Bye,__NAME__\"}]");
    assertEquals(1, shown.size());
    assertEquals("Hi come back! Bye", text(shown.get(0)));

    fire("[{\"uid\":1,\"body\":\"a\"}]");
    fire("[{\"uid\":1,\"body\":\"b\"}]");
    shown = fire("[{\"uid\":1,\"body\":\"c\"}]");
    assertEquals(3, shown.size());
    for (Notification n : shown) {
      assertFalse(text(n).startsWith("Hi"));
    }
  }
}
