/*
 * Registers this container's native modules and view manager with React Native. getModule builds a
 * module by name, and the info provider must list the same names, so each name string has to match
 * in both places.
 */
package com.torbetra.container

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

class MiniAppContainerPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return when (name) {
      MiniAppContainerModule.NAME -> MiniAppContainerModule(reactContext)
      "TorbeTraArtifacts" -> MiniAppArtifactsModule(reactContext)
      else -> null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider {
      // The last flag marks each module as a TurboModule; the other three flags turn off override,
      // eager init and C++ module handling.
      mapOf(
        MiniAppContainerModule.NAME to ReactModuleInfo(
          MiniAppContainerModule.NAME,
          MiniAppContainerModule::class.java.name,
          false,
          false,
          false,
          true
        ),
        "TorbeTraArtifacts" to ReactModuleInfo(
          "TorbeTraArtifacts",
          MiniAppArtifactsModule::class.java.name,
          false,
          false,
          false,
          true
        )
      )
    }
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return listOf(MiniAppViewManager())
  }
}
