package com.tellenix.eldorado.login;

import android.app.Activity;

/**
 * Runs on the UI thread when the engine reports a user login. Returning false drops the listener.
 */
public interface UserLoginListener {
  boolean onUserLogin(Activity activity);
}
