package br.com.selteno.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sideload";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "2.8";
  public static final String APP_QUERY = "";
  public static final String APPLICATION_ID = "br.com.selteno.tv";
  public static final boolean AUTO_UPDATE_APK = true;
}
