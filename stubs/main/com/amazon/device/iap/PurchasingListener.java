/*
 * Stand-in for Amazon In-App Purchasing's PurchasingListener: receives the answer to a purchase.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.PurchaseResponse;

public interface PurchasingListener {
  void onPurchaseResponse(PurchaseResponse response);
}
