/*
 * Stand-in for Play services' InstanceID listener service (InstanceIDListenerService): started
 * with the action "com.google.android.gms.iid.InstanceID" when the token must be refreshed, it
 * calls onTokenRefresh(), which the subclass overrides.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {
  public static final String ACTION_TOKEN_REFRESH = "com.google.android.gms.iid.InstanceID";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction())) {
      onTokenRefresh();
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  /** The token changed: fetch a new one. */
  public void onTokenRefresh() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
