/*
 * Drives IabHelper's purchase and consume flows under Robolectric, using the InAppBillingService
 * class, and checks the response code each outcome yields. The buy and consume helpers clear the
 * shared result field, start one flow, then read the code the listener reported. The single test
 * goes through failing and succeeding purchases in a fixed order, because the SKU list, the
 * approval and the last Purchase carry over from step to step.
 */
package com.tellenix.eldorado.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
  final Activity activity = Robolectric.setupActivity(Activity.class);
  final IabHelper helper = new IabHelper(activity, "unused");
  /**
   * Null until a listener answers. buy and consume reset it first so that a result left by the
   * previous step is never read as the current one.
   */
  volatile IabResult result;
  Purchase purchase;

  int buy(String sku, int resultCode, Intent data) {
    result = null;
    helper.launchPurchaseFlow(activity, sku, (r, p, lua) -> { result = r; purchase = p; }, "pay-1", 9);
    // If launchPurchaseFlow gives up before showing a purchase screen, its listener has already
    // run synchronously and filled result. Otherwise the outcome comes only through
    // handleActivityResult, which must claim the request code.
    if (result == null) {
      assertTrue(helper.handleActivityResult(IabHelper.REQUEST_CODE, resultCode, data));
    }
    return result.getResponse();
  }

  static Intent data(String signedData) {
    return new Intent().putExtra("INAPP_PURCHASE_DATA", signedData).putExtra("INAPP_DATA_SIGNATURE", "sig");
  }

  int consume(Purchase p) throws Exception {
    result = null;
    helper.consumeAsync(p, (done, r) -> result = r);
    // Polls up to 1000 times, 10 ms apart, and idles the main looper each time so that a result
    // posted there is delivered. After about ten seconds result is still null, and getResponse
    // then throws, which fails the test.
    for (int i = 0; result == null && i < 1000; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return result.getResponse();
  }

  @Test
  public void purchaseAndConsumeFollowResponseCodes() throws Exception {
    InAppBillingService.reset();
    InAppBillingService.addSku("{\"productId\":\"gold\"}");
    // The cases run in this order: an unknown SKU, a cancelled screen, a response code inside the
    // data, an unexpected result code, missing data, data that is not valid JSON, and finally a
    // good purchase whose Purchase is kept.
    assertEquals(4, buy("none", 0, null));
    assertEquals(-1005, buy("gold", Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 0)));
    assertEquals(7, buy("gold", Activity.RESULT_OK, data("{}").putExtra("RESPONSE_CODE", 7)));
    assertEquals(-1006, buy("gold", Activity.RESULT_FIRST_USER, null));
    assertEquals(-1002, buy("gold", Activity.RESULT_OK, null));
    assertEquals(-1002, buy("gold", Activity.RESULT_OK, data("{")));
    assertEquals(0, buy("gold", Activity.RESULT_OK, data("{\"productId\":\"gold\"}")));
    // The purchase built from JSON that holds only a productId is expected to be refused with this
    // code when it is consumed.
    assertEquals(-1007, consume(purchase));

    result = null;
    // This purchase goes through the screen. The intent the activity was asked to launch is taken
    // from Robolectric's record of the last IntentSender request and fed back as the result data.
    InAppBillingService.approveNextPurchase();
    helper.launchPurchaseFlow(activity, "gold", (r, p, lua) -> { result = r; purchase = p; }, "pay-2", 9);
    // A request code other than IabHelper.REQUEST_CODE must be left unhandled, and the flow stays
    // open for the real result below.
    assertFalse(helper.handleActivityResult(64206, Activity.RESULT_OK, null));
    Intent screen = shadowOf(((RoboIntentSender) shadowOf(activity).getLastIntentSenderRequest().intentSender).getPendingIntent()).getSavedIntent();
    assertTrue(helper.handleActivityResult(IabHelper.REQUEST_CODE, Activity.RESULT_OK, screen));
    Purchase owned = purchase;
    assertEquals("pay-2", owned.getPurchaseId());
    // While gold is owned, another attempt is expected to end before any screen appears, so buy
    // takes its synchronous branch. The owned purchase can then be consumed once, and a second
    // consume is rejected.
    assertEquals(7, buy("gold", 0, null));
    assertEquals(0, consume(owned));
    assertEquals(8, consume(owned));
  }
}
