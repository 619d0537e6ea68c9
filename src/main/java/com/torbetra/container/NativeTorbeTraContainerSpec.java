/*
 * Abstract TurboModule base for controlling mini-app surfaces from JavaScript under the name NAME.
 * Every query and control method returns void and settles a Promise instead. The class can also
 * push development-update events back to JavaScript: a subclass implements the abstract methods
 * and may call emitOnDevelopmentUpdate to send those events.
 */
package com.torbetra.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Native module spec for mini-app surface control.
 */
public abstract class NativeTorbeTraContainerSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "TorbeTraContainer";

  public NativeTorbeTraContainerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void getSdkMetadata(@NonNull Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getActiveAppIds(@NonNull Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getSessions(@NonNull Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void requestNavigationBack(@NonNull String appId, @NonNull Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void close(@NonNull String appId, @NonNull Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void closeAll(@NonNull Promise promise);

  /**
   * Carries a call id and a success flag. result, code and message are all nullable, so any of
   * them may be omitted.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void completeHostMethod(@NonNull String appId, @NonNull String callId, boolean success, @Nullable String result, @Nullable String code, @Nullable String message, @NonNull Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void replaceDevelopmentSource(@NonNull String appId, @NonNull Promise promise);

  /**
   * Sends the map as an onDevelopmentUpdate event through the emitter callback inherited from the
   * base module. The method is final, so subclasses cannot change the event name.
   */
  protected final void emitOnDevelopmentUpdate(@NonNull ReadableMap event) {
    mEventEmitterCallback.invoke("onDevelopmentUpdate", event);
  }
}
