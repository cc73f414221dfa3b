/*
 * Sends errors with their stack traces to the Android log under one fixed tag.
 */
package com.zaltatia.androidplugin;

import android.util.Log;

public class LogHelpers {
	private static final String TAG = "AndroidPlugin";

	public static void logError(String message, Exception e) {
		Log.e(TAG, message, e);
	}
}
