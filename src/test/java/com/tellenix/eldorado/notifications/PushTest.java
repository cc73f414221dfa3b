/*
 * Exercises push messaging end to end under Robolectric. Broadcasts are sent to the app, the
 * services they start are built and run by hand, and the calls recorded by host.Engine show what
 * reached Lua. The tests cover registration after login, messages routed to Lua while the game
 * activity is resumed and to a notification while it is paused, messages delivered through a
 * scheduled job, and the ADM flow. Services and loopers are driven explicitly, so each step idles
 * the looper that matters before asserting.
 */
package com.tellenix.eldorado.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.tellenix.eldorado.DefaultsManager;
import com.tellenix.eldorado.JNIUtils;
import com.tellenix.eldorado.eldorado;

import host.Engine;
import host.Game;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private Application app;
  private ShadowNotificationManager posted;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    posted = shadowOf(app.getSystemService(NotificationManager.class));
  }

  /**
   * Creates the service and delivers one start command. An IntentService handles its intent on its
   * own worker looper, read here from the private mServiceLooper field. That looper is idled
   * before the main one, so onHandleIntent runs first and then whatever it posted back is
   * processed.
   */
  private static <T extends Service> T start(Class<T> type, Intent intent) {
    T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    if (service instanceof IntentService) {
      shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }
    shadowOf(Looper.getMainLooper()).idle();
    return service;
  }

  /**
   * Builds a message broadcast with one variable extra plus a fixed body and title. These later
   * show up as the alert in the payload sent to Lua, or as the notification's text and title.
   */
  private Intent gcm(String key, String value) {
    return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.tellenix.eldorado")
        .putExtra("from", "000000000000").putExtra(key, value).putExtra("body", "Chips!").putExtra("title", "Bonus");
  }

  /**
   * Clears the earlier started-service records so that the returned intent is the service this
   * broadcast started, or null when it started none.
   */
  private Intent receive(Intent push) {
    shadowOf(app).clearStartedServices();
    app.sendBroadcast(push);
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(app).getNextStartedService();
  }

  private static String text(Notification n, String key) {
    return String.valueOf(n.extras.getCharSequence(key));
  }

  /**
   * Queues a task behind everything already on AsyncTask's serial executor and waits for it, so
   * any token write submitted earlier has finished. It then counts the defaultsSetStringForKey
   * calls, which this test treats as stored tokens.
   */
  private static int tokensStored() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
    assertTrue(done.await(10, TimeUnit.SECONDS));
    return Engine.calls("defaultsSetStringForKey").size();
  }

  @Test
  public void gcmRegistersAfterLoginOncePerProcess() throws Exception {
    Game.launch();
    // Game.launch is expected to have started RegistrationService. Before login, nothing is
    // stored.
    start(RegistrationService.class, shadowOf(app).getNextStartedService());
    assertEquals(0, tokensStored());

    // Logging in is expected to tell Lua pnDeviceIdReady and to save a 36-character device id.
    eldorado.androidUserLoggedIn();
    assertEquals("pnDeviceIdReady", Engine.await("callLuaHandlerNative").arg(0));
    assertEquals(36, Engine.defaults.get("pref.pn_device_id").length());

    // A token refresh starts RegistrationService again. After that service runs and the user logs
    // in a second time, the count is still one, so the token is written only once in this process.
    Intent again = shadowOf(start(TokenRefreshListenerService.class,
        new Intent("com.google.android.gms.iid.InstanceID"))).getNextStartedService();
    start(RegistrationService.class, again);
    eldorado.androidUserLoggedIn();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, tokensStored());
  }

  @Test
  public void gcmMessageGoesToLuaInForegroundElseNotification() {
    ActivityController<eldorado> game = Game.launch();
    // While the activity is resumed, the message is expected to reach Lua directly as JSON, with
    // the body under aps.alert and the extra nested as an object. No notification is posted.
    Intent started = receive(gcm("extra", "{\"k\":1}"));
    assertEquals(PushNotificationListenerService.class.getName(), started.getComponent().getClassName());
    start(PushNotificationListenerService.class, started);
    assertEquals("{\"aps\":{\"alert\":\"Chips!\"},\"extra\":{\"k\":1}}", Engine.await("callLuaHandlerNative").arg(1));
    assertEquals(0, posted.size());

    // After the pause, the same kind of message becomes a notification instead, and Lua still has
    // only the first call.
    game.pause();
    start(PushNotificationListenerService.class, receive(gcm("extra", "{}")));
    assertEquals("Bonus", text(posted.getNotification(0), Notification.EXTRA_TITLE));
    assertEquals("Chips!", text(posted.getNotification(0), Notification.EXTRA_TEXT));
    assertEquals(1, Engine.calls("callLuaHandlerNative").size());
    // The content intent may save several intents. The last one is delivered to the activity with
    // newIntent and then resume, and this is expected to hand the payload to Lua as the second
    // call.
    Intent[] tap = shadowOf(posted.getNotification(0).contentIntent).getSavedIntents();
    game.newIntent(tap[tap.length - 1]).resume();
    assertEquals("{\"aps\":{\"alert\":\"Chips!\"},\"extra\":{}}", Engine.await("callLuaHandlerNative", 2, 10000).get(1).arg(1));

    // Push is expected to be reported as enabled exactly as long as the notification manager
    // allows notifications.
    assertTrue(JNIUtils.androidIsPushEnabled());
    posted.setNotificationsEnabled(false);
    assertFalse(JNIUtils.androidIsPushEnabled());
  }

  @Test
  public void swrvePushRunsJobThatPostsNotification() throws Exception {
    Game.launch().pause();
    DefaultsManager.setAppString("pref.max_push_messages", "2");
    // Messages that carry the _p extra are expected to start no service and to schedule a job
    // instead. The jobs are run by calling onStartJob directly, with JobParameters built from each
    // pending JobInfo.
    assertNull(receive(gcm("_p", "42")));
    assertNull(receive(gcm("_p", "43")));
    SwrveAdapterJobService service = Robolectric.buildService(SwrveAdapterJobService.class).create().get();
    for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
      service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
          null, 0, false, false, false, null, null, null));
    }
    // The notifications may be posted off the test thread, so this polls for up to about ten
    // seconds until two appear. It then idles once more so that the job's finish is processed
    // before it is checked.
    for (int i = 0; i < 1000 && posted.size() < 2; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, posted.size());
    assertTrue(shadowOf(service).getIsJobFinished());
    Notification n = posted.getAllNotifications().get(0);
    assertEquals("Bonus", text(n, Notification.EXTRA_TITLE));
    assertEquals("Chips!", text(n, Notification.EXTRA_TEXT));
  }

  @Test
  public void admRegistersAndMessagesGoToLuaOrNotificationWhoseTapReachesLua() {
    ActivityController<eldorado> game = Game.launch("amazon");
    // On this launch the ADM handler is started for registration and is expected to report
    // pnDeviceIdReady with a 36-character id.
    start(ADMMessageHandler.class, shadowOf(app).getNextStartedService());
    assertEquals("pnDeviceIdReady", Engine.await("callLuaHandlerNative").arg(0));
    assertEquals(36, Engine.defaults.get("pref.pn_device_id").length());

    Intent message = new Intent("com.amazon.device.messaging.intent.RECEIVE")
        .putExtra("message", "hi").putExtra("extra", "{\"k\":1}").putExtra("titleE", "News");
    start(ADMMessageHandler.class, message);
    // The payload lacks its closing brace so that each check can append its own ending: just "}"
    // for the foreground message, or an origin field and then "}" for the resumed tap.
    String payload = "{\"aps\":{\"alert\":\"hi\"},\"extra\":{\"k\":1}";
    assertEquals(payload + "}", Engine.await("callLuaHandlerNative", 2, 10000).get(1).arg(1));

    game.pause();
    // With max_push_messages at two, both paused messages are expected to be posted as separate
    // notifications. The one whose text is hi is then found by its text, so the test does not rely
    // on their order.
    DefaultsManager.setAppString("pref.max_push_messages", "2");
    start(ADMMessageHandler.class, message);
    start(ADMMessageHandler.class, new Intent(message).putExtra("message", "hi 2").putExtra("extra", "{\"k\":2}"));
    assertEquals(2, posted.size());
    Notification n = posted.getAllNotifications().stream().filter(p -> text(p, Notification.EXTRA_TEXT).equals("hi")).findAny().get();
    assertEquals("News", text(n, Notification.EXTRA_TITLE));

    // A tap is simulated by delivering the saved content intent to the resumed activity. The third
    // Lua call is expected to be pnReceived, with the payload plus an origin of resume.
    game.newIntent(shadowOf(n.contentIntent).getSavedIntent()).resume();
    List<Engine.Call> calls = Engine.await("callLuaHandlerNative", 3, 10000);
    assertEquals("pnReceived", calls.get(2).arg(0));
    assertEquals(payload + ", \"origin\":\"resume\"}", calls.get(2).arg(1));
  }
}
