package com.drasanex.blue;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
