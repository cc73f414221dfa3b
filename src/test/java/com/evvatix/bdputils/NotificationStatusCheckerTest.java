/*
 * Checks that NotificationStatusChecker's instance method and its static form both follow the
 * notification setting that Robolectric's shadow NotificationManager reports, in both states.
 */
package com.evvatix.bdputils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationStatusCheckerTest {
  @Test
  public void bothCallsReportTheSystemSetting() {
    Context app = RuntimeEnvironment.getApplication();
    NotificationStatusChecker checker = new NotificationStatusChecker(app);
    // The checker made before the flip is reused, so each call must read the setting anew rather
    // than keep a value.
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    assertFalse(checker.areNotificationsEnabled());
    assertFalse(NotificationStatusChecker.areNotificationsEnabledFromContext(app));
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
    assertTrue(checker.areNotificationsEnabled());
    assertTrue(NotificationStatusChecker.areNotificationsEnabledFromContext(app));
  }
}
