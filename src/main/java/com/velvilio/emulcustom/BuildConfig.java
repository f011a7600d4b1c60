package com.velvilio.emulcustom;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velvilio.emulcustom";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.138";
  public static final int VERSION_CODE = 138;
}
