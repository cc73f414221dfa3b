/*
 * An application subclass that keeps a static reference to itself so static helpers can reach the
 * context, package manager and manifest metadata without being passed one. The constructor records
 * the instance before onCreate runs, and onCreate then hands startup to ApplicationBootstrap.
 */
package com.tellenix.eldorado;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.tellenix.eldorado.platform.ApplicationBootstrap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EldoradoApplication extends MultiDexApplication {
  private static final Logger logger = LoggerFactory
      .getLogger(EldoradoApplication.class);

  /**
   * Set only by the constructor; each static helper dereferences it and fails or falls back if
   * called before the application object exists.
   */
  private static EldoradoApplication _instance;
  public static boolean isInForeground;

  public static boolean IS_DEBUG() {
    try {
      return JNIUtils.getNativeBuildType().equals("DEBUG");
    } catch (java.lang.UnsatisfiedLinkError ule) {
      logger.debug("Could not call JNI method. e={}", ule);
      return false;
    }
  }

  public static boolean IS_DEBUGGABLE() {
    try {
      PackageInfo pInfo =
          _instance.getPackageManager().getPackageInfo(
              _instance.getPackageName(), 0);
      // Reads the manifest's debuggable flag, which is independent of the native build type
      // checked in IS_DEBUG.
      if ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        return true;
    } catch (Exception ex) {
      logger.trace("Exception in EldoradoApplication.IS_DEBUGGABLE e={}", ex);
    }
    return false;
  }

  public static boolean USES_AMAZON_STORE() {
    return getAppMetaData("STORE_TYPE", "none").equals("amazon") ? true : false;
  }

  public static String getAppMetaData(String metaKey, String metaDefault) {
    try {
      ApplicationInfo ai =
          _instance.getPackageManager().getApplicationInfo(
              _instance.getPackageName(), PackageManager.GET_META_DATA);
      Bundle bundle = ai.metaData;
      // A missing metadata bundle or a non-string value throws inside the try, and the catch turns
      // it into metaDefault.
      String metaValue = (String) bundle.get(metaKey);
      if (metaValue != null) {
        return metaValue;
      }
    } catch (Exception ex) {
      logger.debug("Exception in EldoradoApplication.getAppMetaData(): {}",
          ex.toString());
    }

    return metaDefault;
  }

  public EldoradoApplication() {
    _instance = this;
  }

  public static EldoradoApplication getApplication() {
    return _instance;
  }

  public static Context getContext() {
    return _instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    ApplicationBootstrap.initialize(this);
  }

  public static String getStoreURI() {
    String uri = USES_AMAZON_STORE() ? "amzn://apps/android?p=%s" : "market://details?id=%s";
    return String.format(uri, _instance.getPackageName());
  }
}
