package sa.zalmetra.pos;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "sa.zalmetra.pos";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 88;
  public static final String VERSION_NAME = "1.2.62";
  public static final boolean GOOGLE_DRIVE_CONFIGURED = false;
}
