/*
 * Stores and reads app settings in a private Android SharedPreferences file, reached through the
 * application context that EldoradoApplication keeps statically. Every method works on that one
 * named file, so the plain long/string accessors and the set helpers share keys, and clear() wipes
 * both. The "Kindle" helpers keep a set of strings as one pipe-joined string under a single key
 * and rebuild a HashSet from it on every read. Writes use commit(), which is synchronous, and the
 * application object must exist before any call.
 */
package com.tellenix.eldorado;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager class to handle Android default values.
 */
public class DefaultsManager {
  private static final String APP_DEFAULTS = "eldorado_appdefaults";
  private static final Logger logger = LoggerFactory.getLogger(DefaultsManager.class);
  public static final String KEY_OUTSTANDING_AMAZON_IAP =
      "eldorado.amazon.iap.outstanding";
  public static final String KEY_CRASH = "eldorado.crash";

  /**
   * commit() returns false when the write fails, so callers can tell whether the file was actually
   * emptied.
   */
  public static boolean clear() {
    SharedPreferences registry = getRegistry();
    Editor editor = registry.edit();
    editor.clear();
    return editor.commit();
  }

  public static boolean remove(String id) {
    SharedPreferences registry = getRegistry();
    Editor editor = registry.edit();
    editor.remove(id);
    return editor.commit();
  }

  /**
   * Returns false without writing when the value is already present. For example, stored "a|b"
   * plus "c" becomes the set {a,b,c}, joined in HashSet iteration order, so the order in the
   * stored string is not preserved.
   */
  public static boolean addToStringSetKindle(String listKey, String valueToAdd) {
    SharedPreferences registry = getRegistry();
    Editor editor = registry.edit();
    String currentValue = registry.getString(listKey, "");
    logger.trace("add currentValue={}", valueToAdd);
    String newValues = null;
    // An empty string marks "no set yet", so the first value is stored as it is, with no
    // separator.
    if (!currentValue.equals("")) {
      Set<String> currentSet = createStringSet(currentValue);
      if (currentSet.contains(valueToAdd)) {
        return false;
      }
      currentSet.add(valueToAdd);
      newValues = TextUtils.join("|", currentSet);
      logger.debug("newValues={}", newValues);
    } else {
      newValues = valueToAdd;
    }
    editor.putString(listKey, newValues);
    return editor.commit();
  }

  public static Set<String> getStringSetKindle(String listKey) {
    SharedPreferences registry = getRegistry();
    String currentValue = registry.getString(listKey, "");
    if (currentValue.equals("")) {
      // The empty set returned here cannot be modified, so callers must copy it before adding.
      return Collections.emptySet();
    } else {
      logger.debug("currentValue={}", currentValue);
      return createStringSet(currentValue);
    }
  }

  public static boolean removeFromStringSetKindle(String listKey,
      String valueToRemove) {
    SharedPreferences registry = getRegistry();
    String currentValue = registry.getString(listKey, "");
    if (currentValue.equals("")) {
      // An empty or missing key counts as a successful removal, while a value that is absent from
      // a non-empty set returns false.
      return true;
    } else {
      Set<String> currentSet = createStringSet(currentValue);
      if (!currentSet.contains(valueToRemove)) {
        return false;
      } else {
        currentSet.remove(valueToRemove);
        // Removing the last element stores "", which later reads back as an empty set.
        String newValues = TextUtils.join("|", currentSet);
        Editor editor = registry.edit();
        editor.putString(listKey, newValues);
        return editor.commit();
      }
    }
  }

  private static Set<String> createStringSet(String stringList) {
    // split takes a regex, so the pipe must be escaped; split also drops trailing empty strings,
    // and the HashSet collapses duplicates.
    return new HashSet<String>(Arrays.asList(stringList.split("\\|")));
  }

  public static void setAppLong(String key, long value) {
    setObject(APP_DEFAULTS, key, value);
  }

  public static void setAppString(String key, String value) {
    setObject(APP_DEFAULTS, key, value);
  }

  public static long getAppLong(String key, long defaultVal) {
    return getLong(APP_DEFAULTS, key, defaultVal);
  }

  public static String getAppString(String key, String defaultVal) {
    return getString(APP_DEFAULTS, key, defaultVal);
  }


  private static SharedPreferences getRegistry() {
    return EldoradoApplication.getContext().getSharedPreferences(
        APP_DEFAULTS, Context.MODE_PRIVATE);
  }

  /**
   * Only Boolean, String, Long and Integer values are written; null or any other type matches no
   * branch, so commit saves nothing new. Errors are logged rather than thrown, so callers never
   * learn of a failed write.
   */
  private static void setObject(String registryName, String key, Object value) {
    try {
      Context appContext = EldoradoApplication.getContext();
      SharedPreferences preferenceManager =
          appContext.getSharedPreferences(registryName, Context.MODE_PRIVATE);
      Editor editor = preferenceManager.edit();

      if (value instanceof Boolean) {
        editor.putBoolean(key, (Boolean) value);
      } else if (value instanceof String) {
        editor.putString(key, (String) value);
      } else if (value instanceof Long) {
        editor.putLong(key, (Long) value);
      } else if (value instanceof Integer) {
        editor.putInt(key, (Integer) value);
      }
      editor.commit();
    } catch (Exception e) {
      logger.warn("Error setting object in defaults: {}", e.getMessage());
    }
  }

  private static long getLong(String registryName, String key, long defaultVal) {
    Context context = EldoradoApplication.getContext();
    long result;
    try {
      result =
          context.getSharedPreferences(registryName, Context.MODE_PRIVATE)
              .getLong(key, defaultVal);
    } catch (Exception e) {
      // Any exception, such as the ClassCastException SharedPreferences throws when the key holds
      // a non-long value, falls back to defaultVal.
      result = defaultVal;
      logger.warn("Cannot get scheduled notification ids from shared preferences");
    }
    return result;
  }

  private static String getString(String registryName, String key,
      String defaultVal) {
    Context context = EldoradoApplication.getContext();
    String result;
    try {
      result =
          context.getSharedPreferences(registryName, Context.MODE_PRIVATE)
              .getString(key, defaultVal);
    } catch (Exception e) {
      result = defaultVal;
      logger.warn("Cannot get scheduled notification ids from shared preferences");
    }
    return result;
  }
}
