/*
 * Stand-in for Google Play's in-app billing service (billing API 3, which apps bind as
 * IInAppBillingService): the same calls, answered in Bundles keyed as Play keys them, for one-time
 * "inapp" products. It answers unpaid: it knows no SKU and no purchase until a test adds one, and
 * a buy ends as the user backing out unless a test approved the next purchase. getBuyIntent's
 * BUY_INTENT starts its purchase screen, which draws nothing: the screen's intent carries the answer
 * it gives back to the activity, its extras being the result data (RESPONSE_CODE, and when paid
 * INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE), with RESULT_OK when RESPONSE_CODE is 0 and
 * RESULT_CANCELED otherwise. Purchase data is signed with SHA1withRSA by a key pair made for the
 * run; getPublicKey gives its public half, as Play's console would.
 */
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class InAppBillingService {
  private static final Map<String, String> skuDetails = new LinkedHashMap<>();
  // purchase token -> {sku, signed data, signature}
  private static final Map<String, String[]> owned = new LinkedHashMap<>();
  private static boolean approveNext;
  private static KeyPair keys;

  private InAppBillingService() {}

  public static synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
    return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
  }

  public static synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
    ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
    if (asked == null) {
      return answer(5);
    }
    ArrayList<String> details = new ArrayList<>();
    for (String sku : asked) {
      if (skuDetails.containsKey(sku)) {
        details.add(skuDetails.get(sku));
      }
    }
    Bundle bundle = answer(0);
    bundle.putStringArrayList("DETAILS_LIST", details);
    return bundle;
  }

  public static synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
    if (!skuDetails.containsKey(sku)) {
      return answer(4);
    }
    for (String[] purchase : owned.values()) {
      if (purchase[0].equals(sku)) {
        return answer(7);
      }
    }
    Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
    if (approveNext) {
      approveNext = false;
      String[] purchase = own(packageName, sku, developerPayload);
      screen.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase[1]).putExtra("INAPP_DATA_SIGNATURE", purchase[2]);
    } else {
      screen.putExtra("RESPONSE_CODE", 1);
    }
    Bundle bundle = answer(0);
    bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
    return bundle;
  }

  public static synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
    ArrayList<String> skus = new ArrayList<>();
    ArrayList<String> data = new ArrayList<>();
    ArrayList<String> signatures = new ArrayList<>();
    for (String[] purchase : owned.values()) {
      skus.add(purchase[0]);
      data.add(purchase[1]);
      signatures.add(purchase[2]);
    }
    Bundle bundle = answer(0);
    bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
    bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
    bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
    return bundle;
  }

  public static synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
    return owned.remove(purchaseToken) != null ? 0 : 8;
  }

  /** Test hook: the store sells this SKU; details as Play gives them (productId, price, ...). */
  public static synchronized void addSku(String detailsJson) {
    try {
      skuDetails.put(new JSONObject(detailsJson).getString("productId"), detailsJson);
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** Test hook: the next buy of a known SKU is paid. */
  public static synchronized void approveNextPurchase() {
    approveNext = true;
  }

  /** Test hook: a purchase paid earlier and not yet consumed. */
  public static synchronized void addPurchase(String packageName, String sku, String developerPayload) {
    own(packageName, sku, developerPayload);
  }

  /** Test hook: forgets every SKU, purchase and approval. */
  public static synchronized void reset() {
    skuDetails.clear();
    owned.clear();
    approveNext = false;
  }

  /** The base64 X.509 public key the purchases are signed for. */
  public static synchronized String getPublicKey() {
    return Base64.getEncoder().encodeToString(keys().getPublic().getEncoded());
  }

  private static String[] own(String packageName, String sku, String developerPayload) {
    try {
      String token = UUID.randomUUID().toString();
      String data = new JSONObject().put("orderId", "GPA." + UUID.randomUUID().toString().substring(0, 18))
          .put("packageName", packageName).put("productId", sku).put("purchaseTime", System.currentTimeMillis())
          .put("purchaseState", 0).put("developerPayload", developerPayload).put("purchaseToken", token).toString();
      Signature signer = Signature.getInstance("SHA1withRSA");
      signer.initSign(keys().getPrivate());
      signer.update(data.getBytes("UTF-8"));
      String[] purchase = {sku, data, Base64.getEncoder().encodeToString(signer.sign())};
      owned.put(token, purchase);
      return purchase;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static KeyPair keys() {
    if (keys == null) {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
    return keys;
  }

  private static Bundle answer(int responseCode) {
    Bundle bundle = new Bundle();
    bundle.putInt("RESPONSE_CODE", responseCode);
    return bundle;
  }
}
