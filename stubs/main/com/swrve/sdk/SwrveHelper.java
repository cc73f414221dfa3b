/*
 * Stand-in for the Swrve SDK's SwrveHelper, which flattens a push's extras: getBundleAsMap(bundle)
 * gives each non-null extra as its string value.
 */
package com.swrve.sdk;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class SwrveHelper {
  public static Map<String, String> getBundleAsMap(Bundle extras) {
    Map<String, String> map = new HashMap<>();
    for (String key : extras.keySet()) {
      Object value = extras.get(key);
      if (value != null) {
        map.put(key, value.toString());
      }
    }
    return map;
  }
}
