package com.elravex.bet.appbetx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.elravex.appx";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "whitelabel";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.8";
  public static final String SITE = "";
}
