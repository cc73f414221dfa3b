/*
 * Stand-in for the Swrve SDK's push check: a(extras) is false exactly for a Swrve push, one that
 * carries the Swrve push id under PUSH_ID_KEY ("_p"), and true for any other message.
 */
package com.swrve.sdk;

import java.util.Map;

public class ad {
  public static final String PUSH_ID_KEY = "_p";

  public static boolean a(Map<String, String> extras) {
    return !extras.containsKey(PUSH_ID_KEY);
  }
}
