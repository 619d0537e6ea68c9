package org.example.nativehost;

/** The example app's build settings, which native modules read by the app's package name. */
public final class BuildConfig {
  public static final boolean UMENG_ANDROID_PROGUARD = false;

  private BuildConfig() {}
}
