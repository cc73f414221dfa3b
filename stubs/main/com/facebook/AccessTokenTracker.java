/*
 * Stand-in for the Facebook SDK's AccessTokenTracker: tracks from construction until
 * stopTracking, hearing every change of the current access token.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
  private static final List<AccessTokenTracker> tracking = new ArrayList<>();

  public AccessTokenTracker() {
    synchronized (tracking) {
      tracking.add(this);
    }
  }

  protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

  public void stopTracking() {
    synchronized (tracking) {
      tracking.remove(this);
    }
  }

  static void changed(AccessToken old, AccessToken current) {
    List<AccessTokenTracker> all;
    synchronized (tracking) {
      all = new ArrayList<>(tracking);
    }
    for (AccessTokenTracker t : all) {
      t.onCurrentAccessTokenChanged(old, current);
    }
  }
}
