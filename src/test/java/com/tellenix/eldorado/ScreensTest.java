/*
 * Checks the screens and small checks JNIUtils offers: the rating dialog, the partner web page and
 * how it routes links, GDPR consent by SIM country, and achievement logging. rate() relaunches the
 * game, clicks each given button on a freshly shown rating dialog, and reports the next started
 * activity as "action data", or null if none started.
 */
package com.tellenix.eldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import host.Engine;
import host.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  static String rate(int... buttons) {
    eldorado activity = Game.launch().get();
    for (int button : buttons) {
      JNIUtils.showAppRatingDialog();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(dialog.isShowing());
      dialog.getButton(button).performClick();
      // Idling the main looper lets the work posted by the click run before the dialog's state is
      // checked.
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(dialog.isShowing());
    }
    Intent intent = shadowOf(activity).getNextStartedActivity();
    return intent == null ? null : intent.getAction() + " " + intent.getData();
  }

  @Test
  public void ratingDialogRateOpensStoreOthersClose() {
    assertEquals(null, rate(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL));
    assertEquals("android.intent.action.VIEW market://details?id=com.tellenix.eldorado", rate(AlertDialog.BUTTON_POSITIVE));
  }

  static WebviewDialog showPartner() {
    // The space and '&' in these arguments must appear percent-encoded in the page URL.
    JNIUtils.androidShowPartnerManager("p 1", "sub&2", 3);
    return (WebviewDialog) ShadowDialog.getLatestDialog();
  }

  @Test
  public void partnerPageCommandsGoToLuaAndClosesDismiss() {
    Game.launch();
    Engine.server = "localhost:7";
    JNIUtils.androidInitPartnerManager("acme");
    WebviewDialog dialog = showPartner();
    assertTrue(dialog.isShowing());
    WebView web = dialog.findViewById(R.id.webView);
    assertEquals("https://localhost:7/partner/?partner=acme&partner_id=p%201&subaff=sub%262&show_option=3", shadowOf(web).getLastLoadedUrl());

    WebViewClient client = shadowOf(web).getWebViewClient();
    assertTrue(client.shouldOverrideUrlLoading(web, "eldorado://buy?item=1"));
    assertTrue(client.shouldOverrideUrlLoading(web, "https://localhost/next"));
    assertEquals("https://localhost/next", shadowOf(web).getLastLoadedUrl());
    Engine.Call call = Engine.await("callLuaHandlerNative");
    // Exactly one callLuaHandlerNative call means the https link did not reach Lua; the second
    // argument is empty.
    assertEquals("buy?item=1  1 true", call.arg(0) + " " + call.arg(1) + " " + Engine.calls("callLuaHandlerNative").size() + " " + call.thread.startsWith("GLThread"));
    // A load error dismisses the dialog.
    client.onReceivedError(web, -2, "offline", "https://localhost/next");
    assertFalse(dialog.isShowing());

    dialog = showPartner();
    dialog.onBackPressed();
    assertFalse(dialog.isShowing());
    // After back dismisses the page, androidShowPartner leaves the latest dialog unchanged.
    JNIUtils.androidShowPartner("p", "s", 1);
    assertEquals(dialog, ShadowDialog.getLatestDialog());
  }

  @Test
  public void gdprConsentAskedInEuropeUntilReceived() {
    Game.launch();
    TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
    // A US SIM needs no consent (false, prompt 0) and a German SIM does (true, prompt 1). After
    // setGdprConsentWasReceived and a relaunch, consent is still required but the prompt returns
    // 0.
    shadowOf(phone).setSimCountryIso("us");
    String states = JNIUtils.isGdprConsentRequired() + " " + JNIUtils.shouldPromptGdprConsent();
    shadowOf(phone).setSimCountryIso("de");
    states += " " + JNIUtils.isGdprConsentRequired() + " " + JNIUtils.shouldPromptGdprConsent();
    JNIUtils.setGdprConsentWasReceived();
    Game.launch();
    assertEquals("false 0 true 1 true 0", states + " " + JNIUtils.isGdprConsentRequired() + " " + JNIUtils.shouldPromptGdprConsent());
  }

  @Test
  public void achievementReachesEngineLog() {
    Game.launch();
    JNIUtils.androidTrackAchievement("ach_1");
    // The achievement becomes one log string that starts with log=achievement& and ends with its
    // id.
    String log = Engine.await("logSplunkStringDictNative").arg(0);
    assertTrue(log, log.startsWith("log=achievement&") && log.endsWith("&achievement_id=ach_1"));
  }
}
