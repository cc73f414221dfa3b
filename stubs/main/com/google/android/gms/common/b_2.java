/*
 * Stand-in for Play services' GoogleApiAvailability: Play services are present on this device, so
 * a(Context) answers 0 (available); a(activity, errorCode, requestCode, cancelListener) shows the
 * error dialog for another code.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class b_2 {
  private static final b_2 instance = new b_2();

  public static b_2 a() {
    return instance;
  }

  public int a(Context context) {
    return 0;
  }

  public boolean a(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(activity)
        .setMessage("Google Play services are unavailable (error " + errorCode + ").")
        .setOnCancelListener(cancelListener)
        .show();
    return true;
  }
}
