/*
 * Declares the app's MIPUSH_RECEIVE permission name as a string constant.
 */
package com.drasanex.blue;

public final class Manifest {
  public static final class permission {
    public static final String MIPUSH_RECEIVE="com.drasanex.blue.permission.MIPUSH_RECEIVE";
  }
}
