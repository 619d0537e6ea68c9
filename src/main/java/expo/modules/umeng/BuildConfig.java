package expo.modules.umeng;

/**
 * The module's build settings, as its build would generate them for the example app. A blank
 * message secret or file provider authority falls back in getNativeStatus.
 */
public final class BuildConfig {
  public static final String UMENG_APP_KEY = "6a1f0c3e9b2d4c7e8f05a6b1";
  public static final String UMENG_CHANNEL = "example";
  public static final String UMENG_ANDROID_MESSAGE_SECRET = "";
  public static final String UMENG_ANDROID_FILE_PROVIDER_AUTHORITY = "";
  public static final String WECHAT_APP_ID = "wx5e0d2c9a7b4f1836";
  public static final String QQ_APP_ID = "1109482736";

  private BuildConfig() {}
}
