/*
 * Stand-in for the Facebook SDK's LoginManager. No one can sign in here: a login with no current
 * token is cancelled. With one (set by a test) the user grants what is asked: the current token
 * becomes one with those permissions added. Answers come on the main looper.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
  private static final LoginManager instance = new LoginManager();

  private FacebookCallback<LoginResult> callback;
  private LoginBehavior behavior = LoginBehavior.NATIVE_WITH_FALLBACK;

  public static LoginManager getInstance() {
    return instance;
  }

  public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
    this.callback = callback;
  }

  public LoginManager setLoginBehavior(LoginBehavior behavior) {
    this.behavior = behavior;
    return this;
  }

  public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
    logIn(permissions);
  }

  public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
    logIn(permissions);
  }

  public void logOut() {
    AccessToken.setCurrentAccessToken(null);
  }

  private void logIn(Collection<String> permissions) {
    Set<String> asked = new HashSet<>(permissions);
    new Handler(Looper.getMainLooper()).post(() -> {
      AccessToken old = AccessToken.getCurrentAccessToken();
      if (old == null) {
        callback.onCancel();
        return;
      }
      Set<String> granted = new HashSet<>(asked);
      granted.removeAll(old.getPermissions());
      AccessToken token = old.withPermissions(asked);
      AccessToken.setCurrentAccessToken(token);
      callback.onSuccess(new LoginResult(token, granted, new HashSet<>()));
    });
  }
}
