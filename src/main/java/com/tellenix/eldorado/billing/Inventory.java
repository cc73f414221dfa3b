/*
 * Filled on IabHelper's worker thread and read by the listener on the main thread. The add methods
 * are package-private, so only the billing package fills it.
 */
package com.tellenix.eldorado.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What an inventory query found: the owned (unconsumed) purchases and the SKU details. */
public class Inventory {
    private final Map<String, ExtraInfo> skuDetails = new HashMap<>();
    private final List<Purchase> purchases = new ArrayList<>();

    public ExtraInfo getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a copy, so callers cannot change the stored purchases.
        return new ArrayList<>(purchases);
    }

    void addSkuDetails(ExtraInfo info) {
        // A later detail with the same SKU replaces the earlier one.
        skuDetails.put(info.getSku(), info);
    }

    void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    @Override
    public String toString() {
        return "Inventory: skus=" + skuDetails.keySet() + " purchases=" + purchases;
    }
}
