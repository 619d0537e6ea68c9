/*
 * Abstract TurboModule base registered under NAME whose single method, getInfo, looks up a value
 * by key and returns it through the Promise. A subclass supplies the lookup, and @DoNotStrip keeps
 * the method visible to React Native after shrinking.
 */
package com.torbetra.container;

import androidx.annotation.NonNull;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeTorbeTraDeviceSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "TorbeTraDevice";

  public NativeTorbeTraDeviceSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void getInfo(@NonNull String key, @NonNull Promise promise);
}
