/*
 * Stand-in for the Swrve SDK's push helper that flattens a push's extras: a(bundle) gives each
 * non-null extra as its string value.
 */
package com.swrve.sdk;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class am {
  public static Map<String, String> a(Bundle extras) {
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
