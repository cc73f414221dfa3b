/*
 * Checks DefaultsManager's app-level values and its string-set lists, each test starting from an
 * empty store.
 */
package com.tellenix.eldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultsManagerTest {
  @Test
  public void appValuesPersistAndClear() {
    assertEquals("none", DefaultsManager.getAppString("pref.player_id", "none"));
    DefaultsManager.setAppString("pref.player_id", "42");
    DefaultsManager.setAppLong("access_expires", 7L);
    assertEquals("42", DefaultsManager.getAppString("pref.player_id", "none"));
    assertEquals(7L, DefaultsManager.getAppLong("access_expires", 0L));
    // A key holding a string, read as a long, gives the default, -1 here.
    assertEquals(-1L, DefaultsManager.getAppLong("pref.player_id", -1L));

    // remove and clear both report success; after clear, the earlier long reads as its default
    // again.
    assertTrue(DefaultsManager.remove("pref.player_id"));
    assertEquals("none", DefaultsManager.getAppString("pref.player_id", "none"));
    assertTrue(DefaultsManager.clear());
    assertEquals(0L, DefaultsManager.getAppLong("access_expires", 0L));
  }

  @Test
  public void stringSetListsAddRemoveAndRefuseDuplicates() {
    String key = DefaultsManager.KEY_OUTSTANDING_AMAZON_IAP;
    assertTrue(DefaultsManager.getStringSetKindle(key).isEmpty());
    // Removing from a list that was never stored is expected to report true.
    assertTrue(DefaultsManager.removeFromStringSetKindle(key, "a"));

    assertTrue(DefaultsManager.addToStringSetKindle(key, "a"));
    // Adding a value already present reports false and leaves a single copy.
    assertFalse(DefaultsManager.addToStringSetKindle(key, "a"));
    assertTrue(DefaultsManager.addToStringSetKindle(key, "b"));
    assertFalse(DefaultsManager.addToStringSetKindle(key, "b"));
    assertEquals(new HashSet<String>(Arrays.asList("a", "b")), DefaultsManager.getStringSetKindle(key));

    // c was never added, so removal reports false and changes nothing.
    assertFalse(DefaultsManager.removeFromStringSetKindle(key, "c"));
    assertTrue(DefaultsManager.removeFromStringSetKindle(key, "a"));
    assertTrue(DefaultsManager.removeFromStringSetKindle(key, "b"));
    assertTrue(DefaultsManager.getStringSetKindle(key).isEmpty());
  }
}
