/* Stand-in for the Facebook SDK's FacebookSdk: keeps the application context and app id. */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
  private static Context context;
  private static String applicationId;

  public static void sdkInitialize(Context appContext) {
    context = appContext;
  }

  public static void setApplicationId(String id) {
    applicationId = id;
  }
}
