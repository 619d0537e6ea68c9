/*
 * Abstract TurboModule base through which mini-app JavaScript reports to the native host under the
 * name NAME. Every method except invokeHostMethod takes no Promise, so JavaScript gets no reply
 * from them. invokeHostMethod answers through its Promise. The module also sends
 * onNavigationBackRequested events back to JavaScript through emitOnNavigationBackRequested.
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
 * Native module spec for runtime signals sent from the mini-app to the host.
 */
public abstract class NativeTorbeTraRuntimeSignalsSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "TorbeTraRuntimeSignals";

  public NativeTorbeTraRuntimeSignalsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  /**
   * The business calls take both an app id and a session id. businessFailed also carries a code
   * and a message.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void businessChunkLoaded(@NonNull String appId, @NonNull String sessionId);

  @ReactMethod
  @DoNotStrip
  public abstract void businessFirstFrame(@NonNull String appId, @NonNull String sessionId);

  @ReactMethod
  @DoNotStrip
  public abstract void businessFailed(@NonNull String appId, @NonNull String sessionId, @NonNull String code, @NonNull String message);

  @ReactMethod
  @DoNotStrip
  public abstract void navigationStateChanged(@NonNull String appId, @NonNull String sessionId, @Nullable String routeName, boolean canGoBack);

  @ReactMethod
  @DoNotStrip
  public abstract void invokeHostMethod(@NonNull String appId, @NonNull String sessionId, @NonNull String methodName, @Nullable String argsJson, @NonNull Promise promise);

  /**
   * hostExitRequested and hostCloseRequested carry only an app id and a source string, with no
   * session id.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void hostExitRequested(@NonNull String appId, @NonNull String source);

  @ReactMethod
  @DoNotStrip
  public abstract void hostCloseRequested(@NonNull String appId, @NonNull String source);

  @ReactMethod
  @DoNotStrip
  public abstract void developmentUpdate(@NonNull String appId, @NonNull String type, @NonNull String buildId);

  /**
   * Emits the map as an onNavigationBackRequested event through the inherited emitter callback.
   */
  protected final void emitOnNavigationBackRequested(@NonNull ReadableMap event) {
    mEventEmitterCallback.invoke("onNavigationBackRequested", event);
  }
}
