/*
 * Checks what a launch sets up and what EldoradoApplication reports about the app. The first test
 * checks that the JNIUtils, HttpManager and StoreHelper managers hold the same activity, that
 * RegistrationService starts, that the default notification channel exists, that the foreground
 * flag follows pause, and that engine calls land on a GL thread. The second test checks the debug,
 * debuggable and store answers against Engine.buildType, the package's debuggable flag and the
 * store flavor chosen at launch.
 */
package com.tellenix.eldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.tellenix.eldorado.notifications.RegistrationService;

import host.Engine;
import host.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test
  public void launchWiresManagersAndRunsEngineEventsOnGlThread() {
    ActivityController<eldorado> game = Game.launch();
    eldorado activity = game.get();
    Context app = RuntimeEnvironment.getApplication();

    assertTrue(app instanceof EldoradoApplication);
    assertSame(activity, JNIUtils.sharedManager().getActivity());
    assertSame(activity, HttpManager.sharedManager().getActivity());
    assertSame(activity, StoreHelper.sharedManager().activity);
    // The first service the activity starts is expected to be RegistrationService.
    assertEquals(RegistrationService.class.getName(),
        shadowOf(activity).getNextStartedService().getComponent().getClassName());
    assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("default"));
    assertTrue(EldoradoApplication.isInForeground);

    JNIUtils.callLuaHandleCommand("started");
    Engine.Call call = Engine.await("callLuaHandlerNative");
    assertEquals("started", call.arg(0));
    // The command is passed to the engine on a GLThread, not on the calling thread.
    assertTrue(call.thread, call.thread.startsWith("GLThread"));

    game.pause();
    assertFalse(EldoradoApplication.isInForeground);
  }

  @Test
  public void appFactsFollowEngineAndManifest() {
    Game.launch();
    assertFalse(EldoradoApplication.IS_DEBUG());
    // IS_DEBUG follows Engine.buildType as it is when called, while IS_DEBUGGABLE follows
    // FLAG_DEBUGGABLE in the package's application info.
    Engine.buildType = "DEBUG";
    assertTrue(EldoradoApplication.IS_DEBUG());

    assertFalse(EldoradoApplication.IS_DEBUGGABLE());
    Context app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    assertTrue(EldoradoApplication.IS_DEBUGGABLE());

    assertFalse(EldoradoApplication.USES_AMAZON_STORE());
    assertEquals("market://details?id=com.tellenix.eldorado", EldoradoApplication.getStoreURI());
    // A meta-data key that is absent returns the default passed in.
    assertEquals("fallback", EldoradoApplication.getAppMetaData("NO_SUCH_KEY", "fallback"));

    Game.launch("amazon");
    assertTrue(EldoradoApplication.USES_AMAZON_STORE());
    assertEquals("amzn://apps/android?p=com.tellenix.eldorado", EldoradoApplication.getStoreURI());
  }
}
