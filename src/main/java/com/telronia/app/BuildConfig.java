package com.telronia.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.telronia.app";
  public static final String BUILD_TYPE = "release";
  public static final String BUNDLE_TEST_KEY = null;
  public static final boolean DEBUG = false;
  public static final String SERVER = "https://app.vendor.example";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "0.3.9";
}
