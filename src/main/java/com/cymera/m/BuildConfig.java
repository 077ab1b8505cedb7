package com.cymera.m;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cymera.m";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 305;
  public static final String VERSION_NAME = "3.0.3";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "35313645303331";
}
