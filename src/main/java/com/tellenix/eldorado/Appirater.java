package com.tellenix.eldorado;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks the player to rate the app in its store. showDialog must run on the UI thread.
 */
public class Appirater {

    private static Appirater singletonObject;

    public static synchronized Appirater sharedManager() {
        if (singletonObject == null) {
            singletonObject = new Appirater();
        }
        return singletonObject;
    }

    /**
     * The rate button opens the store page; the other buttons only close the dialog.
     */
    public void showDialog() {
        final Activity activity = JNIUtils.sharedManager().getActivity();
        String appName = JNIUtils.getAppName();
        new AlertDialog.Builder(activity)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy playing " + appName + ", would you mind taking a moment to rate it? Thanks for your support!")
                .setPositiveButton("Rate " + appName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(EldoradoApplication.getStoreURI())));
                    }
                })
                .setNeutralButton("Remind me later", null)
                .setNegativeButton("No, thanks", null)
                .show();
    }
}
