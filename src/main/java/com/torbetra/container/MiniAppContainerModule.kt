/*
 * Exposes the mini-app runtime to JavaScript as the TorbeTraContainer native module, handing each
 * call to MiniAppRuntimeManager and settling the caller's promise. Calls that close sessions, go
 * back in navigation or replace the development source are posted to the UI thread before reaching
 * the manager. The module also forwards host activity lifecycle events and memory-pressure
 * callbacks to the manager, and keeps the most recently built instance in a companion field.
 * Construction registers those listeners, and invalidate must undo that registration.
 */
package com.torbetra.container

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule
import org.json.JSONObject

@ReactModule(name = MiniAppContainerModule.NAME)
class MiniAppContainerModule(private val context: ReactApplicationContext) : NativeTorbeTraContainerSpec(context), LifecycleEventListener, ComponentCallbacks2 {
  /**
   * The lifecycle is synced at once so the manager knows the current host state and activity even
   * if the module is built after the host has already resumed.
   */
  init {
    instance = this
    context.addLifecycleEventListener(this)
    context.registerComponentCallbacks(this)
    MiniAppRuntimeManager.synchronizeHostLifecycle(context.lifecycleState, context.currentActivity)
  }

  override fun getName(): String = NAME

  @ReactMethod
  override fun close(appId: String, promise: Promise) {
    runCloseOperation(promise) { completion ->
      MiniAppRuntimeManager.close(appId, completion)
    }
  }

  @ReactMethod
  override fun closeAll(promise: Promise) {
    runCloseOperation(promise) { completion ->
      MiniAppRuntimeManager.closeAll(completion)
    }
  }

  @ReactMethod
  override fun getSessions(promise: Promise) {
    // Each session snapshot becomes its own native map in the array, so JavaScript receives one
    // plain object per session, in the order the manager returns them.
    val values = Arguments.createArray()
    MiniAppRuntimeManager.sessionSnapshots()
      .forEach { values.pushMap(Arguments.makeNativeMap(it)) }
    promise.resolve(values)
  }

  @ReactMethod
  override fun getActiveAppIds(promise: Promise) {
    val values = Arguments.createArray()
    MiniAppRuntimeManager.activeAppIds().forEach { values.pushString(it) }
    promise.resolve(values)
  }

  @ReactMethod
  override fun getSdkMetadata(promise: Promise) {
    try {
      // A missing asset, unreadable JSON or any missing key throws and is caught below, so the
      // promise is rejected and no partial result is returned.
      context.assets.open("rn-miniapp-runtime-profile.json").bufferedReader().use { reader ->
        val metadata = JSONObject(reader.readText())
        // Resolves with a JSON string, not a map, and renames sdkPackageVersion to packageVersion
        // for the caller.
        promise.resolve(
          JSONObject()
            .put("packageVersion", metadata.getString("sdkPackageVersion"))
            .put("sdkLine", metadata.getString("sdkLine"))
            .put("runtimeContractHash", metadata.getString("runtimeContractHash"))
            .toString()
        )
      }
    } catch (error: Exception) {
      promise.reject("MINIAPP_SDK_METADATA_ERROR", error)
    }
  }

  @ReactMethod
  override fun requestNavigationBack(appId: String, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      promise.resolve(MiniAppRuntimeManager.requestNavigationBack(appId))
    }
  }

  @ReactMethod
  override fun completeHostMethod(
    appId: String,
    requestId: String,
    succeeded: Boolean,
    payloadJson: String?,
    errorCode: String?,
    errorMessage: String?,
    promise: Promise
  ) {
    // Runs on the calling thread; null optional fields become empty strings, and the promise
    // resolves with the manager's accepted flag.
    MiniAppRuntimeManager.completeHostMethod(
      appId,
      requestId,
      succeeded,
      payloadJson.orEmpty(),
      errorCode.orEmpty(),
      errorMessage.orEmpty()
    ) { accepted -> promise.resolve(accepted) }
  }

  @ReactMethod
  override fun replaceDevelopmentSource(sourceJson: String, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        // Parsing happens before any runtime reset, so bad input is rejected while sessions stay
        // untouched; in this build prepare always throws, so this method always rejects with
        // MINIAPP_DEVELOPMENT_ERROR.
        val source = MiniAppDevelopmentSource.prepare(sourceJson)
        // The new source is committed only after the manager confirms no session is open.
        MiniAppRuntimeManager.resetRuntimeIfIdle { ready ->
          if (!ready) {
            promise.reject(
              "MINIAPP_DEVELOPMENT_RUNTIME_BUSY",
              "Close every mini-app Session before replacing the development source"
            )
            return@resetRuntimeIfIdle
          }
          try {
            MiniAppDevelopmentSource.commit(source)
            promise.resolve(null)
          } catch (commitError: Exception) {
            promise.reject("MINIAPP_DEVELOPMENT_ERROR", commitError)
          }
        }
      } catch (error: Exception) {
        promise.reject("MINIAPP_DEVELOPMENT_ERROR", error)
      }
    }
  }

  /**
   * Wraps a close request so both outcomes reach the same promise: a null error passed to the
   * completion callback resolves it, a non-null error rejects it, and an exception thrown
   * synchronously by the operation is rejected with the same code.
   */
  private fun runCloseOperation(
    promise: Promise,
    operation: ((Throwable?) -> Unit) -> Unit
  ) {
    UiThreadUtil.runOnUiThread {
      try {
        operation { error ->
          if (error == null) {
            promise.resolve(null)
          } else {
            promise.reject("MINIAPP_CLOSE_FAILED", error)
          }
        }
      } catch (error: Exception) {
        promise.reject("MINIAPP_CLOSE_FAILED", error)
      }
    }
  }

  override fun onHostResume() {
    MiniAppRuntimeManager.onHostResume(context.currentActivity)
  }

  override fun onHostPause() {
    MiniAppRuntimeManager.onHostPause(context.currentActivity)
  }

  override fun onHostDestroy() {
    MiniAppRuntimeManager.onHostDestroy(context.currentActivity)
  }

  override fun invalidate() {
    // The companion field is cleared only if it still points at this instance, so a newer module
    // built meanwhile keeps its registration.
    if (instance === this) {
      instance = null
    }
    context.removeLifecycleEventListener(this)
    context.unregisterComponentCallbacks(this)
    // The manager is told the host is gone before the base class tears the module down.
    MiniAppRuntimeManager.onHostDestroy(context.currentActivity)
    super.invalidate()
  }

  override fun onTrimMemory(level: Int) {
    // Number of background mini apps to evict for the given trim level
    val maxLevels = when {
      level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> Int.MAX_VALUE
      level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> 1
      level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> Int.MAX_VALUE
      level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> 1
      else -> 0
    }
    if (maxLevels == 0) return
    val evicted = MiniAppRuntimeManager.evictBackground(maxLevels)
    if (evicted.isNotEmpty()) {
      Log.w("TorbeTraRuntime", "Evicted background mini apps: ${evicted.joinToString()}")
    }
  }

  override fun onLowMemory() {
    // Low memory always evicts every background app, with no log line.
    MiniAppRuntimeManager.evictBackground(Int.MAX_VALUE)
  }

  /**
   * Required by ComponentCallbacks2; configuration changes need no handling here.
   */
  override fun onConfigurationChanged(newConfig: Configuration) = Unit

  companion object {
    const val NAME = "TorbeTraContainer"
    private var instance: MiniAppContainerModule? = null

    fun emitDevelopmentUpdate(generation: String, outcome: String, reason: String) {
      MiniAppDevelopmentSource.current()
    }

  }
}
