package online.daldaza.nexo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "online.daldaza.nexo";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.2.8-beta";
  public static final int VERSION_CODE = Integer.parseInt("10");
}
