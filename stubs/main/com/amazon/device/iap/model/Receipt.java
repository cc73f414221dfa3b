/*
 * Stand-in for Amazon In-App Purchasing's Receipt: the receipt id and SKU of a purchase.
 */
package com.amazon.device.iap.model;

public final class Receipt {
  private final String receiptId;
  private final String sku;

  public Receipt(String receiptId, String sku) {
    this.receiptId = receiptId;
    this.sku = sku;
  }

  public String getReceiptId() {
    return receiptId;
  }

  public String getSku() {
    return sku;
  }
}
