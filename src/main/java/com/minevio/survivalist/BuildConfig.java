package com.minevio.survivalist;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.minevio.survivalist";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 633;

  public static final String VERSION_NAME = "0.0.633";
}
