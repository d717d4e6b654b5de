package com.pridelia.woblet;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.pridelia.woblet";
  public static final String BUILD_TYPE = "signed";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "10.20.0";
}
