package com.tellenix.eldorado.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A SKU's details as Google Play gives them (one DETAILS_LIST entry). */
public class ExtraInfo {
    private final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final String currencyCode;

    ExtraInfo(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        price = o.optString("price");
        priceAmountMicros = o.optLong("price_amount_micros");
        currencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    /** The store's formatted price, e.g. "$4.99". */
    public String getPrice() {
        return price;
    }

    /** Throws ArithmeticException for more micros than an int holds, rather than wrapping. */
    public int getPriceAmountMicros() {
        return Math.toIntExact(priceAmountMicros);
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String toLogParams() {
        return "&sku_id=" + sku + "&sku_price=" + price + "&sku_price_micros=" + priceAmountMicros + "&sku_currency=" + currencyCode;
    }
}
