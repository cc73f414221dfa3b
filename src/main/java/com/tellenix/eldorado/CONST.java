package com.tellenix.eldorado;

/**
 * Command names that Lua handles, passed to JNIUtils.callLuaHandleCommand.
 */
public final class CONST {
  public static final String kLBMessage_IAP_complete = "IAP_complete";
  public static final String kLBMessage_pnReceived = "pnReceived";
  public static final String kLBMessage_pnDeviceIdReady = "pnDeviceIdReady";
}
