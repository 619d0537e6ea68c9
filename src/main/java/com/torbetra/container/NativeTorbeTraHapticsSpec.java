/*
 * Abstract TurboModule base registered under NAME with one method, impact. It takes a style string
 * and an app id and reports completion through the Promise. A subclass supplies the actual
 * feedback behaviour.
 */
package com.torbetra.container;

import androidx.annotation.NonNull;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeTorbeTraHapticsSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "TorbeTraHaptics";

  public NativeTorbeTraHapticsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void impact(@NonNull String style, @NonNull String appId, @NonNull Promise promise);
}
