/*
 * Stand-in for the Facebook SDK's AccessToken: a signed-in user's token, its granted permissions
 * and the user it speaks for. None is current unless a test sets one; no network, no cache.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
  private static AccessToken current;

  private final String token;
  private final String applicationId;
  final String userId;
  final String firstName;
  private final Set<String> permissions;
  private final Date expires;

  public AccessToken(String token, String applicationId, String userId, String firstName,
      Collection<String> permissions, Date expires) {
    this.token = token;
    this.applicationId = applicationId;
    this.userId = userId;
    this.firstName = firstName;
    this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    this.expires = expires;
  }

  /** The same user and token with more permissions granted (what a stand-in login leaves). */
  public AccessToken withPermissions(Collection<String> more) {
    Set<String> all = new HashSet<>(permissions);
    all.addAll(more);
    return new AccessToken(token, applicationId, userId, firstName, all, expires);
  }

  public static AccessToken getCurrentAccessToken() {
    return current;
  }

  /** Makes the token current and tells every tracker when it differs from the previous one. */
  public static void setCurrentAccessToken(AccessToken token) {
    AccessToken old = current;
    current = token;
    if (old != token) {
      AccessTokenTracker.changed(old, token);
    }
  }

  public String getToken() {
    return token;
  }

  public Date getExpires() {
    return expires;
  }

  public Set<String> getPermissions() {
    return permissions;
  }

  public String getApplicationId() {
    return applicationId;
  }
}
