package uk.co.talletor.stokethesentinel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uk.co.talletor.stokethesentinel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 1435057200;
  public static final String VERSION_NAME = "1.0.4";
  public static final String DESCRIPTION = "1.0.4 (bf92df6)";
}
