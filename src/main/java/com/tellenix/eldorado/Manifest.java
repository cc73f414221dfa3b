package com.tellenix.eldorado;

/**
 * Permission names declared in the application manifest.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Must match the permission name declared in the application manifest.
     */
    public static final String C2D_MESSAGE = "com.zaltatia.blackdeckpokerdev.permission.C2D_MESSAGE";
  }
}
