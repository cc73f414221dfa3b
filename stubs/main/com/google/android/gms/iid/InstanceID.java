/*
 * Stand-in for Play services' InstanceID: getToken(senderId, scope) gives the push token of this install
 * for that sender, derived from the sender id, the scope and a random install id kept in the
 * app's preferences (so it stays the same until the app's data is cleared).
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class InstanceID {
  private final Context context;

  private InstanceID(Context context) {
    this.context = context;
  }

  public static InstanceID getInstance(Context context) {
    return new InstanceID(context.getApplicationContext());
  }

  public String getToken(String senderId, String scope) throws IOException {
    if (TextUtils.isEmpty(senderId)) {
      throw new IOException("INVALID_SENDER");
    }
    SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    String installId = prefs.getString("install_id", null);
    if (installId == null) {
      installId = UUID.randomUUID().toString();
      prefs.edit().putString("install_id", installId).commit();
    }
    String seed = installId + "|" + senderId + "|" + scope;
    return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
  }
}
