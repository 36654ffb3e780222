package com.prireria;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.prireria";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "muaSprint";
  public static final int VERSION_CODE = 22301;
  public static final String VERSION_NAME = "2.23.01";
  // Field from product flavor: mua
  public static final String FLAVOR_product = "mua";
  // Field from product flavor: sprint
  public static final String FLAVOR_company = "sprint";
}
