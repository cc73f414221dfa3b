/*
 * Drives the Amazon store flow end to end against a local HTTP server: inventory fetches, and
 * purchases that PurchasingService approves or not, which the server verifies before they are
 * fulfilled or left outstanding. The server records each request's path, body and the outstanding
 * receipt set at that moment, and answers with the code and body the test last set; Lua's answers
 * are read from the calls the host Engine records.
 */
package com.tellenix.eldorado;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.sun.net.httpserver.HttpServer;

import host.Engine;
import host.Game;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonStoreTest {
  private static final String OUTSTANDING = DefaultsManager.KEY_OUTSTANDING_AMAZON_IAP;
  private static final String UNPAID = "{ \"result\": \"err_android_billing\" }";
  /**
   * A thread-safe list, as the server's handler thread adds to it while the test reads it.
   */
  private final List<String> requests = new CopyOnWriteArrayList<String>();
  /**
   * volatile so the handler thread sees values a test changes partway through.
   */
  private volatile int code = 200;
  private volatile String body = "";
  private HttpServer server;

  @Before
  public void start() throws Exception {
    Game.launch("amazon");
    // Port 0 takes any free port; it is read back below to build Engine.server.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      // Capturing the outstanding set here shows whether a receipt was stored before its verify
      // request went out.
      requests.add(ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8)
          + " outstanding=" + DefaultsManager.getStringSetKindle(OUTSTANDING));
      byte[] out = body.getBytes(UTF_8);
      // -1 tells HttpServer there is no body, which is the case for the empty default.
      ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
      ex.getResponseBody().write(out);
      ex.close();
    });
    server.start();
    Engine.server = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  /**
   * count is how many inventory answers the test has asked for so far, so get(count - 1) is this
   * call's answer; its first argument must echo callbackId.
   */
  private String inventory(int callbackId, int count) {
    StoreHelper.androidGetStoreInventory("u1", "t1", true, callbackId);
    Engine.Call call = Engine.await("sendAndroidGetStoreInventoryComplete", count, 10000).get(count - 1);
    assertEquals(String.valueOf(callbackId), call.arg(0));
    return call.arg(1);
  }

  private String purchase(String receiptId, int handler, int count) {
    // A null receiptId leaves no purchase approved, so the store reports the item as not bought.
    if (receiptId != null) {
      PurchasingService.approveNextPurchase("amzUser", receiptId);
    }
    StoreHelper.androidPurchaseItem("u1", "t1", "gold", "", handler);
    Engine.Call call = Engine.await("sendCallLuaHandlerWithString", count, 10000).get(count - 1);
    assertEquals(String.valueOf(handler), call.arg(0));
    return call.arg(1);
  }

  @Test
  public void inventoryReachesLuaWithFormattedPrices() throws Exception {
    // Prices 4.5 and 9 are expected back as $4.50 and $9.00, two decimals in US dollars.
    body = "{\"result\":\"success\",\"currency_packages\":[{\"sku\":\"gold\",\"price\":4.5,\"regular_price\":9}]}";
    JSONObject pkg = new JSONObject(inventory(7, 1)).getJSONArray("currency_packages").getJSONObject(0);
    assertEquals("$4.50", pkg.getString("formattedPrice"));
    assertEquals("$9.00", pkg.getString("formatted_regular_price"));
    assertTrue(requests.get(0), requests.get(0).startsWith(
        "/api/currency_packages/ uid=u1&token=t1&mobile=1&all=1&client_app_id=1"));
  }

  @Test
  public void inventoryBareArrayIsWrappedAndBadAnswersGiveIapError() {
    body = "[{\"price\":1,\"regular_price\":null}]";
    // The bare array is wrapped in a success object, and the JSON null regular_price gets no
    // formatted_regular_price.
    assertEquals("{\"result\":\"success\",\"currency_packages\":[{\"price\":1,\"regular_price\":null,"
        + "\"formattedPrice\":\"$1.00\"}]}", inventory(8, 1));
    body = "<html>busy</html>";
    // A body that is not JSON gives err_code -1 with status 0; the count is 2 as this is the
    // second answer.
    assertEquals("{ \"result\": \"err_iap\", \"err_code\": -1, \"status_code\": 0 }", inventory(9, 2));
    code = 404;
    // An HTTP error status gives err_code 0 and the real status.
    assertEquals("{ \"result\": \"err_iap\", \"err_code\": 0, \"status_code\": 404 }", inventory(10, 3));
  }

  @Test
  public void unpaidPurchaseFailsToLua() {
    assertEquals(UNPAID, purchase(null, 11, 1));
    // Without approval no verify request reaches the server.
    assertTrue(requests.isEmpty());
  }

  @Test
  public void approvedPurchaseIsVerifiedThenFulfilled() {
    Engine.defaults.put("pref.player_id", "p1");
    // The token is stored through DefaultsManager here and through the engine defaults in the next
    // test; both set-ups are expected to work.
    DefaultsManager.setAppString("pref.persist_auth_token", "auth1");
    body = "{\"coins\":100}";
    assertEquals("{\"result\":\"success\",\"data\":{\"coins\":100}}", purchase("r1", 12, 1));
    // outstanding=[r1] shows the receipt was recorded before verification; after success it is
    // fulfilled and removed.
    assertEquals("/api/verify_amazon_receipt_v2/ uid=p1&token=auth1&amazon_user_id=amzUser"
        + "&purchase_token=r1&sku=gold&client_app_id=1 outstanding=[r1]", requests.get(0));
    assertEquals(FulfillmentResult.FULFILLED, PurchasingService.fulfillmentOf("r1"));
    assertTrue(DefaultsManager.getStringSetKindle(OUTSTANDING).isEmpty());
  }

  @Test
  public void failedVerificationStaysOutstandingAndMissingCredentialsFail() {
    Engine.defaults.put("pref.player_id", "p1");
    Engine.defaults.put("pref.persist_auth_token", "auth1");
    body = "{\"result\":\"err_receipt\"}";
    // An err_receipt answer is reported to Lua as unpaid; the receipt is not fulfilled and stays
    // outstanding.
    assertEquals(UNPAID, purchase("r2", 13, 1));
    assertEquals(FulfillmentResult.UNAVAILABLE, PurchasingService.fulfillmentOf("r2"));
    assertEquals(Collections.singleton("r2"), DefaultsManager.getStringSetKindle(OUTSTANDING));

    code = 404;
    // An HTTP 404 gives err_http_error instead, and r3 joins r2 as outstanding.
    assertEquals("err_http_error", purchase("r3", 14, 2));
    assertEquals(2, DefaultsManager.getStringSetKindle(OUTSTANDING).size());

    String[] keys = {"pref.persist_auth_token", "pref.player_id"};
    // Removes the auth token, then the player id too; each purchase then fails before any request,
    // is not fulfilled and never becomes outstanding, which is why only 2 requests are seen at the
    // end.
    for (int i = 0; i < keys.length; i++) {
      Engine.defaults.remove(keys[i]);
      assertEquals(UNPAID, purchase("r4" + i, 15 + i, 3 + i));
      assertEquals(FulfillmentResult.UNAVAILABLE, PurchasingService.fulfillmentOf("r4" + i));
      assertFalse(DefaultsManager.getStringSetKindle(OUTSTANDING).contains("r4" + i));
    }
    assertEquals(2, requests.size());
  }
}
