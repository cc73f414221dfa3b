/*
 * The Unity game's part for the two plugins: on a fresh install, makes the calls a Unity game
 * makes through AndroidJavaClass/AndroidJavaObject and prints what each returned.
 * Run: mvn -B test -Dtest=UnityExample
 */
package host;

import android.content.Context;

import com.evvatix.bdputils.NotificationStatusChecker;
import com.zaltatia.androidplugin.GsnData;
import com.zaltatia.androidplugin.JenkinsHash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Gets the shared GsnData for the app context, prints each stored value before and after it is
 * set, hashes the install id with both Jenkins variants, and asks both NotificationStatusChecker
 * entry points whether notifications are on, printing each result as "call -> value".
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
  private static void print(String call, Object result) {
    System.out.println(call + " -> " + result);
  }

  @Test
  public void unityGame() {
    Context context = RuntimeEnvironment.getApplication(); // UnityPlayer.currentActivity in a game
    GsnData data = GsnData.getInstance(context, null);
    print("GsnData.getInstallId()", data.getInstallId());
    print("GsnData.getInstallId() again", data.getInstallId());
    print("GsnData.getReferrerInfo()", data.getReferrerInfo());
    data.setReferrerInfo("facebook_ad", "1718000000");
    print("after setReferrerInfo: getReferrerWho()", data.getReferrerWho());
    print("getReferrerWhen()", data.getReferrerWhen());
    print("getGuestModeSeed()", data.getGuestModeSeed());
    print("getGuestModeDisabled()", data.getGuestModeDisabled());
    data.setGuestModeSeed("guest-7f3a");
    data.setGuestModeDisabled(true);
    print("after setGuestModeSeed/Disabled: getGuestModeSeed()", data.getGuestModeSeed());
    print("getGuestModeDisabled()", data.getGuestModeDisabled());
    print("getSEAMUserId()", data.getSEAMUserId());
    data.setSEAMUserId("seam-1001");
    data.setSEAMSessionToken("token-abc");
    data.setSEAMFacebook(true);
    data.setSEAMGSNcom(false);
    print("after SEAM sign-in: getSEAMUserId()", data.getSEAMUserId());
    print("getSEAMSessionToken()", data.getSEAMSessionToken());
    print("hasSEAMFacebook()", data.hasSEAMFacebook());
    print("isSEAMGSNcom()", data.isSEAMGSNcom());
    print("getSharedPreferenceAsInt(\"level\", 1)", data.getSharedPreferenceAsInt("level", 1));
    data.addSharedPreference("level", 12);
    print("after addSharedPreference(\"level\", 12): getSharedPreferenceAsInt", data.getSharedPreferenceAsInt("level", 1));
    data.addSharedPreference("music", false);
    print("getSharedPreferenceAsBoolean(\"music\", true)", data.getSharedPreferenceAsBoolean("music", true));

    String installId = data.getInstallId();
    print("JenkinsHash.getHash(installId)", JenkinsHash.getHash(installId));
    print("JenkinsHash.getHashLittle(installId)", JenkinsHash.getHashLittle(installId));
    print("JenkinsHash.getHash(\"\")", JenkinsHash.getHash(""));

    print("new NotificationStatusChecker(context).areNotificationsEnabled()",
        new NotificationStatusChecker(context).areNotificationsEnabled());
    print("NotificationStatusChecker.areNotificationsEnabledFromContext(context)",
        NotificationStatusChecker.areNotificationsEnabledFromContext(context));
  }
}
