package com.tellenix.eldorado.util;

import org.json.JSONObject;

public class JsonUtils {

    /**
     * The value as a string, or defaultValue when the key is absent or its value is JSON null.
     */
    public static String optString(JSONObject json, String key, String defaultValue) {
        return json.isNull(key) ? defaultValue : json.optString(key, defaultValue);
    }

    /**
     * The value as a string (JSON null reads "null"), or defaultValue when the key is absent.
     */
    public static String getString(JSONObject json, String key, String defaultValue) {
        Object value = json.opt(key);
        return value == null ? defaultValue : value.toString();
    }
}
