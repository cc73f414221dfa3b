/*
 * Stand-in for the Amazon ODIN device-id library (obfuscated): a(Context) gives the device's
 * ODIN-1 id, the SHA-1 of its android id as 40 lower-case hex characters.
 */
package org.a.a;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class a_2 {
  public static String a(Context context) {
    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest((androidId == null ? "" : androidId).getBytes(StandardCharsets.UTF_8));
      return String.format("%040x", new BigInteger(1, digest));
    } catch (NoSuchAlgorithmException e) {
      return "";
    }
  }
}
