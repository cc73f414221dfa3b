/*
 * Stand-in for Amazon In-App Purchasing's PurchaseResponse: the answer to one purchase; user data
 * and receipt are set only when the status is SUCCESSFUL.
 */
package com.amazon.device.iap.model;

public final class PurchaseResponse {
  public enum RequestStatus {
    SUCCESSFUL,
    FAILED
  }

  private final RequestStatus requestStatus;
  private final UserData userData;
  private final Receipt receipt;

  public PurchaseResponse(RequestStatus requestStatus, UserData userData, Receipt receipt) {
    this.requestStatus = requestStatus;
    this.userData = userData;
    this.receipt = receipt;
  }

  public RequestStatus getRequestStatus() {
    return requestStatus;
  }

  public UserData getUserData() {
    return userData;
  }

  public Receipt getReceipt() {
    return receipt;
  }
}
