/*
 * Runs process-wide start-up and answers the consent and achievement questions handed down from
 * elsewhere. initialize installs a crash recorder that chains to the earlier handler, registers
 * the default notification channel, and attaches a SplunkAppender to the root logback logger, so
 * events from the loggers below it also reach the appender. Consent is required by the SIM's
 * country, or else the locale's, and counts as received once a non-zero time is stored under
 * KEY_GDPR_CONSENT.
 */
package com.tellenix.eldorado.platform;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tellenix.eldorado.DefaultsManager;
import com.tellenix.eldorado.EldoradoApplication;
import com.tellenix.eldorado.R;
import com.tellenix.eldorado.SplunkAppender;
import com.tellenix.eldorado.SplunkLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import ch.qos.logback.classic.LoggerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide set-up run from EldoradoApplication.onCreate, and the consent and achievement calls
 * that JNIUtils hands on.
 */
public class ApplicationBootstrap {
  private static final Logger logger = LoggerFactory.getLogger(ApplicationBootstrap.class);
  /**
   * Holds the consent time in milliseconds; an absent key or zero means consent was not received.
   */
  private static final String KEY_GDPR_CONSENT = "eldorado.gdpr.consent";
  /**
   * The EU and EEA countries, and the United Kingdom, by ISO 3166 code.
   */
  private static final Set<String> GDPR_COUNTRIES = new HashSet<String>(Arrays.asList(
      "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
      "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO",
      "GB"));

  public static void initialize(Application application) {
    // An uncaught crash is recorded for androidGetCrashInformationAndClear, then passed on.
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    // previous is read before this handler replaces it, which is what lets the chain still reach
    // the platform's own handler.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread thread, Throwable e) {
        // The crash is written first because the handler it is passed on to may end the process.
        DefaultsManager.setAppString(DefaultsManager.KEY_CRASH, e.toString());
        // With no earlier handler, the crash is only recorded.
        if (previous != null) {
          previous.uncaughtException(thread, e);
        }
      }
    });

    NotificationManager notificationManager =
        (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    // Creating a channel whose id already exists does not add a second one, so repeating this on
    // each launch leaves one channel.
    notificationManager.createNotificationChannel(new NotificationChannel("default",
        application.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

    SplunkAppender appender = new SplunkAppender();
    // The cast holds only while logback is the SLF4J binding.
    LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
    // An appender needs its context before start, and it takes events only once started.
    appender.setContext(loggerContext);
    appender.start();
    loggerContext.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(appender);
  }

  public static void trackAchievement(String achievementID) {
    new SplunkLog().setLogName("achievement").appendExtra("&achievement_id=" + achievementID).send();
  }

  /**
   * Required where the SIM's country, or else the device locale's, is in the EU, the EEA or the
   * United Kingdom.
   */
  public static boolean isGdprConsentRequired() {
    Context context = EldoradoApplication.getContext();
    TelephonyManager telephonyManager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // No telephony service and no SIM (an empty code) both lead to the locale below; a SIM-less
    // tablet set to de_DE yields DE and so true.
    String country = telephonyManager != null ? telephonyManager.getSimCountryIso() : null;
    if (TextUtils.isEmpty(country)) {
      country = Locale.getDefault().getCountry();
    }
    // SIM codes come in lowercase, such as fr; uppercasing with Locale.US gives FR whatever the
    // device language.
    return GDPR_COUNTRIES.contains(country.toUpperCase(Locale.US));
  }

  /**
   * 1 while consent is required and not yet received, else 0.
   */
  public static int shouldPromptGdprConsent() {
    // Any non-zero stored time counts as received; the default 0 means never received.
    boolean received = DefaultsManager.getAppLong(KEY_GDPR_CONSENT, 0) != 0;
    // Example: SIM gb with nothing stored gives 1, and gives 0 after setGdprConsentWasReceived;
    // outside the listed countries it is 0 either way.
    return isGdprConsentRequired() && !received ? 1 : 0;
  }

  public static void setGdprConsentWasReceived() {
    logger.info("GDPR consent received");
    // The current time is non-zero, so shouldPromptGdprConsent answers 0 from now on.
    DefaultsManager.setAppLong(KEY_GDPR_CONSENT, System.currentTimeMillis());
  }
}
