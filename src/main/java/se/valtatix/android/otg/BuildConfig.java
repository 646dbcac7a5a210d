package se.valtatix.android.otg;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "se.phonera.androidmobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "phonera";
  public static final int VERSION_CODE = 224;
  public static final String VERSION_NAME = "";
}
