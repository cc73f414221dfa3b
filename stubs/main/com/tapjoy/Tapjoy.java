/*
 * Stand-in for the Tapjoy ads SDK's Tapjoy class: trackPurchase records what it was told and
 * sends nothing.
 */
package com.tapjoy;

import java.util.ArrayList;
import java.util.List;

public final class Tapjoy {
  private static final List<String> tracked = new ArrayList<>();

  private Tapjoy() {}

  public static synchronized void trackPurchase(String sku, String currency, double price, String campaign) {
    tracked.add(sku + "," + currency + "," + price + "," + campaign);
  }

  /** Test hook: the purchases tracked so far, each "sku,currency,price,campaign". */
  public static synchronized List<String> trackedPurchases() {
    return new ArrayList<>(tracked);
  }
}
