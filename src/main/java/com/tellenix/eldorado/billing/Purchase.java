package com.tellenix.eldorado.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase: the signed purchase JSON exactly as the store gave it, and its
 * signature. The game's server checks the signature, so both are kept unchanged.
 */
public class Purchase {
    private final String signedData;
    private final String signature;
    private final String sku;
    private final String orderId;
    private final String developerPayload;
    private final String token;
    private final long purchaseTime;
    private final int purchaseState;

    Purchase(String signedData, String signature) throws JSONException {
        JSONObject o = new JSONObject(signedData);
        this.signedData = signedData;
        this.signature = signature;
        sku = o.optString("productId");
        orderId = o.optString("orderId");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
    }

    public String getSku() {
        return sku;
    }

    /** The game's purchase id, sent to the store as the developer payload. */
    public String getPurchaseId() {
        return developerPayload;
    }

    /** The store's order id. */
    public String getTransactionId() {
        return orderId;
    }

    public String getSignedData() {
        return signedData;
    }

    public String getSignature() {
        return signature;
    }

    String getToken() {
        return token;
    }

    public String toPurchaseParams() {
        return "&sku=" + sku + "&transaction_id=" + orderId + "&purchase_time=" + purchaseTime + "&purchase_state=" + purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase: " + signedData;
    }
}
