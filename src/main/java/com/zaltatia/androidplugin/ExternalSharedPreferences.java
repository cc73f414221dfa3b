package com.zaltatia.androidplugin;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

/**
 * A properties file named fileName at the root of external storage, outside the app's own
 * directories, so its values outlive the app's data. Each call reads the file again; each change
 * writes it at once. Booleans and ints are kept as their text.
 */
public class ExternalSharedPreferences implements ISharedPreferences {
	private final File file;

	public ExternalSharedPreferences(Context context, String fileName) {
		this.file = new File(Environment.getExternalStorageDirectory(), fileName);
	}

	public boolean exist() {
		return file.exists();
	}

	public boolean contains(String key) {
		return load(file).containsKey(key);
	}

	public Boolean getSharedPreferenceAsBoolean(String key, Boolean _default) {
		String value = getSharedPreferenceAsString(key);
		return value == null ? _default : Boolean.valueOf(value);
	}

	public int getSharedPreferenceAsInt(String key, int _default) {
		String value = getSharedPreferenceAsString(key);
		return value == null ? _default : Integer.parseInt(value);
	}

	public String getSharedPreferenceAsString(String key) {
		return load(file).getProperty(key);
	}

	public void addSharedPreference(String key, Boolean value) {
		addSharedPreference(key, String.valueOf(value));
	}

	public void addSharedPreference(String key, int value) {
		addSharedPreference(key, String.valueOf(value));
	}

	/**
	 * A null value removes the key.
	 */
	public void addSharedPreference(String key, String value) {
		addSharedPreferences(Collections.singletonMap(key, value));
	}

	public void addSharedPreferences(Map<String, String> values) {
		Properties properties = load(file);
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (entry.getValue() == null) properties.remove(entry.getKey());
			else properties.setProperty(entry.getKey(), entry.getValue());
		}
		save(file, properties);
	}

	public void removeSharedPreference(String key) {
		Properties properties = load(file);
		properties.remove(key);
		save(file, properties);
	}

	/**
	 * Adds every value to the file named newName next to this one, then deletes this file. A
	 * failure is logged, as GsnData calls this unguarded.
	 */
	public void migrateTo(String newName) {
		if (!file.exists())
			return;

		try {
			File target = new File(file.getParentFile(), newName);
			Properties properties = load(target);
			properties.putAll(load(file));
			save(target, properties);
			file.delete();
		} catch (RuntimeException e) {
			LogHelpers.logError("Migrating external preferences", e);
		}
	}

	private static Properties load(File file) {
		Properties properties = new Properties();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return properties;
	}

	private static void save(File file, Properties properties) {
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
