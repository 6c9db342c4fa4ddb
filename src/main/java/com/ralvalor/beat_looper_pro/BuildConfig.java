package com.ralvalor.beat_looper_pro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralvalor.beat_looper_pro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 410011401;
  public static final String VERSION_NAME = "1.14.01";
}
