/*
 * Stand-in for Play services' GCM receiver (GcmReceiver): its default onReceive starts the app's
 * GCM listener service, the service of this package whose intent-filter takes the intent's action,
 * with the intent's extras.
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.List;

public class GcmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Intent service = new Intent(intent.getAction()).setPackage(context.getPackageName()).putExtras(intent);
    List<ResolveInfo> found = context.getPackageManager().queryIntentServices(service, 0);
    if (found.isEmpty()) {
      return;
    }
    ServiceInfo info = found.get(0).serviceInfo;
    context.startService(service.setClassName(info.packageName, info.name));
  }
}
