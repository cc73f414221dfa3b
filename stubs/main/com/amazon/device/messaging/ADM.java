/*
 * Stand-in for Amazon Device Messaging's ADM client: startRegister() registers this install, and
 * ADM answers by starting the app's handler service (the one whose intent-filter takes the
 * REGISTERED action) with a registration id derived from the app's package and a random install
 * id kept in the app's preferences (so it stays the same until the app's data is cleared).
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class ADM {
  private final Context context;

  public ADM(Context context) {
    this.context = context.getApplicationContext();
  }

  public void startRegister() {
    SharedPreferences prefs = context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    String installId = prefs.getString("install_id", null);
    if (installId == null) {
      installId = UUID.randomUUID().toString();
      prefs.edit().putString("install_id", installId).commit();
    }
    String seed = installId + "|" + context.getPackageName();
    Intent registered = new Intent(ADMMessageHandlerBase.ACTION_REGISTERED).setPackage(context.getPackageName())
        .putExtra(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString());
    List<ResolveInfo> found = context.getPackageManager().queryIntentServices(registered, 0);
    if (found.isEmpty()) {
      return;
    }
    ServiceInfo info = found.get(0).serviceInfo;
    context.startService(registered.setClassName(info.packageName, info.name));
  }
}
