/*
 * Serves one promise-based JS call by passing the logical id to MiniAppArtifactStore.resolve and
 * converting the result into a two-key bridge map. A thrown exception becomes a promise rejection,
 * so the failure is reported to JS instead of escaping the bridge call.
 */
package com.torbetra.container

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule

/**
 * JS 通过该 TurboModule 解析小程序脚本，返回脚本的 url 与 absolute 标志；无结果时返回 null。
 */
@ReactModule(name = MiniAppArtifactResolverModule.NAME)
class MiniAppArtifactResolverModule(
    private val context: ReactApplicationContext,
) : NativeTorbeTraArtifactResolverSpec(context) {
    companion object {
        const val NAME = "TorbeTraArtifactResolver"
    }

    override fun getName(): String = NAME

    @ReactMethod
    override fun resolveMiniAppScript(logicalScriptId: String, promise: Promise) {
        try {
            val source = MiniAppArtifactStore.resolve(context, logicalScriptId)
            // A null source resolves the promise with null, so JS sees "no script" as a normal
            // result rather than an error.
            promise.resolve(
                source?.let {
                    Arguments.createMap().apply {
                        putString("url", it.url)
                        putBoolean("absolute", it.absolute)
                    }
                },
            )
        } catch (error: Exception) {
            // Any Exception from resolve or from building the map rejects with this fixed code,
            // with the exception attached.
            promise.reject("MINIAPP_ARTIFACT_RESOLVE_ERROR", error)
        }
    }
}
