package com.valrobex.welfare_cat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valrobex.wangzhelibao";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "_huawei";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "3.1";
}
