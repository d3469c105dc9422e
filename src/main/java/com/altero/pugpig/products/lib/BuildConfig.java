package com.altero.pugpig.products.lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.altero.pugpig.products.lib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1434982103;
  public static final String VERSION_NAME = "1.4.0 (a3521dd)";
  public static final String PPFM_MAJOR_VERSION = "1.4.0";
  public static final String PPFM_GIT_HASH = "a3521dd";
}
