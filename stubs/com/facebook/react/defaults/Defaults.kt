// Stand-in for React Native's com.facebook.react.defaults: the host delegate keeps what it is given.
package com.facebook.react.defaults

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.runtime.hermes.HermesInstance

object DefaultComponentsRegistry {
  /**
   * Registers nothing here, unlike React Native, which registers the factory natively.
   */
  @JvmStatic
  fun register(componentFactory: ComponentFactory) = Unit
}

class DefaultTurboModuleManagerDelegate {
  class Builder
}

class DefaultReactHostDelegate(
  val jsMainModulePath: String,
  val jsBundleLoader: JSBundleLoader,
  val reactPackages: List<ReactPackage>,
  val jsRuntimeFactory: HermesInstance,
  val exceptionHandler: (Exception) -> Unit,
  val turboModuleManagerDelegateBuilder: DefaultTurboModuleManagerDelegate.Builder,
)
