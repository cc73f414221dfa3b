/*
 * Stand-in for Amazon In-App Purchasing's PurchasingService. Nothing is bought: purchase() answers
 * the registered listener (later, on the main looper) with FAILED, unless a test called
 * approveNextPurchase first. notifyFulfillment records what it was told, for tests to read.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PurchasingService {
  private static PurchasingListener listener;
  private static String approvedUserId;
  private static String approvedReceiptId;
  private static final Map<String, FulfillmentResult> fulfillments = new LinkedHashMap<>();

  private PurchasingService() {}

  public static void registerListener(Context context, PurchasingListener purchasingListener) {
    listener = purchasingListener;
  }

  public static RequestId purchase(final String sku) {
    RequestId requestId = new RequestId();
    final String userId = approvedUserId;
    final String receiptId = approvedReceiptId;
    approvedUserId = null;
    approvedReceiptId = null;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (listener == null) {
          return;
        }
        listener.onPurchaseResponse(receiptId == null
            ? new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null, null)
            : new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL,
                new UserData(userId), new Receipt(receiptId, sku)));
      }
    });
    return requestId;
  }

  public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    fulfillments.put(receiptId, result);
  }

  /** Test hook: the next purchase succeeds for this Amazon user with this receipt id. */
  public static void approveNextPurchase(String userId, String receiptId) {
    approvedUserId = userId;
    approvedReceiptId = receiptId;
  }

  /** Test hook: the last result notifyFulfillment got for a receipt, or null. */
  public static FulfillmentResult fulfillmentOf(String receiptId) {
    return fulfillments.get(receiptId);
  }
}
