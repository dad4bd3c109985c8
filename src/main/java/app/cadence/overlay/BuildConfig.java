package app.cadence.overlay;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.cadence.overlay";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.5.0";
  public static final String XAI_API_KEY = "YOUR_XAI_API_KEY";
}
