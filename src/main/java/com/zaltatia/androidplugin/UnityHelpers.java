package com.zaltatia.androidplugin;

import android.content.Context;
import android.content.SharedPreferences;

public class UnityHelpers {
	private static final String PREFS_NAME = "UnityHelpers";
	private static final String KEY_MIGRATED = "userPreferencesMigrated";

	/**
	 * True on the first call only: the caller migrates right away, and that it was asked is kept
	 * in the app's own preferences, so later calls answer false.
	 */
	public static boolean shouldMigrateUserPreferences(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_MIGRATED, false))
			return false;

		prefs.edit().putBoolean(KEY_MIGRATED, true).commit();
		return true;
	}
}
