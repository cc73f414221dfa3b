/*
 * Keeps saved counters, per app version, that decide whether a rating prompt may appear, and
 * checks them each time a significant event is reported. initialize must run first: it stores the
 * Context and loads saved state from the package-named SharedPreferences, and every later step
 * reads that Context. Each onSignificantEvent call goes through promptRatingIfReady. That method
 * first updates and saves the counters through trackAppVersion, then, for error events only,
 * consults shouldShowRatingDialog and ConnectivityChecker before calling showRatingDialog.
 * sharedManager hands out the one shared instance, and clone is refused so no second copy can hold
 * different state.
 */
package com.tellenix.eldorado;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Date;

import org.slf4j.LoggerFactory;

import com.tellenix.eldorado.util.ConnectivityChecker;

public class FacebookHelper
{
	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(FacebookHelper.class);
	private static final boolean DEBUG = false;

	/**
	 * Keys under which each field is saved; loadPreferences and savePreferences must use the same
	 * names, or saved state is lost across launches.
	 */
	private static final String FBINVITE_FIRST_USE_DATE 		 = "FBINVITE_FIRST_USE_DATE";
	private static final String FBINVITE_REMINDER_REQUEST_DATE 	 = "FBINVITE_REMINDER_REQUEST_DATE";
	private static final String FBINVITE_USE_COUNT 				 = "FBINVITE_USE_COUNT";
	private static final String FBINVITE_SIG_EVENT_COUNT 		 = "FBINVITE_SIG_EVENT_COUNT";
	private static final String FBINVITE_CURRENT_VERSION 		 = "FBINVITE_CURRENT_VERSION";
	private static final String FBINVITE_RATED_CURRENT_VERSION 	 = "FBINVITE_RATED_CURRENT_VERSION";
	private static final String FBINVITE_DECLINED_TO_RATE 		 = "FBINVITE_DECLINED_TO_RATE";

	/**
	 * Created on first use by sharedManager.
	 */
	private static FacebookHelper singletonObject = null;

	private Context context = null;
	/**
	 * null means unset; it is saved as -1 and read back as null.
	 */
	private Date firstUseDate = null;
	private Date reminderRequestDate = null;
	private int useCount = 0;
	private int eventCount = 0;
	/**
	 * Version code the counters belong to; when the installed version differs, trackAppVersion
	 * resets the counters.
	 */
	private int trackedVersion = 0;

	private boolean ratedCurrentVersion = false;
	private boolean declinedToRate = false;

	private boolean isNetworkAvailable()
	{
		return ConnectivityChecker.isConnected(context);
	}

	// No dialog is shown.
	private void showRatingDialog()
	{
	}

	private void promptRatingIfReady(boolean isError)
	{
		// Tracking runs for every event, error or not, so the count grows even when no prompt is
		// considered.
		trackAppVersion();

		if (isError)
		{
			if (shouldShowRatingDialog() && isNetworkAvailable())
			{
				showRatingDialog();
			}
		}
	}

	/**
	 * Returns true only when at least two events were counted for the tracked version, the user
	 * has neither declined nor rated it, and at least one day has passed since any reminder date.
	 */
	private boolean shouldShowRatingDialog()
	{
		Date now = new Date();

		if (eventCount < 2)
		{
			return false;
		}

		// Check if the user has decided not to be reminded
		if (declinedToRate)
		{
			return false;
		}

		// Check if the user has already rated the current version
		if (ratedCurrentVersion)
		{
			return false;
		}

		// Check if user has not elected to be reminded later
		if (reminderRequestDate != null)
		{
			// Example: a reminder set 23 hours ago gives 82,800,000 ms, which is below 86,400,000,
			// so the method returns false.
			long sinceLastNag = now.getTime() - reminderRequestDate.getTime();
			long onedayInMillis = 24L * 60L * 60L * 1000L;	 //1 day in milliseconds
			if (sinceLastNag < onedayInMillis)
			{
				return false;
			}
		}

		logger.info("Facebook Helper rating conditions have been met. Showing dialog.");
		return true;
	}

	private void trackAppVersion()
	{
		// Stays -1 if the package lookup fails.
		int version = -1;
		PackageInfo pinfo;
		try
		{
			pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pinfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			logger.info("Could not get app version. e={}", e.toString());
		}

		if (trackedVersion == -1)
		{
			trackedVersion = version;  // First time to track version
		}

		logger.debug("FBINVITE Tracking version: {}", trackedVersion);

		// Same version: the count rises, so a saved count of 1 becomes 2, which is the threshold
		// shouldShowRatingDialog needs.
		if (trackedVersion == version)
		{
			if (firstUseDate == null)
			{
				firstUseDate = new Date();
			}

			eventCount++;
			logger.debug("FBINVITE Significant event count: {}", eventCount);
		}
		else
		{
			// New version: all state restarts, with this event counted as the first, so one more
			// event is needed before a prompt.
			trackedVersion = version;
			firstUseDate = null;
			useCount = 0;
			eventCount = 1;
			ratedCurrentVersion = false;
			declinedToRate = false;
			reminderRequestDate = null;
		}

		// Saved after every event, so the counts survive the process being killed.
		savePreferences();
	}

	private void loadPreferences()
	{
		SharedPreferences savedSettings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

		// State is read only if a first-use entry exists. savePreferences always writes that key,
		// so its presence shows an earlier save; without it the field defaults stay.
		if (savedSettings.contains(FBINVITE_FIRST_USE_DATE))
		{
			long firstUseDateValue = savedSettings.getLong(FBINVITE_FIRST_USE_DATE, -1L);
			// -1 is the saved marker for a null date.
			if (-1L != firstUseDateValue)
			{
				firstUseDate = new Date(firstUseDateValue);
			}

			long reminderRequestDateValue = savedSettings.getLong(FBINVITE_REMINDER_REQUEST_DATE, -1L);
			if (-1L != reminderRequestDateValue)
			{
				reminderRequestDate = new Date(reminderRequestDateValue);
			}

			useCount = savedSettings.getInt(FBINVITE_USE_COUNT, 0);
			eventCount = savedSettings.getInt(FBINVITE_SIG_EVENT_COUNT, 0);
			trackedVersion = savedSettings.getInt(FBINVITE_CURRENT_VERSION, 0);
			ratedCurrentVersion = savedSettings.getBoolean(FBINVITE_RATED_CURRENT_VERSION, false);
			declinedToRate = savedSettings.getBoolean(FBINVITE_DECLINED_TO_RATE, false);
		}
	}

	private void savePreferences()
	{
		SharedPreferences.Editor prefsEditor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();

		prefsEditor.putLong(FBINVITE_FIRST_USE_DATE, firstUseDate != null ? firstUseDate.getTime() : -1L);
		prefsEditor.putLong(FBINVITE_REMINDER_REQUEST_DATE, (reminderRequestDate != null ? reminderRequestDate.getTime() : -1L));
		prefsEditor.putInt(FBINVITE_USE_COUNT, useCount);
		prefsEditor.putInt(FBINVITE_SIG_EVENT_COUNT, eventCount);
		prefsEditor.putInt(FBINVITE_CURRENT_VERSION, trackedVersion);
		prefsEditor.putBoolean(FBINVITE_RATED_CURRENT_VERSION, ratedCurrentVersion);
		prefsEditor.putBoolean(FBINVITE_DECLINED_TO_RATE, declinedToRate);
		// commit writes synchronously on the caller's thread.
		prefsEditor.commit();
	}

	/**
	 * synchronized, so two threads calling at the same moment cannot each build an instance.
	 */
	static public synchronized FacebookHelper sharedManager()
	{
		if (singletonObject == null)
		{
			singletonObject = new FacebookHelper();
		}

		return singletonObject;
	}

	/**
	 * Must run before onSignificantEvent; the Context feeds the preferences, the package lookup
	 * and the connectivity check.
	 */
	public void initialize(Context context)
	{
		this.context = context;

		loadPreferences();
	}

	public void onSignificantEvent(boolean isError)
	{
		promptRatingIfReady(isError);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}
}
