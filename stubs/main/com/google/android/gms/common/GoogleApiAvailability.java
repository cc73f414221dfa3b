/*
 * Stand-in for Play services' GoogleApiAvailability: Play services are present on this device, so
 * isGooglePlayServicesAvailable(Context) answers 0 (available); showErrorDialogFragment(activity,
 * errorCode, requestCode, cancelListener) shows the error dialog for another code.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {
  private static final GoogleApiAvailability instance = new GoogleApiAvailability();

  public static GoogleApiAvailability getInstance() {
    return instance;
  }

  public int isGooglePlayServicesAvailable(Context context) {
    return 0;
  }

  public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(activity)
        .setMessage("Google Play services are unavailable (error " + errorCode + ").")
        .setOnCancelListener(cancelListener)
        .show();
    return true;
  }
}
