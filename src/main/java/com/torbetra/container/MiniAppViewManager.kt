/*
 * Exposes MiniAppSurfaceHostView to React Native as the native component TorbeTraView. Prop
 * setters only store or forward values, and render runs once per update transaction after all
 * changed props are applied, so the host view renders from a complete set of props. Dropping a
 * view disposes its presentation host before the base class cleanup runs. The exported direct
 * event table maps native event names to the JS handler props that receive them.
 */
package com.torbetra.container

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class MiniAppViewManager : SimpleViewManager<MiniAppSurfaceHostView>() {
    override fun getName() = "TorbeTraView"

    override fun createViewInstance(context: ThemedReactContext) = MiniAppSurfaceHostView(context)

    @ReactProp(name = "appId")
    fun setAppId(view: MiniAppSurfaceHostView, value: String?) {
        view.appId = value
    }

    @ReactProp(name = "presentationPhase")
    fun setPresentationPhase(view: MiniAppSurfaceHostView, value: String?) {
        view.setPresentationPhase(value)
    }

    @ReactProp(name = "runtimeBundleName")
    fun setRuntimeBundleName(view: MiniAppSurfaceHostView, value: String?) {
        view.runtimeBundleName = value
    }

    @ReactProp(name = "runtimeProtocolVersion", defaultInt = 0)
    fun setRuntimeProtocolVersion(view: MiniAppSurfaceHostView, value: Int) {
        // The default of 0 and any negative value become null; e.g. 3 stays 3, while 0 clears the
        // version.
        view.runtimeProtocolVersion = value.takeIf { it > 0 }
    }

    @ReactProp(name = "runtimeAbi")
    fun setRuntimeAbi(view: MiniAppSurfaceHostView, value: String?) {
        view.runtimeAbi = value
    }

    @ReactProp(name = "runtimeBuildId")
    fun setRuntimeBuildId(view: MiniAppSurfaceHostView, value: String?) {
        view.runtimeBuildId = value
    }

    @ReactProp(name = "requiredCapabilities")
    fun setRequiredCapabilities(view: MiniAppSurfaceHostView, value: ReadableArray?) {
        // A null or removed prop becomes an empty list rather than null.
        val rawValues = value?.toArrayList() ?: emptyList<Any?>()
        // A non-string entry throws before assignment, so the view keeps its previous list.
        require(rawValues.all { it is String }) { "requiredCapabilities must contain only strings" }
        view.requiredCapabilities = rawValues.map { it as String }
    }

    @ReactProp(name = "initialRoute")
    fun setInitialRoute(view: MiniAppSurfaceHostView, value: String?) {
        view.initialRoute = value
    }

    @ReactProp(name = "initialParams")
    fun setInitialParams(view: MiniAppSurfaceHostView, value: ReadableMap?) {
        view.initialParams = Arguments.toBundle(value)
    }

    /**
     * The base update runs first, then one render sees every prop from this transaction.
     */
    override fun onAfterUpdateTransaction(view: MiniAppSurfaceHostView) {
        super.onAfterUpdateTransaction(view)
        view.render()
    }

    /**
     * Disposal happens while the view is still managed, before the base class drops it.
     */
    override fun onDropViewInstance(view: MiniAppSurfaceHostView) {
        view.disposePresentationHost()
        super.onDropViewInstance(view)
    }

    /**
     * An event sent under one of these keys reaches JS through the mapped prop; e.g.
     * topMiniAppFirstFrame calls onFirstFrame.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> = mapOf(
        "topMiniAppError" to mapOf("registrationName" to "onError"),
        "topMiniAppReady" to mapOf("registrationName" to "onReady"),
        "topMiniAppFirstFrame" to mapOf("registrationName" to "onFirstFrame"),
        "topMiniAppWarmFirstFrame" to mapOf("registrationName" to "onWarmFirstFrame"),
        "topMiniAppNavigationStateChange" to mapOf("registrationName" to "onNavigationStateChange"),
        "topMiniAppExitRequest" to mapOf("registrationName" to "onExitRequest"),
        "topMiniAppCloseRequest" to mapOf("registrationName" to "onCloseRequest"),
        "topMiniAppHostMethodRequest" to mapOf("registrationName" to "onHostMethodRequest"),
    )
}
