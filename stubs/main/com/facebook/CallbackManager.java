/*
 * Stand-in for the Facebook SDK's CallbackManager. The stand-in login and dialogs answer on the
 * main looper without starting an activity, so no activity result belongs to it.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
  boolean onActivityResult(int requestCode, int resultCode, Intent data);

  class Factory {
    public static CallbackManager create() {
      return (requestCode, resultCode, data) -> false;
    }
  }
}
