/*
 * Stand-in for Amazon In-App Purchasing's UserData: the Amazon user who made a purchase.
 */
package com.amazon.device.iap.model;

public final class UserData {
  private final String userId;

  public UserData(String userId) {
    this.userId = userId;
  }

  public String getUserId() {
    return userId;
  }
}
