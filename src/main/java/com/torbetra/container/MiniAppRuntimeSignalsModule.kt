/*
 * Receives lifecycle, navigation, exit, close and host-method calls from mini-app JavaScript and
 * forwards each to MiniAppRuntimeManager with the appId and generationToken it was given;
 * developmentUpdate goes to MiniAppContainerModule instead. Signals also flow the other way: the
 * companion keeps a weak reference to the most recently constructed module, so native code can ask
 * the current runtime to go back through onNavigationBackRequested. Construction sets that
 * reference, and invalidate clears it only while it still points at the same instance.
 */
package com.torbetra.container

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.lang.ref.WeakReference

@ReactModule(name = MiniAppRuntimeSignalsModule.NAME)
internal class MiniAppRuntimeSignalsModule(
    context: ReactApplicationContext,
) : NativeTorbeTraRuntimeSignalsSpec(context) {
    override fun getName(): String = NAME

    @ReactMethod
    override fun businessChunkLoaded(
        appId: String,
        generationToken: String,
    ) {
        MiniAppRuntimeManager.reportBusinessChunkLoaded(appId, generationToken)
    }

    @ReactMethod
    override fun businessFirstFrame(
        appId: String,
        generationToken: String,
    ) {
        MiniAppRuntimeManager.reportBusinessFirstFrame(appId, generationToken)
    }

    @ReactMethod
    override fun businessFailed(
        appId: String,
        generationToken: String,
        code: String,
        message: String,
    ) {
        MiniAppRuntimeManager.reportBusinessFailure(appId, generationToken, code, message)
    }

    @ReactMethod
    override fun navigationStateChanged(
        appId: String,
        generationToken: String,
        title: String?,
        canGoBack: Boolean,
    ) {
        // A null title is passed on as an empty string, so the manager never receives null.
        MiniAppRuntimeManager.reportNavigationState(appId, generationToken, title.orEmpty(), canGoBack)
    }

    @ReactMethod
    override fun hostExitRequested(
        appId: String,
        generationToken: String,
    ) {
        MiniAppRuntimeManager.reportHostRequest(appId, generationToken, MiniAppRuntimeManager.HostRequest.EXIT)
    }

    @ReactMethod
    override fun hostCloseRequested(
        appId: String,
        generationToken: String,
    ) {
        MiniAppRuntimeManager.reportHostRequest(appId, generationToken, MiniAppRuntimeManager.HostRequest.CLOSE)
    }

    @ReactMethod
    override fun invokeHostMethod(
        appId: String,
        generationToken: String,
        method: String,
        payloadJson: String?,
        promise: Promise,
    ) {
        // A null payload becomes an empty string; this method never settles the promise, so the
        // manager is left to resolve or reject it.
        MiniAppRuntimeManager.invokeHostMethod(appId, generationToken, method, payloadJson.orEmpty(), promise)
    }

    @ReactMethod
    override fun developmentUpdate(
        generation: String,
        outcome: String,
        reason: String,
    ) {
        // Unlike the other calls, this one carries no appId or token and bypasses
        // MiniAppRuntimeManager.
        MiniAppContainerModule.emitDevelopmentUpdate(generation, outcome, reason)
    }

    private fun emitNavigationBackRequested(
        appId: String,
        generationToken: String,
    ) {
        emitOnNavigationBackRequested(
            Arguments.createMap().apply {
                putString("appId", appId)
                putString("generationToken", generationToken)
            },
        )
    }

    override fun invalidate() {
        // Identity check: if a newer module has already replaced the reference, clearing it here
        // would cut native back requests off from the live runtime.
        if (instance?.get() === this) {
            instance = null
        }
        super.invalidate()
    }

    companion object {
        const val NAME = "TorbeTraRuntimeSignals"
        /**
         * Weak, so the holder does not keep a module alive after React releases it; each new
         * module overwrites it, leaving only the last-constructed one reachable.
         */
        private var instance: WeakReference<MiniAppRuntimeSignalsModule>? = null

        fun requestNavigationBack(
            appId: String,
            generationToken: String,
        ): Boolean {
            // Returns false when no module was registered, when it was invalidated, or when it has
            // been collected, so the caller learns the request went nowhere.
            val module = instance?.get() ?: return false
            module.emitNavigationBackRequested(appId, generationToken)
            return true
        }
    }

    /**
     * Registers each new module as soon as it is constructed and replaces any earlier one, even
     * one still in use.
     */
    init {
        instance = WeakReference(this)
    }
}
