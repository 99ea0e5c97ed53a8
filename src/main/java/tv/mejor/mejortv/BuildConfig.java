package tv.mejor.mejortv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "tv.limex.us.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "usa";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.0.8";
}
