package com.misavik.vmatch_player.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.misavik.vmatch_player.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 30004;
  public static final String VERSION_NAME = "3.0.4";
  public static final String UPDATE_SERVER_URLS = "[\"http://upgrade.sdkhost.example\"]";
  public static final int VMatchHostBuildVersionCode = 30004;
}
