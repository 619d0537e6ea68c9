// Stand-in for React Native's com.facebook.react package (BaseReactPackage, ReactHost): only the
// members this app calls. No JavaScript runs; see runtime/ReactHostImpl.kt for the host itself.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.interfaces.TaskInterface
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.runtime.ReactSurfaceImpl
import com.facebook.react.uimanager.ViewManager

/** A package whose modules are created one at a time, by name, from its module infos. */
abstract class BaseReactPackage : ReactPackage {
  abstract fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule?

  abstract fun getReactModuleInfoProvider(): ReactModuleInfoProvider

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    getReactModuleInfoProvider().getReactModuleInfos().keys.mapNotNull { getModule(it, reactContext) }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}

/** The module a package gives for [name], as React Native's module registry looks it up. */
fun ReactPackage.nativeModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
  if (this is BaseReactPackage) {
    getModule(name, reactContext)
  } else {
    createNativeModules(reactContext).firstOrNull { it.getName() == name }
  }

interface ReactHost {
  fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurfaceImpl

  fun onHostResume(activity: Activity?)

  fun onHostPause(activity: Activity?)

  fun onHostDestroy(activity: Activity?)

  fun destroy(reason: String, ex: Exception?): TaskInterface

  fun invalidate()
}
