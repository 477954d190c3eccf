package com.lannelix.lannelix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lannelix.lannelix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lannelixConfig";
  public static final int VERSION_CODE = 444;
  public static final String VERSION_NAME = "7.0.144";
}
