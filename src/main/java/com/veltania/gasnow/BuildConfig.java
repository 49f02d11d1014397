package com.veltania.gasnow;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.veltania.gasnow";
  public static final int VERSION_CODE = 1900;
  public static final String VERSION_NAME = "4.4.36";
}
