package com.telronia.app;

/** The debug build's BuildConfig: the release fields, with the public half of the test bundle key. */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.telronia.app";
  public static final String BUILD_TYPE = "debug";
  // The private half is test data: src/test/resources/bundle-test-key.pk8.b64.
  public static final String BUNDLE_TEST_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEuvkOGAmypARzDfRRP9md0TaymuJCOiO2N+799ngBDgYvqkO1VgSRtPwvoN53ENwDnhr8Pxxy3b81Ug5r0pSqhw==";
  public static final boolean DEBUG = true;
  public static final String SERVER = "https://app.vendor.example";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "0.3.9";
}
