package word.connect.free;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "word.connect.free";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10001241;
  public static final String VERSION_NAME = "4.3.0";
}
