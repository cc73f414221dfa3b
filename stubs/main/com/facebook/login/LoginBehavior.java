/* Stand-in for the Facebook SDK's LoginBehavior: how the login is shown (no effect here). */
package com.facebook.login;

public enum LoginBehavior {
  NATIVE_WITH_FALLBACK
}
