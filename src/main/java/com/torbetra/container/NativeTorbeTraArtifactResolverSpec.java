/*
 * Abstract TurboModule base for resolving a mini-app's script. getName reports NAME as the
 * module's registered name, and a subclass supplies resolveMiniAppScript, which answers through
 * the Promise rather than a return value. @DoNotStrip keeps the method from being removed by
 * shrinking, so React Native can still find it.
 */
package com.torbetra.container;

import androidx.annotation.NonNull;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Native module spec for resolving a mini-app's script.
 */
public abstract class NativeTorbeTraArtifactResolverSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "TorbeTraArtifactResolver";

  public NativeTorbeTraArtifactResolverSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void resolveMiniAppScript(@NonNull String miniAppId, @NonNull Promise promise);
}
