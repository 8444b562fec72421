package com.galdalia.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galdalia.app.santrol.cloud";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "santrol";
  public static final int VERSION_CODE = 410;
  public static final String VERSION_NAME = "4.1.0";
}
