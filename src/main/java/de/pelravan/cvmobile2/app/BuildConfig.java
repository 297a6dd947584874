package de.pelravan.cvmobile2.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.pelravan.cvmobile2.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.3.3";
  public static final int VERSION_CODE = 2030069;
}
