/*
 * Abstract TurboModule base for per-app artifact handling, exposed under NAME. A subclass
 * implements every abstract method and settles its Promise, since each one returns void to
 * JavaScript. Each method takes the app id first. The methods cover reading state, applying a JSON
 * config, deciding on staging, preparing, verifying and activating a staged artifact, rolling back
 * to a version, and abandoning staging with a reason.
 */
package com.torbetra.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Native module spec for artifact lifecycle and configuration.
 */
public abstract class NativeTorbeTraArtifactsSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "TorbeTraArtifacts";

  public NativeTorbeTraArtifactsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void getState(@NonNull String appId, @NonNull Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void configure(@NonNull String appId, @NonNull String configJson, @NonNull Promise promise);

  /**
   * bundledVersion may be null. rolloutPercentage arrives as a double because JavaScript numbers
   * map to double across the bridge.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void shouldStage(@NonNull String appId, @Nullable String bundledVersion, @NonNull String deviceId, double rolloutPercentage, @NonNull Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void prepareStaging(@NonNull String appId, @NonNull Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void verifyAndStage(@NonNull String appId, @NonNull Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void activate(@NonNull String appId, @NonNull Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void rollback(@NonNull String appId, @NonNull String version, @NonNull Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void abortStaging(@NonNull String appId, @NonNull String reason, @NonNull Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void discardStaged(@NonNull String appId, @NonNull String reason, @NonNull Promise promise);
}
