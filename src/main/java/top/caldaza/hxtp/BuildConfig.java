package top.caldaza.hxtp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "top.caldaza.hxtp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cajx";
  public static final int VERSION_CODE = 20221206;
  public static final String VERSION_NAME = "1.0.9";
  // Field from product flavor: cajx
  public static final String app = "cajx";
}
