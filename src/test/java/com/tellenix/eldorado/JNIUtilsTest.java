/*
 * Exercises the static JNIUtils bridge: device and app facts, resetting the device ID, choosing
 * the base request URL, hashing, crash reports, which thread each engine callback runs on,
 * sharing, downloads, the back key and permission requests. Facts are compared as one '|'-joined
 * string, so any change in a field's format or order fails the whole comparison. Engine.server,
 * Engine.buildType and Engine.debugKeys are the inputs for the URL choice.
 */
package com.tellenix.eldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import host.Engine;
import host.Game;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JNIUtilsTest {
  /**
   * Empty fields still leave their separators, which is why the expected strings contain runs like
   * "|||".
   */
  static String facts() {
    return String.join("|", JNIUtils.androidGetAndroidID(), JNIUtils.androidGetDeviceModel(), JNIUtils.androidGetLanguage(),
        JNIUtils.getOSVersion(), JNIUtils.getAppName(), JNIUtils.getAppVersionString(), "" + JNIUtils.getDisplayDensity(),
        "" + JNIUtils.isTablet(), JNIUtils.getWIFIMacAddress(), JNIUtils.androidGetIMEI(), JNIUtils.androidGetODIN1(),
        JNIUtils.androidGetODINMD5(), JNIUtils.getTemporaryPath());
  }

  @Test
  public void deviceAndAppFactsAndHashPadding() throws Exception {
    eldorado activity = Game.launch().get();
    // Fixed ANDROID_ID and device id values make the expected string stable. With the phone-state
    // permission off, the IMEI and both ODIN fields come back empty.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    TelephonyManager phone = activity.getSystemService(TelephonyManager.class);
    shadowOf(phone).setDeviceId("35693803564380");
    shadowOf(phone).setReadPhoneStatePermission(false);
    String head = "0123456789abcdef|robolectric robolectric|en|15|Eldorado|1.0.0.1 (1)|";
    String cache = "|" + activity.getCacheDir() + "/";
    assertEquals(head + "1.0|false|02:00:00:00:00:00|||" + cache, facts());
    String id = JNIUtils.getDeviceID();
    // Resetting the device hash must change the ID, and the reset ID must then survive the
    // relaunch further down.
    JNIUtils.androidResetDeviceHash();
    String next = JNIUtils.getDeviceID();
    assertNotEquals(id, next);

    Engine.server = "localhost:7";
    String urls = JNIUtils.getBaseRequestURL("/a");
    Engine.buildType = "DEBUG";
    Engine.debugKeys.put("httpserver", "http://localhost:8");
    urls += " " + JNIUtils.getBaseRequestURL("/a");
    Engine.debugKeys.put("httpserver", "localhost:9");
    Engine.debugKeys.put("disablehttps", "yes");
    assertEquals("https://localhost:7/a http://localhost:8/a http://localhost:9/a", urls + " " + JNIUtils.getBaseRequestURL("/a"));

    // The small-xhdpi qualifiers change the expected density to 2.0 and isTablet to true; granting
    // the permission fills in the IMEI and ODIN fields.
    RuntimeEnvironment.setQualifiers("+small-xhdpi");
    Game.launch("amazon");
    shadowOf(phone).setReadPhoneStatePermission(true);
    String odin = "|fe5567e8d769550852182cdf69d74bb16dff8e29|a56a2355e56c44b18067380fafb20f22";
    assertEquals(head + "2.0|true|02:00:00:00:00:00|35693803564380" + odin + cache, facts());
    assertEquals(next, JNIUtils.getDeviceID());

    File file = new File(activity.getCacheDir(), "k441");
    Files.writeString(file.toPath(), "k441");
    // The expected values show that getMD5HashString drops leading zeros (29 digits), while the
    // file MD5 keeps all 32 digits, SHA-1 and SHA-256 keep full width, and a missing file yields
    // an empty string.
    assertEquals("f069c0b32888df986167fb1610f9d 000f069c0b32888df986167fb1610f9d 00905fc1728579b9f52bc543c5d58627f2d2f38c "
        + "003c9be099b56ef5eef1f3d539a95e9f3d93374d1b7798c15dc66303799b6160 ", String.join(" ", JNIUtils.getMD5HashString("k441"),
        JNIUtils.androidGetFileMd5(file.getPath()), JNIUtils.getSHA1HashString("k21"), JNIUtils.getSHA256HashString("k114"),
        JNIUtils.androidGetFileMd5(file.getPath() + "x")));
    String text = "Gr\u00f6\u00dfe \u20ac";
    // BigInteger(1, digest).toString(16) also drops leading zeros, so matching it with non-ASCII
    // text shows the string is hashed as UTF-8.
    byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
    assertEquals(new BigInteger(1, digest).toString(16), JNIUtils.getMD5HashString(text));
  }

  @Test
  public void crashIsReportedOnce() throws Exception {
    Game.launch();
    Thread crashing = new Thread(() -> {
      throw new IllegalStateException("boom");
    });
    crashing.start();
    crashing.join();
    // The report read after the thread dies starts with the exception text, and the second read
    // returns "" because reading clears it.
    String report = JNIUtils.androidGetCrashInformationAndClear();
    assertTrue(report, report.startsWith("reason=java.lang.IllegalStateException: boom&android_id="));
    assertEquals("", JNIUtils.androidGetCrashInformationAndClear());
  }

  @Test
  public void callbacksRunOnGlThreadExceptSynchronous() {
    Game.launch();
    // Clearing first keeps calls made during launch out of the exact list compared below.
    Engine.calls.clear();
    JNIUtils.callLuaHandlerSynchronous("s");
    JNIUtils.callLuaHandleCommand("c");
    JNIUtils.callLuaHandleCommand("c", "p");
    JNIUtils.callLuaHandlerWithString(5, "t");
    JNIUtils.postNotification("n", "d");
    JNIUtils.purgeCachedData();
    // Waiting for the last call makes the compared list complete. Only the synchronous handler is
    // expected on the calling thread; every other call runs on a GLThread, whose number is masked
    // as GL.
    Engine.await("directorPurgeCachedData");
    assertEquals("[callLuaHandlerNativeSynchronous[s] on " + Thread.currentThread().getName() + ", callLuaHandlerNative[c, ] on GL, callLuaHandlerNative[c, p] on GL, "
        + "sendCallLuaHandlerWithString[5, t] on GL, onPostNotification[n, d] on GL, directorPurgeCachedData[] on GL]", Engine.calls.toString().replaceAll("GLThread \\d+", "GL"));
  }

  @Test
  public void shareCopiesScreenshot() throws Exception {
    eldorado activity = Game.launch().get();
    File shot = new File(activity.getCacheDir(), "shot.png");
    Files.writeString(shot.toPath(), "png");
    JNIUtils.androidShare(shot.getPath(), "msg", "subj", "pick", "title", 7);
    // The started activity wraps the share intent in EXTRA_INTENT. Its stream Uri points at a copy
    // of the screenshot, whose content is read back.
    Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("msg subj png", share.getStringExtra(Intent.EXTRA_TEXT) + " " + share.getStringExtra(Intent.EXTRA_SUBJECT) + " "
        + Files.readString(new File(stream.getPath()).toPath()));

    // A missing source file sends error_failed_to_write_image to handler 7 and starts no activity.
    JNIUtils.androidShare(shot.getPath() + "x", "msg", "subj", "pick", "title", 7);
    assertEquals("[7, error_failed_to_write_image]", Arrays.toString(Engine.await("sendCallLuaHandlerWithString").args));
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void downloadSavesBinaryRefusesText() throws Exception {
    Game.launch();
    // Request 1 is a/zip, request 2 is text/plain, and request 3 has no Content-Type. Only
    // text/plain is refused, and it leaves no file, as the directory listing shows.
    HttpManagerTest.Server server = new HttpManagerTest.Server(n -> "200 OK" + (n == 3 ? "" : "\r\nContent-Type: " + (n == 1 ? "a/zip" : "text/plain")) + "\r\n\r\nbin" + n);
    File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl");
    assertTrue(JNIUtils.downloadContentsFrom(server.url("/a"), dir + "/a.zip"));
    assertFalse(JNIUtils.downloadContentsFrom(server.url("/b"), dir + "/b.txt"));
    assertTrue(JNIUtils.downloadContentsFrom(server.url("/c"), dir + "/c.bin"));
    // Closing the server before counting shows exactly three requests reached it.
    server.socket.close();
    assertEquals("bin1 bin3 3 [a.zip, c.bin]", Files.readString(new File(dir, "a.zip").toPath()) + " " + Files.readString(new File(dir, "c.bin").toPath())
        + " " + server.requests.size() + " " + new TreeSet<String>(Arrays.asList(dir.list())));
  }

  @Test
  public void backKeyAndMissingPermissions() {
    eldorado activity = Game.launch().get();
    JNIUtils.androidKeycodeBackPressConfirmed();
    assertTrue(shadowOf(activity).isTaskMovedToBack());

    // READ_PHONE_STATE is already granted, so only the two storage permissions are requested.
    shadowOf(activity).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    JNIUtils.requestPermissionsIfMissing();
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    assertEquals("[READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE]", Arrays.toString(asked).replace("android.permission.", ""));
  }
}
