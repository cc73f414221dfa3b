/*
 * Checks that FacebookHelper counts significant events in the app's private preferences, which are
 * named after the package, and that the count restarts when the installed version code changes.
 */
package com.tellenix.eldorado;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import host.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {
  @Test
  public void significantEventsAreCountedPerAppVersionAndSaved() {
    eldorado activity = Game.launch().get();
    SharedPreferences saved = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    FacebookHelper.sharedManager().onSignificantEvent(false);
    // The count is read only after one event, so the next assertion is relative and does not
    // depend on what earlier events stored.
    int count = saved.getInt("FBINVITE_SIG_EVENT_COUNT", -1);
    FacebookHelper.sharedManager().onSignificantEvent(true);
    assertEquals(count + 1, saved.getInt("FBINVITE_SIG_EVENT_COUNT", -1));
    assertEquals(1, saved.getInt("FBINVITE_CURRENT_VERSION", -1));

    // Raising the shadow package's versionCode from 1 to 2 makes the next event count for a new
    // version, so the stored count restarts at 1 and the stored version becomes 2.
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
    FacebookHelper.sharedManager().onSignificantEvent(false);
    assertEquals(1, saved.getInt("FBINVITE_SIG_EVENT_COUNT", -1));
    assertEquals(2, saved.getInt("FBINVITE_CURRENT_VERSION", -1));
  }
}
