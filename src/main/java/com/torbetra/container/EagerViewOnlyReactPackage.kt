package com.torbetra.container

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Exposes only the delegate's view managers; native modules are not forwarded.
 */
internal class EagerViewOnlyReactPackage(private val delegate: ReactPackage) : ReactPackage {
    /**
     * createNativeModules is not overridden, so the delegate's modules are never requested. Each
     * call asks the delegate again, and nothing is cached.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        delegate.createViewManagers(reactContext)
}
