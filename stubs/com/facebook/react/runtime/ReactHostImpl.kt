// Stand-in for React Native's bridgeless runtime (ReactHostImpl, ReactSurfaceImpl). No JavaScript
// runs: the host reads its bundle when the first surface starts, keeps its packages and creates
// their modules on demand, so whoever plays the JavaScript side can call them. Surfaces render
// into a plain FrameLayout and keep their initial props; start, stop and destroy finish at once.
package com.facebook.react.runtime

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.interfaces.CompletedTask
import com.facebook.react.interfaces.TaskInterface
import com.facebook.react.nativeModule
import java.util.concurrent.CopyOnWriteArrayList

class ReactHostImpl(
  context: Context,
  private val delegate: DefaultReactHostDelegate,
  componentFactory: ComponentFactory,
  allowPackagerServerAccess: Boolean,
  useDevSupport: Boolean,
) : ReactHost {
  /** The runtime's own React context, the one its native modules are created with. */
  val reactContext = ReactApplicationContext(context)
  val packages: List<ReactPackage> get() = delegate.reactPackages
  val surfaces = CopyOnWriteArrayList<ReactSurfaceImpl>()
  private val modules = LinkedHashMap<String, NativeModule>()
  var bundleSource: String? = null
    private set
  var destroyReason: String? = null
    private set

  init {
    instances += this
  }

  /** The native module JavaScript would get from TurboModuleRegistry.get(name). */
  @Synchronized
  fun nativeModule(name: String): NativeModule? =
    modules[name] ?: packages.firstNotNullOfOrNull { it.nativeModule(name, reactContext) }?.also { modules[name] = it }

  /** Hands a fatal JavaScript error to the host's exception handler, as the runtime does. */
  fun reportFatalError(error: Exception) = delegate.exceptionHandler(error)

  internal fun start() {
    if (bundleSource == null) bundleSource = delegate.jsBundleLoader.loadScript()
  }

  override fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurfaceImpl =
    ReactSurfaceImpl(this, context, moduleName, initialProps).also { surfaces += it }

  override fun onHostResume(activity: Activity?) = reactContext.onHostResume(activity)

  override fun onHostPause(activity: Activity?) = reactContext.onHostPause()

  override fun onHostDestroy(activity: Activity?) = reactContext.onHostDestroy()

  override fun destroy(reason: String, ex: Exception?): TaskInterface {
    destroyReason = reason
    instances -= this
    return CompletedTask()
  }

  @Synchronized
  override fun invalidate() {
    modules.values.forEach(NativeModule::invalidate)
    modules.clear()
  }

  companion object {
    /** Hosts created and not yet destroyed, oldest first. */
    val instances = CopyOnWriteArrayList<ReactHostImpl>()
  }
}

class ReactSurfaceImpl(
  val reactHost: ReactHostImpl,
  context: Context,
  val moduleName: String,
  val initialProps: Bundle?,
) {
  val surfaceID = nextSurfaceId++
  val view: FrameLayout? = FrameLayout(context)
  var isRunning = false
    private set
  var isAttached = true
    private set

  fun start(): TaskInterface {
    reactHost.start()
    isRunning = true
    return CompletedTask()
  }

  fun stop(): TaskInterface {
    isRunning = false
    return CompletedTask()
  }

  fun clear() {
    view?.removeAllViews()
  }

  fun detach() {
    isAttached = false
    reactHost.surfaces -= this
  }

  private companion object {
    var nextSurfaceId = 1
  }
}
