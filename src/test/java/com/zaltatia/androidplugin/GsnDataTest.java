/*
 * Checks how GsnData persists values across ExternalSharedPreferences and LocalSharedPreferences,
 * both opened under GsnSharedPreferences plus the package name. fresh() clears the private static
 * singleton by reflection, so each call rebuilds GsnData from storage. clearAppData() wipes every
 * file under shared_prefs, imitating the user clearing app data. Together they show which values
 * survive a wipe, which store is read first, and how values in the OLD stores, named without the
 * package, are moved over.
 */
package com.zaltatia.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GsnDataTest {
	private static final String OLD = "GsnSharedPreferences";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The current store's name. OLD on its own names the stores that values are moved from.
	 */
	private final String name = OLD + "." + app.getPackageName();

	private GsnData fresh() throws Exception {
		// Setting the static field to null makes the next getInstance build a new GsnData instead
		// of returning the one made earlier.
		Field instance = GsnData.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return GsnData.getInstance(app, null);
	}

	private void clearAppData() {
		// Clears each file's keys instead of deleting the file. The list holds names ending in
		// .xml, which is stripped to get the preference name. Only shared_prefs is touched, so
		// whatever survives this must be kept elsewhere.
		for (String file : new File(app.getDataDir(), "shared_prefs").list())
			app.getSharedPreferences(file.replace(".xml", ""), 0).edit().clear().commit();
	}

	@Test
	public void installIdMadeOnceAndKeptAfterAppDataCleared() throws Exception {
		String id = fresh().getInstallId();
		assertNotNull(id);
		assertEquals(id, GsnData.getInstance(app, null).getInstallId());
		// The id must survive a wipe of shared_prefs. Only after PREF_INSTALL_ID is also removed
		// from the external store does a fresh instance make a new id.
		clearAppData();
		assertEquals(id, fresh().getInstallId());
		new ExternalSharedPreferences(app, name).removeSharedPreference("PREF_INSTALL_ID");
		clearAppData();
		assertNotEquals(id, fresh().getInstallId());
	}

	@Test
	public void referrerGuestModeAndSeamValues() throws Exception {
		GsnData data = fresh();
		// Before any referrer is set, the key is expected to be present with a null value.
		assertTrue(data.getReferrerInfo().containsKey("referrer.who"));
		assertNull(data.getReferrerInfo().get("referrer.who"));
		assertFalse(data.getGuestModeDisabled());
		data.setReferrerInfo("friend", "1700000000");
		data.setGuestModeSeed("seed");
		data.setGuestModeDisabled(true);
		data.setSEAMUserId("u1");
		data.setSEAMSessionToken("t1");
		data.setSEAMFacebook(true);
		data.setSEAMGSNcom(true);
		// Every value set above is expected to survive a wipe and a rebuild, which requires each
		// setter to keep it outside shared_prefs.
		clearAppData();
		data = fresh();
		assertEquals("friend", data.getReferrerInfo().get("referrer.who"));
		assertEquals("1700000000", data.getReferrerWhen());
		assertEquals("seed", data.getGuestModeSeed());
		assertTrue(data.getGuestModeDisabled());
		assertEquals("u1", data.getSEAMUserId());
		assertEquals("t1", data.getSEAMSessionToken());
		assertTrue(data.hasSEAMFacebook());
		assertTrue(data.isSEAMGSNcom());
		data.setSEAMGSNcom(false);
		assertFalse(data.isSEAMGSNcom());
	}

	@Test
	public void typedPreferencesReadExternalFirstThenLocal() throws Exception {
		GsnData data = fresh();
		ExternalSharedPreferences external = new ExternalSharedPreferences(app, name);
		LocalSharedPreferences local = new LocalSharedPreferences(app, name);
		external.addSharedPreference("n", 1);
		local.addSharedPreference("n", 2);
		local.addSharedPreference("m", 3);
		external.addSharedPreference("b", false);
		local.addSharedPreference("b", true);
		local.addSharedPreference("c", true);
		local.addSharedPreference("s", "local");
		// A key held in both stores resolves to the external value (1, not 2; false, not true). A
		// key held only locally falls back to the local value (3, true). A missing key gives the
		// default.
		assertEquals(1, data.getSharedPreferenceAsInt("n", 0));
		assertEquals(3, data.getSharedPreferenceAsInt("m", 0));
		assertEquals(9, data.getSharedPreferenceAsInt("none", 9));
		assertFalse(data.getSharedPreferenceAsBoolean("b", true));
		assertTrue(data.getSharedPreferenceAsBoolean("c", false));
		assertTrue(data.getSharedPreferenceAsBoolean("none", true));
		assertEquals("local", data.getSharedPreferenceAsString("s"));
		// Strings follow the same rule: once the external store has a value, it wins over the
		// local one.
		external.addSharedPreference("s", "external");
		assertEquals("external", data.getSharedPreferenceAsString("s"));
		// Writing through GsnData is expected to store the value in both stores.
		data.addSharedPreference("k", 5);
		assertEquals(5, external.getSharedPreferenceAsInt("k", 0));
		assertEquals(5, local.getSharedPreferenceAsInt("k", 0));
	}

	@Test
	public void oldPreferencesMovedOnFirstUseOnly() throws Exception {
		fresh();
		// The instance made just before already counts as first use, so these old-store values are
		// expected not to be moved.
		new LocalSharedPreferences(app, OLD).addSharedPreference("seam.user.id", "u0");
		new ExternalSharedPreferences(app, OLD).addSharedPreference("referrer.who", "w0");
		assertNull(fresh().getSEAMUserId());

		// After a wipe, a move is expected. The local user id and a plain int key arrive, the
		// external referrer kept from before arrives too, and both old stores are deleted.
		clearAppData();
		new LocalSharedPreferences(app, OLD).addSharedPreference("seam.user.id", "u1");
		new LocalSharedPreferences(app, OLD).addSharedPreference("n", 3);
		GsnData data = fresh();
		assertEquals("u1", data.getSEAMUserId());
		assertEquals(3, data.getSharedPreferenceAsInt("n", 0));
		assertEquals("w0", data.getReferrerWho());
		assertFalse(new LocalSharedPreferences(app, OLD).exist());
		assertFalse(new ExternalSharedPreferences(app, OLD).exist());

		// After this further wipe, no move is expected. The referrer moved earlier is still there,
		// but the user id newly put in the old store is not read.
		clearAppData();
		new LocalSharedPreferences(app, OLD).addSharedPreference("seam.user.id", "u2");
		data = fresh();
		assertEquals("w0", data.getReferrerWho());
		assertNull(data.getSEAMUserId());
	}
}
