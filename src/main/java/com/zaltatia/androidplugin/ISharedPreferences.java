package com.zaltatia.androidplugin;

/**
 * The reads GsnData makes on either store, local or external.
 */
public interface ISharedPreferences {
	boolean contains(String key);

	Boolean getSharedPreferenceAsBoolean(String key, Boolean _default);

	int getSharedPreferenceAsInt(String key, int _default);
}
