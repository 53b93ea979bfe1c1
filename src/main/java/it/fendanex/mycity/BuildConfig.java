package it.fendanex.mycity;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.EGaspari.Mobile.Android.MyBesnate";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mybesnate";
  public static final int VERSION_CODE = 70006;
  public static final String VERSION_NAME = "7.0.0.06";
}
