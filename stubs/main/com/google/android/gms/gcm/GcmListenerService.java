/*
 * Stand-in for Play services' GCM listener service (GcmListenerService): Android starts the app's
 * subclass with an incoming "com.google.android.c2dm.intent.RECEIVE" intent (handed on by the GCM
 * receiver); its extras, less "from", go to onMessageReceived(from, data).
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GcmListenerService extends Service {
  public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
      Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
      String from = data.getString("from");
      data.remove("from");
      onMessageReceived(from, data);
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  /** A message arrived from the sender id {@code from}; the subclass overrides this. */
  public void onMessageReceived(String from, Bundle data) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
