/*
 * Supplies four native modules to a mini-app runtime: getModule builds one per known name, and the
 * info provider lists the same four classes. The provider reads each name from the class's
 * @ReactModule annotation, while getModule matches three literal strings plus
 * MiniAppRuntimeSignalsModule.NAME, so those strings and the annotations must agree or a module
 * listed here is never built.
 */
package com.torbetra.container

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

internal class MiniAppRuntimePackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        when (name) {
            "TorbeTraDevice" -> MiniAppDeviceModule(reactContext)
            "TorbeTraHaptics" -> MiniAppHapticsModule(reactContext)
            "TorbeTraArtifactResolver" -> MiniAppArtifactResolverModule(reactContext)
            MiniAppRuntimeSignalsModule.NAME -> MiniAppRuntimeSignalsModule(reactContext)
            else -> null
        }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
        listOf(
            MiniAppRuntimeSignalsModule::class.java,
            MiniAppDeviceModule::class.java,
            MiniAppHapticsModule::class.java,
            MiniAppArtifactResolverModule::class.java,
        ).associate { moduleClass ->
            val annotation = requireNotNull(moduleClass.getAnnotation(ReactModule::class.java))
            // The flags follow ReactModuleInfo's constructor order: none can override an existing
            // module, none is eagerly initialized, none is a C++ module, and all are TurboModules.
            annotation.name to
                ReactModuleInfo(
                    annotation.name,
                    moduleClass.name,
                    false,
                    false,
                    false,
                    true,
                )
        }
    }
}
