/*
 * Reports, through NotificationManagerCompat, whether notifications are enabled for the app and
 * logs each answer; instances reuse the context given at construction.
 */
package com.evvatix.bdputils;

import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

public class NotificationStatusChecker {

  private static final String LOGTAG = "UnityU";
  private Context context;

  public NotificationStatusChecker(Context context) {
    this.context = context;
  }

  public boolean areNotificationsEnabled() {
    boolean isNotificationsEnabled = NotificationManagerCompat.from(this.context).areNotificationsEnabled();
    Log.i(LOGTAG, "Notifications enabled :: " + isNotificationsEnabled);
    return isNotificationsEnabled;
  }

  /**
   * Static variant for callers without an instance; it queries the passed context on every call
   * and logs with a different message prefix.
   */
  public static  boolean areNotificationsEnabledFromContext(Context context) {
    boolean isNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
    Log.i(LOGTAG, "From custom context notifications enabled :: " + isNotificationsEnabled);
    return isNotificationsEnabled;
  }

}
