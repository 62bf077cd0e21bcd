package com.mirivo.deliveryproviderapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mirivo.deliveryproviderapp";
  public static final String BUILD_TYPE = "liveproduction";
  public static final String FLAVOR = "googleplay";
  public static final int VERSION_CODE = 3043436;
  public static final String VERSION_NAME = "3.3.0";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  public static final boolean IS_HUAWEI_DISTRIBUTION = false;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final String REACT_NATIVE_RELEASE_LEVEL = "stable";
}
