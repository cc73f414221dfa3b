/*
 * Runs StoreHelper's inventory and purchase flows against a local HttpServer that plays the game
 * server and an InAppBillingService set up by each test. answers maps each path to a queue of
 * "status body" replies, and requests records every call as a Uri whose query is the form body, so
 * verified() can read what was sent for validation. inventory, lua and answerPurchaseScreen play
 * the Lua side and the purchase screen, each waiting for the n-th matching Engine call. The tests
 * cover price formatting, failures that never reach validation, validation with retry and
 * consumption, and revalidating purchases already owned.
 */
package com.tellenix.eldorado;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.sun.net.httpserver.HttpServer;
import com.tapjoy.Tapjoy;

import host.Engine;
import host.Game;

import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StoreHelperV3Test {
  static final String PACKAGES = "/api/currency_packages/", VERIFY = "/api/verify_google_play_signature_v3/";
  /**
   * The server's handler thread writes these while the test reads them, hence the concurrent
   * collections.
   */
  final ConcurrentHashMap<String, ArrayDeque<String>> answers = new ConcurrentHashMap<>();
  final List<Uri> requests = new CopyOnWriteArrayList<>();
  static final String FAILED = "{ \"result\": \"err_android_billing\" }";
  HttpServer server;
  eldorado activity;

  @Before
  public void start() throws Exception {
    // Formatted prices depend on the default locale, so it is reset to US before and after each
    // test.
    Locale.setDefault(Locale.US);
    InAppBillingService.reset();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      // The POST body is placed where a query goes, so getQueryParameter can read fields such as
      // uid and purchaseID.
      requests.add(Uri.parse("http://h" + path + "?" + new String(ex.getRequestBody().readAllBytes(), UTF_8)));
      ArrayDeque<String> queue = answers.get(path);
      // Each reply is used once except the last, which repeats. For example, "503 busy", a success
      // and a duplicate_receipt give 503, then success, then duplicate_receipt for every later
      // request.
      String[] answer = (queue.size() > 1 ? queue.poll() : queue.peek()).split(" ", 2);
      // Single quotes become double quotes so JSON can be written in Java strings without
      // escaping.
      byte[] out = answer[1].replace('\'', '"').getBytes(UTF_8);
      ex.sendResponseHeaders(Integer.parseInt(answer[0]), out.length);
      ex.getResponseBody().write(out);
      ex.close();
    });
    server.start();
    activity = Game.launch().get();
    Engine.server = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    server.stop(0);
    Locale.setDefault(Locale.US);
  }

  void answer(String path, String... replies) {
    answers.put(path, new ArrayDeque<>(Arrays.asList(replies)));
  }

  static void sku(String id, String price, long micros, String currency) {
    InAppBillingService.addSku(String.format("{'productId':'%s','price':'%s','price_amount_micros':%d,'price_currency_code':'%s'}", id, price, micros, currency).replace('\'', '"'));
  }

  static String packages(String... items) {
    return "200 {'result':'success','currency_packages':[" + String.join(",", items) + "]}";
  }

  static String inventory(int handler, int n) {
    StoreHelper.androidGetStoreInventory("u1", "t1", true, handler);
    // Waits for the n-th inventory completion and checks that it went to the given handler.
    Engine.Call call = Engine.await("sendAndroidGetStoreInventoryComplete", n, 10000).get(n - 1);
    assertEquals(String.valueOf(handler), call.arg(0));
    return call.arg(1);
  }

  /** Plays Android's part: the purchase screen the activity started answers it as the activity's result. */
  void answerPurchaseScreen() {
    ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
    // The saved intent carries RESPONSE_CODE. A code of 0 gives RESULT_OK; any other code, or a
    // missing one (default 1), gives RESULT_CANCELED. The result is fed back under the original
    // request code.
    Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
    int resultCode = screen.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, screen);
  }

  static String lua(int handler, int n) {
    Engine.Call call = Engine.await("sendCallLuaHandlerWithString", n, 10000).get(n - 1);
    assertEquals(String.valueOf(handler), call.arg(0));
    return call.arg(1);
  }

  static void waitUntil(BooleanSupplier done) throws Exception {
    // Polls every 10 ms for up to 10 s, idling the main looper each round so work posted there can
    // run.
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
      assertTrue(System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  static boolean nothingOwned() {
    return InAppBillingService.getPurchases(3, null, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty();
  }

  List<String> verified(String param) {
    return requests.stream().filter(u -> u.getPath().equals(VERIFY)).map(u -> u.getQueryParameter(param)).collect(Collectors.toList());
  }

  @Test
  public void inventoryGetsStorePricesOrErrIap() throws Exception {
    sku("gold_1", "$4.99", 4990000, "USD");
    answer(PACKAGES, packages("{'iap_sku':'gold_1','price':4.99,'regular_price':9.98}"), "404 gone");
    // The store price 4.99 is shown, and the regular price is scaled by the server's ratio: 4.99 ×
    // 9.98 / 4.99 = 9.98.
    assertEquals("$ 4.99 $ 9.98|", prices(inventory(3, 1)));
    // The inventory request sends uid, token and fixed flags as its form body.
    assertEquals("uid=u1&token=t1&mobile=1&all=1&client_app_id=1", requests.get(0).getQuery());
    // The second queued reply, 404, becomes err_iap carrying status_code 404.
    assertEquals("{ \"result\": \"err_iap\", \"err_code\": 0, \"status_code\": 404 }", inventory(4, 2));
  }

  @Test
  public void priceFormattingRules() throws Exception {
    sku("a", "$4.99", 4990000, "USD");
    sku("b", "$1.00", 1000000, "USD");
    sku("c", "1,00 Z", 1000000, "ZZZ");
    sku("d", "4,99 €", 4990000, "EUR");
    answer(PACKAGES, packages("{'iap_sku':'a','price':2.5,'regular_price':5}", "{'iap_sku':'b','price':0,'regular_price':2}",
        "{'iap_sku':'c','price':1.5,'regular_price':3}", "{'iap_sku':'x','price':1,'regular_price':1}", "{'iap_sku':'d','price':1,'regular_price':1}"));
    // In US locale: a shows the store price and 4.99 × 5 / 2.5 = 9.98; b (price 0) and c (currency
    // ZZZ) fall back to the server values in dollars; x, which the store lacks, shows nothing; d
    // shows euros.
    assertEquals("$ 4.99 $ 9.98|$0.00 $2.00|$1.50 $3.00| |€ 4.99 € 4.99|", prices(inventory(1, 1)));
    Locale.setDefault(Locale.GERMANY);
    // Under a German default locale each item shows the store's own price text and no regular
    // price, and x still shows nothing.
    assertEquals("$4.99 |$1.00 |1,00 Z | |4,99 € |", prices(inventory(2, 2)));
  }

  static String prices(String json) throws Exception {
    JSONArray items = new JSONObject(json).getJSONArray("currency_packages");
    String shown = "";
    for (int i = 0; i < items.length(); i++) {
      shown += items.getJSONObject(i).optString("formattedPrice") + " " + items.getJSONObject(i).optString("formatted_regular_price") + "|";
    }
    return shown;
  }

  @Test
  public void unpaidOrPlayerlessPurchaseFailsToLuaUnvalidated() throws Exception {
    sku("gold_1", "$4.99", 4990000, "USD");
    answer(PACKAGES, packages("{'iap_sku':'gold_1','price':4.99,'regular_price':4.99}"));
    inventory(1, 1);
    StoreHelper.androidPurchaseItem("42", "t", "gold_1", "p-1", 5);
    // No purchase was approved, so the screen answers canceled and Lua gets err_cancel.
    answerPurchaseScreen();
    assertEquals("{ \"result\": \"err_cancel\" }", lua(5, 1));
    // gold_9 is not in the store, and the failure reaches Lua without a purchase screen.
    StoreHelper.androidPurchaseItem("42", "t", "gold_9", "p-2", 6);
    assertEquals(FAILED, lua(6, 2));
    InAppBillingService.approveNextPurchase();
    // An empty uid fails even for an approved purchase.
    StoreHelper.androidPurchaseItem("", "t", "gold_1", "p-3", 7);
    answerPurchaseScreen();
    assertEquals(FAILED, lua(7, 3));
    // None of the three failures reached the verify endpoint.
    assertTrue(verified("uid").isEmpty());
  }

  @Test
  public void approvedPurchaseIsValidatedRetriedAndConsumed() throws Exception {
    DefaultsManager.setAppString("pref.player_id", "42");
    // The 1.5 s retry interval comes from the Lua constants: after the 503 no new request is sent
    // by 1400 ms, and the second verify is sent by 1500 ms.
    Engine.luaConstants.put("http_500_retry_interval_iap", "1.5");
    sku("gold_1", "$4.99", 4990000, "USD");
    answer(PACKAGES, packages("{'iap_sku':'gold_1','price':4.99,'regular_price':4.99}"));
    answer(VERIFY, "503 busy", "200 {'result':'success','gold':100}", "200 {'result':'duplicate_receipt'}");
    inventory(1, 1);
    InAppBillingService.approveNextPurchase();
    StoreHelper.androidPurchaseItem("42", "t", "gold_1", "p-1", 5);
    Thread.sleep(100);
    // Until the purchase screen answers, nothing is reported to Lua or sent for verification.
    assertEquals(0, Engine.calls("sendCallLuaHandlerWithString").size() + verified("uid").size());
    answerPurchaseScreen();
    waitUntil(() -> Engine.calls("logSplunkStringDictNative").toString().contains("status_code=503"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
    Thread.sleep(300);
    assertEquals(1, verified("uid").size());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals("{\"result\":\"success\",\"gold\":100}", lua(5, 1));
    assertEquals("[42, 42] [p-1, p-1]", verified("uid") + " " + verified("purchaseID"));
    // The signed_data and signature sent with the successful verify must check out with
    // SHA1withRSA against the billing service's public key.
    Signature rsa = Signature.getInstance("SHA1withRSA");
    rsa.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(InAppBillingService.getPublicKey()))));
    rsa.update(verified("signed_data").get(1).getBytes(UTF_8));
    assertTrue(rsa.verify(Base64.getDecoder().decode(verified("signature").get(1))));
    // After success the purchase is consumed and nothing is left owned; the purchase tracker
    // records sku, currency and price.
    waitUntil(StoreHelperV3Test::nothingOwned);
    assertEquals(Arrays.asList("gold_1,USD,4.99,"), Tapjoy.trackedPurchases());

    InAppBillingService.approveNextPurchase();
    StoreHelper.androidPurchaseItem("42", "t", "gold_1", "p-2", 6);
    answerPurchaseScreen();
    // The duplicate_receipt body goes to Lua unchanged, and that purchase is consumed as well.
    assertEquals("{\"result\":\"duplicate_receipt\"}", lua(6, 2));
    waitUntil(StoreHelperV3Test::nothingOwned);
  }

  @Test
  public void ownedPurchasesAreRevalidatedOneAtATime() throws Exception {
    DefaultsManager.setAppString("pref.player_id", "42");
    // Two purchases are owned before the inventory loads, and loading it revalidates both.
    InAppBillingService.addPurchase("com.tellenix.eldorado", "gold_1", "p-a");
    InAppBillingService.addPurchase("com.tellenix.eldorado", "gold_2", "p-b");
    answer(PACKAGES, packages());
    answer(VERIFY, "200 {'result':'success'}");
    inventory(1, 1);
    for (Engine.Call call : Engine.await("callLuaHandlerNative", 2, 10000)) {
      // Each success reaches Lua as kLBMessage_IAP_complete with the server's body.
      assertEquals(CONST.kLBMessage_IAP_complete + " {\"result\":\"success\"}", call.arg(0) + " " + call.arg(1));
    }
    waitUntil(StoreHelperV3Test::nothingOwned);
    // The verify requests come in the order the purchases were added.
    assertEquals("[p-a, p-b]", verified("purchaseID").toString());
  }
}
