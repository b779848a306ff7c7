package com.EvveDex.ZombKiller;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.EvveDex.ZombKiller";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2020082860;
  public static final String VERSION_NAME = "0.396 alpha";
}
