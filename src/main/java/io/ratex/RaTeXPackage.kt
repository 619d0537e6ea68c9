/*
 * Lets React Native find the RaTeX native module by its name, and supplies the view manager.
 */
package io.ratex

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

/**
 * Registers [RaTeXModule] and [RaTeXViewManager] with React Native.
 */
class RaTeXPackage : BaseReactPackage() {
    /**
     * Builds a new module only for RaTeXModule.NAME; any other name gets null.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == RaTeXModule.NAME) RaTeXModule(reactContext) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
        mapOf(RaTeXModule.NAME to ReactModuleInfo(RaTeXModule.NAME, RaTeXModule::class.java.name, false, false, false, false))
    }

    /**
     * Returns one new view manager each time it is called.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = listOf(RaTeXViewManager())
}
