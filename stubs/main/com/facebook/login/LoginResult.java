/* Stand-in for the Facebook SDK's LoginResult: what a login granted. */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult {
  private final Set<String> granted;

  public LoginResult(AccessToken accessToken, Set<String> recentlyGranted, Set<String> recentlyDenied) {
    this.granted = recentlyGranted;
  }

  public Set<String> getRecentlyGrantedPermissions() {
    return granted;
  }
}
