package ar.com.prirario.tv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ar.com.layer1.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "movil";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "0.23";
  public static final String APP = "movil";
  public static final String PORTAL = "https://portal.example";
  public static final boolean FIREBASE = true;
}
