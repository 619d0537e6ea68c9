/*
 * Exposes MiniAppArtifactStore's artifact lifecycle to JS, and every method settles its promise
 * through the shared run helper. Most calls pass straight to the store. activate and rollback
 * first move to the UI thread. When the current runtime has pinned this app's artifact version and
 * the app is not active, they wait for resetRuntimeIfIdle before changing artifacts. Otherwise
 * they call the store at once.
 */
package com.torbetra.container

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule

/**
 * 小程序产物的配置、暂存、激活、回滚与状态查询 API。
 */
@ReactModule(name = MiniAppArtifactsModule.NAME)
class MiniAppArtifactsModule(private val context: ReactApplicationContext) :
    NativeTorbeTraArtifactsSpec(context) {
    companion object {
        const val NAME = "TorbeTraArtifacts"
    }

    override fun getName(): String = NAME

    @ReactMethod
    override fun configure(configurationJson: String, bundledArtifactsJson: String, promise: Promise) {
        // configure returns nothing, so the block yields null and the promise resolves with null.
        run(promise) {
            MiniAppArtifactStore.configure(context, configurationJson, bundledArtifactsJson)
            null
        }
    }

    @ReactMethod
    override fun shouldStage(
        appId: String,
        artifactId: String?,
        sdkLine: String,
        miniAppRevision: Double,
        promise: Promise,
    ) {
        run(promise) {
            MiniAppArtifactStore.shouldStage(
                context = context,
                appId = appId,
                artifactId = artifactId.orEmpty(),
                sdkLine = sdkLine,
                miniAppRevision = miniAppRevision,
            )
        }
    }

    @ReactMethod
    override fun prepareStaging(manifestJson: String, promise: Promise) {
        run(promise) {
            // The store's strings are copied in order into a bridge array, which a promise can
            // carry to JS.
            Arguments.createArray().apply {
                MiniAppArtifactStore.prepare(context, manifestJson).forEach(::pushString)
            }
        }
    }

    @ReactMethod
    override fun verifyAndStage(manifestJson: String, promise: Promise) {
        run(promise) { MiniAppArtifactStore.verifyAndStage(context, manifestJson) }
    }

    @ReactMethod
    override fun abortStaging(appId: String, artifactId: String, promise: Promise) {
        run(promise) {
            MiniAppArtifactStore.abortStaging(context, appId, artifactId)
            null
        }
    }

    @ReactMethod
    override fun activate(appId: String, promise: Promise) {
        // The runtime checks, the optional reset and the activation itself all run on the UI
        // thread. The promise settles later from there, not within this bridge call.
        UiThreadUtil.runOnUiThread {
            // A reset is tried only when both hold: the version is pinned and the app is not
            // active. An active app skips the reset and activates directly.
            if (MiniAppRuntimeManager.isArtifactVersionPinnedInCurrentRuntime(appId) &&
                appId !in MiniAppRuntimeManager.activeAppIds()
            ) {
                // The promise settles only when resetRuntimeIfIdle invokes this callback. Its
                // argument is ignored, so activation then proceeds whatever the reset reported.
                MiniAppRuntimeManager.resetRuntimeIfIdle { _ ->
                    run(promise) { MiniAppArtifactStore.activate(context, appId) }
                }
            } else {
                run(promise) { MiniAppArtifactStore.activate(context, appId) }
            }
        }
    }

    @ReactMethod
    override fun rollback(appId: String, targetArtifactId: String, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            // Same pinned-and-inactive check as activate, so in that case rollback also waits for
            // the reset callback before calling the store.
            if (MiniAppRuntimeManager.isArtifactVersionPinnedInCurrentRuntime(appId) &&
                appId !in MiniAppRuntimeManager.activeAppIds()
            ) {
                MiniAppRuntimeManager.resetRuntimeIfIdle { _ ->
                    run(promise) {
                        MiniAppArtifactStore.rollback(context, appId, targetArtifactId)
                    }
                }
            } else {
                run(promise) { MiniAppArtifactStore.rollback(context, appId, targetArtifactId) }
            }
        }
    }

    @ReactMethod
    override fun discardStaged(appId: String, expectedArtifactId: String, promise: Promise) {
        run(promise) { MiniAppArtifactStore.discardStaged(context, appId, expectedArtifactId) }
    }

    @ReactMethod
    override fun getState(appId: String, promise: Promise) {
        run(promise) { MiniAppArtifactStore.state(context, appId) }
    }

    /**
     * The action's return value resolves the promise. Any Exception rejects it with one code
     * shared by every method here, with the exception as cause.
     */
    private fun run(promise: Promise, action: () -> Any?) {
        try {
            promise.resolve(action())
        } catch (error: Exception) {
            promise.reject("MINIAPP_ARTIFACT_ERROR", error)
        }
    }
}
