/*
 * Exercises FBAgent's login, permission, game-request and logout flows against the test host.
 * Signing in is done by setting the current Facebook AccessToken directly; settle then lets posted
 * work finish, so each test reads what reached Lua, the notifications and the director from the
 * calls Engine records.
 */
package com.tellenix.eldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.AccessToken;

import host.Engine;
import host.Game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FBAgentTest {
  private static final String NEEDS_LOGIN = "notification.navigatescene.landing.needsLogin";
  private final FBAgent fb = FBAgent.sharedManager();

  @Before
  public void launch() {
    // Cleared before launch so no token from an earlier test is seen.
    AccessToken.setCurrentAccessToken(null);
    Game.launch();
  }

  private static void signIn(String... permissions) {
    // Expiry Date(5000) is 5000 ms after the epoch, which the login test reads back as
    // access_expires.
    AccessToken.setCurrentAccessToken(new AccessToken("tok", "app", "42", "Ann", Arrays.asList(permissions), new Date(5000)));
  }

  private static Set<String> set(String... values) {
    return new HashSet<>(Arrays.asList(values));
  }

  /** Runs the UI thread dry, then waits until the GL thread has delivered all it was given. */
  private static void settle() {
    shadowOf(Looper.getMainLooper()).idle();
    JNIUtils.postNotification("settled", "");
    // n is how many onPostNotification calls to wait for; each pass waits for one more until the
    // marker is among them.
    for (int n = 1; !calls("onPostNotification").contains("settled"); n++) {
      Engine.await("onPostNotification", n, 10000);
    }
    // The marker is dropped so it never shows up in a test's assertions.
    Engine.calls.removeIf(c -> c.args.length > 0 && "settled".equals(c.args[0]));
  }

  private static List<String> calls(String name) {
    List<String> found = new ArrayList<>();
    for (Engine.Call c : Engine.calls(name)) {
      // Joins the first two arguments with a space, as in "3 {...}", or gives the only argument,
      // or an empty string.
      found.add((c.args.length > 1 ? c.arg(0) + " " + c.arg(1) : c.args.length > 0 ? c.arg(0) : "").trim());
    }
    return found;
  }

  @Test
  public void startLoginAsksForLoginUnlessOnlyPersistedToken() {
    // A persisted auth token alone keeps startLogin from posting the needs-login notice.
    Engine.defaults.put("pref.persist_auth_token", "old");
    fb.startLogin();
    settle();
    assertEquals(0, calls("onPostNotification").size());
    Engine.defaults.remove("pref.persist_auth_token");
    fb.startLogin();
    settle();
    assertEquals(Arrays.asList(NEEDS_LOGIN), calls("onPostNotification"));
  }

  @Test
  public void authorizeWithNobodySignedInIsCancelled() {
    // No one is signed in, so handler 3 is answered no_facebook_session.
    fb.requestPermissions("email", 3);
    fb.authorizeWithFacebook();
    settle();
    assertEquals(Arrays.asList("3 {\"result\":\"no_facebook_session\"}"), calls("sendCallLuaHandlerWithString"));
    // Between them the calls post a cancel and then the needs-login notice, and pause and resume
    // the director once each.
    assertEquals(Arrays.asList("notification.facebook.didnotlogin cancel", NEEDS_LOGIN), calls("onPostNotification"));
    assertEquals(Arrays.asList(1, 1), Arrays.asList(calls("pauseDirector").size(), calls("resumeDirector").size()));
  }

  @Test
  public void loginWithTokenStoresUserAndTokenAndAsksWriteOnlyIfConfigured() {
    signIn("email", "public_profile", "user_friends");
    // Both stores are emptied first, so the values checked below come only from this authorize.
    Engine.defaults.remove("pref.fb_auth_token");
    DefaultsManager.clear();
    fb.requestPermissions("email", 0);
    fb.authorizeWithFacebook();
    settle();
    // No publish permission is configured yet, so the granted set is unchanged.
    assertEquals(set("email", "public_profile", "user_friends"), AccessToken.getCurrentAccessToken().getPermissions());
    assertEquals("42", Engine.defaults.get("pref.fb_userid"));
    assertEquals("Ann", Engine.defaults.get("pref.fb_firstname"));
    assertEquals("tok", Engine.defaults.get("pref.fb_auth_token"));
    assertEquals("tok", DefaultsManager.getAppString("access_token", ""));
    assertEquals(5000, DefaultsManager.getAppLong("access_expires", 0));
    assertEquals(Arrays.asList("notification.facebook.didlogin"), calls("onPostNotification"));
    assertEquals(1, calls("resumeDirector").size());

    // With publish_actions configured, a second authorize also asks for it, adding a second resume
    // and a second notification.
    Engine.defaults.put("pref.fb_permissions", "email,publish_actions");
    fb.authorizeWithFacebook();
    settle();
    assertEquals(set("email", "public_profile", "user_friends", "publish_actions"), AccessToken.getCurrentAccessToken().getPermissions());
    assertEquals(2, calls("resumeDirector").size());
    assertEquals(2, calls("onPostNotification").size());
  }

  @Test
  public void requestPermissionsAsksOnlyTheFirstMissingKind() {
    signIn("email");
    fb.requestPermissions("email", 0);
    // Handler 0 gets no answer at all, while handler 4 is told the permission is already granted.
    fb.requestPermissions("email", 4);
    // publish_actions is the first missing permission and sets the kind asked for: manage_pages is
    // granted with it, user_friends is not.
    fb.requestPermissions("publish_actions,user_friends,manage_pages,email", 5);
    settle();
    assertEquals(set("email", "publish_actions", "manage_pages"), AccessToken.getCurrentAccessToken().getPermissions());
    // Now user_friends comes first, so only it is granted and ads_management and create_event stay
    // out.
    fb.requestPermissions("user_friends,ads_management,create_event", 6);
    settle();
    assertEquals(set("email", "publish_actions", "manage_pages", "user_friends"), AccessToken.getCurrentAccessToken().getPermissions());
    assertEquals(Arrays.asList("4 {\"result\":\"success\", \"log\":\"permission already granted\"}",
        "5 {\"result\":\"success\", \"fb_auth_token\":\"tok\"}", "6 {\"result\":\"success\", \"fb_auth_token\":\"tok\"}"),
        calls("sendCallLuaHandlerWithString"));
  }

  @Test
  public void sendGameRequestAnswersLuaUnlessIdIsMinusOne() {
    // Not signed in: id -1 gets no answer and 8 gets the no-connection error.
    fb.sendGameRequest("-1");
    fb.sendGameRequest("8");
    signIn();
    // Fields are &-separated; the second comes back as B0, and empty third and fourth fields still
    // succeed.
    fb.sendGameRequest("-1&5&T&M");
    fb.sendGameRequest("9&123&Gift&Hello");
    fb.sendGameRequest("10&124&&");
    settle();
    List<String> lua = calls("sendCallLuaHandlerWithString");
    assertEquals(3, lua.size());
    assertEquals("8 {\"result\":\"error:no Facebook connection\"}", lua.get(0));
    assertTrue(lua.get(1), lua.get(1).matches("9 fbconnect://success\\?request=\\w+&B0=123"));
    assertTrue(lua.get(2), lua.get(2).matches("10 fbconnect://success\\?request=\\w+&B0=124"));
    // The director is resumed once per request, five in all, whether answered or not.
    assertEquals(5, calls("resumeDirector").size());
  }

  @Test
  public void logoutClearsStoredToken() {
    signIn("email");
    // Setting the token alone fills both stored copies, before any FBAgent call.
    assertEquals("tok", Engine.defaults.get("pref.fb_auth_token"));
    assertEquals("tok", DefaultsManager.getAppString("access_token", ""));
    fb.logout();
    settle();
    assertNull(AccessToken.getCurrentAccessToken());
    // Logout leaves the token stored as empty strings and the expiry as 0, so the defaults passed
    // in are not returned.
    assertEquals("", Engine.defaults.get("pref.fb_auth_token"));
    assertEquals("", DefaultsManager.getAppString("access_token", "x"));
    assertEquals(0, DefaultsManager.getAppLong("access_expires", 1));
    assertEquals(Arrays.asList("notification.facebook.didlogout"), calls("onPostNotification"));
    assertEquals(1, calls("resumeDirector").size());
  }
}
