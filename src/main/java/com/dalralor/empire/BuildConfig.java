package com.dalralor.empire;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.dalralor.empire";

  public static final String BUILD_TYPE = "release";

  public static final String TAPTAP_CLIENT_ID = "YOUR_TAPTAP_CLIENT_ID";

  public static final String TAPTAP_CLIENT_TOKEN = "YOUR_TAPTAP_CLIENT_TOKEN";

  public static final int VERSION_CODE = 19;

  public static final String VERSION_NAME = "0.4.13";
}
