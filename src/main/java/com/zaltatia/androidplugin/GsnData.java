/*
 * Keeps per-install app values (install id, referrer, guest-mode and session fields) in two
 * key-value stores, an external and a local one, both opened under the same file name. Reads ask
 * the external store first and fall back to the local one; writes and removals go to the local
 * store and then the external one. Each store step catches and logs its own exception, so one
 * failing store never stops the other. One shared instance is made on the first getInstance call,
 * and its constructor may first move files saved under the plain base name to the current name.
 */
package com.zaltatia.androidplugin;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GsnData {
	/**
	 * Set once by the first getInstance call; every later call returns it and ignores its own
	 * arguments.
	 */
	private static GsnData instance;
	private final Context context;
	/**
	 * When null, getGsnSharedPreferencesFilename builds a name from the base name and the package
	 * name.
	 */
	private String customPreferencesFileName = null;

	private static final String GsnSharedPreferences = "GsnSharedPreferences";
	private static final String PREF_INSTALL_ID = "PREF_INSTALL_ID";

	private GsnData(Context context, String customPreferencesFileName) {
		if (context == null)
			throw new IllegalArgumentException("Context cannot be null");

		this.context = context;
		this.customPreferencesFileName = customPreferencesFileName;

		// Migration is skipped when either store already has a file under the current name, so an
		// existing set is never overwritten by the old one.
		if (UnityHelpers.shouldMigrateUserPreferences(context)) {
			// don't migrate the external file(s) again if the current set already exists
			String current = getGsnSharedPreferencesFilename();
			if (!doPrefFilesExist(current)) {
				MigrateFiles(GsnSharedPreferences, current);
			}
		}
	}

	public static GsnData getInstance(Context context, String customPreferencesFileName) {
		if (instance == null) {
			instance = new GsnData(context, customPreferencesFileName);
		}

		return instance;
	}

	/**
	 * For package "com.example.game" with no custom name this gives
	 * "GsnSharedPreferences.com.example.game".
	 */
	private String getGsnSharedPreferencesFilename() {
		return customPreferencesFileName == null ? GsnSharedPreferences + "."
				+ context.getPackageName() : customPreferencesFileName;
	}

	/**
	 * True if either store reports an existing file; the external store is checked first.
	 */
	private boolean doPrefFilesExist(String filename) {
		ExternalSharedPreferences external = new ExternalSharedPreferences(context, filename);
		if (external.exist()) return true;

		LocalSharedPreferences local = new LocalSharedPreferences(context, filename);
		if (local.exist()) return true;

		return false;
	}

	/**
	 * Both stores are migrated from oldname to newname, external first.
	 */
	private void MigrateFiles(String oldname, String newname) {
		new ExternalSharedPreferences(context, oldname).migrateTo(newname);
		new LocalSharedPreferences(context, oldname).migrateTo(newname);
	}
	
	/**
	 * Reads the id and, when neither store has one, makes a random UUID and writes it to both
	 * stores, so later calls return the same value.
	 */
	public String getInstallId() {
		String installId = null;

		try {
			installId = getSharedPreferenceAsString(PREF_INSTALL_ID);

			if (installId == null) {
				// create new install id
				installId = UUID.randomUUID().toString();

				// store it
				addSharedPreference(PREF_INSTALL_ID, installId);
			}
		} catch (Exception e) {
			LogHelpers.logError("Getting/creating install id", e);
			// Any exception while reading or storing yields null, so the caller never gets an id
			// that was not read back or saved.
			installId = null;
		}

		return installId;
	}

	public String getReferrerWho() {
		return getSharedPreferenceAsString("referrer.who");
	}

	public String getReferrerWhen() {
		return getSharedPreferenceAsString("referrer.when");
	}

    public String getGuestModeSeed() {
        return getSharedPreferenceAsString("guest.mode.seed");
    }

    public void setGuestModeSeed(String guestModeSeed) {
        addSharedPreference("guest.mode.seed", guestModeSeed);
    }

    /**
     * False when the key is found in neither store.
     */
    public Boolean getGuestModeDisabled() {
        return getSharedPreferenceAsBoolean("guest.mode.disabled", false);
    }

    public void setGuestModeDisabled(boolean guestModeDisabled) {
        addSharedPreference("guest.mode.disabled", guestModeDisabled);
    }

    public String getSEAMUserId() {return getSharedPreferenceAsString("seam.user.id");}
    public void setSEAMUserId(String seamUserId) {
        addSharedPreference("seam.user.id", seamUserId);
    }
    public String getSEAMSessionToken() {return getSharedPreferenceAsString("seam.session.token");}
    public void setSEAMSessionToken(String seamSessionToken) {
        addSharedPreference("seam.session.token", seamSessionToken);
    }
    public Boolean hasSEAMFacebook() {return getSharedPreferenceAsBoolean("seam.has.facebook", false);}
    public void setSEAMFacebook(boolean hasFacebook) {
        addSharedPreference("seam.has.facebook", hasFacebook);
    }
	public Boolean isSEAMGSNcom() {return getSharedPreferenceAsBoolean("seam.is.gsncom", false);}
	public void setSEAMGSNcom(boolean isGSNcom) {
		addSharedPreference("seam.is.gsncom", isGSNcom);
	}

	/**
	 * Both keys are always present in the map, with null values when nothing was stored.
	 */
	public Map<String, String> getReferrerInfo() {
		Map<String, String> results = new HashMap<String, String>();

		results.put("referrer.who", getReferrerWho());
		results.put("referrer.when", getReferrerWhen());

		return results;
	}

	/**
	 * Both referrer values go to each store in one batch write rather than two separate ones.
	 */
	public void setReferrerInfo(String who, String when) {
		try {
			Map<String, String> results = new HashMap<String, String>();
			results.put("referrer.who", who);
			results.put("referrer.when", when);
			addSharedPreferences(results);

		} catch (Exception e) {
			LogHelpers.logError("Saving referrer information", e);
		}
	}

	/**
	 * The external store is checked with contains rather than by value, so a stored false there is
	 * not replaced by a local value; the local store is read only when the key is absent
	 * externally or the check throws.
	 */
	public Boolean getSharedPreferenceAsBoolean(String key, Boolean _default) {
		Boolean result = false;
		String fileName = getGsnSharedPreferencesFilename();

		// try retrieving from external storage
		boolean found = false;

		try {
			ISharedPreferences external = new ExternalSharedPreferences(context, fileName);
			if (external.contains(key)) {
				found = true;
				result = external.getSharedPreferenceAsBoolean(key, _default);

			}
		} catch (Exception e) {
			LogHelpers.logError("Reading external boolean preference", e);
		}

		if (!found) {
			// nothing in external storage; get from local storage
			ISharedPreferences local = new LocalSharedPreferences(context, fileName);

			try {
				result = local.getSharedPreferenceAsBoolean(key, _default);
			} catch (Exception e) {
				LogHelpers.logError("Reading local boolean preference", e);
			}
		}

		return result;
	}

	/**
	 * Same lookup order as the boolean reader: external if it holds the key, otherwise local with
	 * the given default.
	 */
	public int getSharedPreferenceAsInt(String key, int _default) {
		int result = 0;
		String fileName = getGsnSharedPreferencesFilename();

		// try retrieving from external storage
		boolean found = false;

		try {
			ISharedPreferences external = new ExternalSharedPreferences(context, fileName);
			if (external.contains(key)) {
				found = true;
				result = external.getSharedPreferenceAsInt(key, _default);
			}
		} catch (Exception e) {
			LogHelpers.logError("Reading external int preference", e);
		}

		if (!found) {
			// nothing in external storage; get from local storage
			ISharedPreferences local = new LocalSharedPreferences(context, fileName);

			try {
				result = local.getSharedPreferenceAsInt(key, _default);
			} catch (Exception e) {
				LogHelpers.logError("Reading local int preference", e);
			}
		}

		return result;
	}
	
	/**
	 * Unlike the typed readers, a null from the external store counts as absent, so the local
	 * store is read both when the key is missing and when the external read throws.
	 */
	public String getSharedPreferenceAsString(String key) {
		String result = null;

		String fileName = getGsnSharedPreferencesFilename();

		// try retrieving from external storage
		try {
			ExternalSharedPreferences external = new ExternalSharedPreferences(context, fileName);
			result = external.getSharedPreferenceAsString(key);
		} catch (Exception e) {
			LogHelpers.logError("Reading external string preference", e);
		}

		if (result == null) {
			// nothing in external storage; get from local storage
			try {
				LocalSharedPreferences local = new LocalSharedPreferences(context, fileName);
				result = local.getSharedPreferenceAsString(key);
			} catch (Exception e) {
				LogHelpers.logError("Reading local string preference", e);
			}
		}
		
		return result;
	}
	
	/**
	 * Writes the whole map to the local store and then to the external one, so a failure in either
	 * still leaves the other written.
	 */
	private void addSharedPreferences(Map<String, String> values) {
		String fileName = getGsnSharedPreferencesFilename();
		
		try {
			LocalSharedPreferences local = new LocalSharedPreferences(context, fileName);
			local.addSharedPreferences(values);
		} catch (Exception e) {
			LogHelpers.logError("Storing local preferences", e);
		}

		try {
			ExternalSharedPreferences external = new ExternalSharedPreferences(context, fileName);
			external.addSharedPreferences(values);
		} catch (Exception e) {
			LogHelpers.logError("Storing external preferences", e);
		}
	}
	
	/**
	 * Removes the key from both stores, local first, so later reads find it in neither.
	 */
	private void removeSharedPreference(String key) {
		String fileName = getGsnSharedPreferencesFilename();
		
		try {
			LocalSharedPreferences local = new LocalSharedPreferences(context, fileName);
			local.removeSharedPreference(key);
		} catch (Exception e) {
			LogHelpers.logError("Removing local preference", e);
		}

		try {
			ExternalSharedPreferences external = new ExternalSharedPreferences(context, fileName);
			external.removeSharedPreference(key);
		} catch (Exception e) {
			LogHelpers.logError("Removing external preference", e);
		}
	}

	/**
	 * Each write targets both stores so the external-first readers and the local fallback hold the
	 * same value.
	 */
	public void addSharedPreference(String key, Boolean value) {
		String fileName = getGsnSharedPreferencesFilename();

		try {
			LocalSharedPreferences local = new LocalSharedPreferences(context, fileName);
			local.addSharedPreference(key, value);
		} catch (Exception e) {
			LogHelpers.logError("Adding boolean local preference", e);
		}

		try {
			ExternalSharedPreferences external = new ExternalSharedPreferences(context, fileName);
			external.addSharedPreference(key, value);
		} catch (Exception e) {
			LogHelpers.logError("Adding boolean external preference", e);
		}
	}

	/**
	 * Same two-store write as the boolean overload, for int values.
	 */
	public void addSharedPreference(String key, int value) {
		String fileName = getGsnSharedPreferencesFilename();

		try {
			LocalSharedPreferences local = new LocalSharedPreferences(context, fileName);
			local.addSharedPreference(key, value);
		} catch (Exception e) {
			LogHelpers.logError("Adding boolean local preference", e);
		}

		try {
			ExternalSharedPreferences external = new ExternalSharedPreferences(context, fileName);
			external.addSharedPreference(key, value);
		} catch (Exception e) {
			LogHelpers.logError("Adding boolean external preference", e);
		}
	}

	/**
	 * Same two-store write for strings; a later getSharedPreferenceAsString sees this value
	 * through the external store when that write succeeded.
	 */
	public void addSharedPreference(String key, String value) {
		String fileName = getGsnSharedPreferencesFilename();
		
		try {
			LocalSharedPreferences local = new LocalSharedPreferences(context, fileName);
			local.addSharedPreference(key, value);
		} catch (Exception e) {
			LogHelpers.logError("Adding string local preference", e);
		}

		try {
			ExternalSharedPreferences external = new ExternalSharedPreferences(context, fileName);
			external.addSharedPreference(key, value);
		} catch (Exception e) {
			LogHelpers.logError("Adding string external preference", e);
		}
	}
}
