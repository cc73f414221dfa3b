/*
 * Wraps one private Android preferences file in the ISharedPreferences reads plus typed writes,
 * each of which commits synchronously before returning. migrateTo copies every entry, type by
 * type, into another preferences file and then empties this one.
 */
package com.zaltatia.androidplugin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The app's own Android preferences file named fileName; it goes when the app's data is cleared.
 */
public class LocalSharedPreferences implements ISharedPreferences {
	/**
	 * Kept so migrateTo can open the target file.
	 */
	private final Context context;
	private final SharedPreferences prefs;

	public LocalSharedPreferences(Context context, String fileName) {
		this.context = context;
		this.prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	/**
	 * A file holding no values counts as absent.
	 */
	public boolean exist() {
		return !prefs.getAll().isEmpty();
	}

	public boolean contains(String key) {
		return prefs.contains(key);
	}

	public Boolean getSharedPreferenceAsBoolean(String key, Boolean _default) {
		// contains is checked first so an absent key yields _default, which may be null, rather
		// than false.
		return prefs.contains(key) ? Boolean.valueOf(prefs.getBoolean(key, false)) : _default;
	}

	public int getSharedPreferenceAsInt(String key, int _default) {
		// getInt itself returns _default when the key is absent.
		return prefs.getInt(key, _default);
	}

	public String getSharedPreferenceAsString(String key) {
		return prefs.getString(key, null);
	}

	public void addSharedPreference(String key, Boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public void addSharedPreference(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	/**
	 * A null value removes the key.
	 */
	public void addSharedPreference(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * Every entry goes into one editor and lands in one commit; a null value removes its key here
	 * too.
	 */
	public void addSharedPreferences(Map<String, String> values) {
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	public void removeSharedPreference(String key) {
		prefs.edit().remove(key).commit();
	}

	/**
	 * Copies every value, keeping its type, into the preferences named newName, then empties this
	 * file.
	 */
	public void migrateTo(String newName) {
		// Copying each value with its own type lets the target be read with the same typed
		// getters.
		SharedPreferences.Editor target = context.getSharedPreferences(newName, Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof Boolean) target.putBoolean(key, (Boolean) value);
			else if (value instanceof Integer) target.putInt(key, (Integer) value);
			else if (value instanceof Long) target.putLong(key, (Long) value);
			else if (value instanceof Float) target.putFloat(key, (Float) value);
			else target.putString(key, String.valueOf(value));
		}
		target.commit();
		// Clearing rather than deleting leaves a file with no values, which exist() then reports
		// as absent.
		prefs.edit().clear().commit();
	}
}
