// Stand-in for React Native's com.facebook.react.uimanager: view managers with @ReactProp setters
// applied by reflection, the themed context of views, and UIManagerHelper. Members this app calls.
package com.facebook.react.uimanager

import android.content.Context
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.Arguments
import com.facebook.react.common.LifecycleState
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.EventDispatcher
import java.lang.reflect.InvocationTargetException

abstract class ViewManager<T : View, C> {
  abstract fun getName(): String

  protected abstract fun createViewInstance(reactContext: ThemedReactContext): T

  open fun onAfterUpdateTransaction(view: T) = Unit

  open fun onDropViewInstance(view: T) = Unit

  open fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? = null

  /** Creates a view for the React tag, as the UI manager does when JavaScript mounts one. */
  fun createView(reactTag: Int, reactContext: ThemedReactContext): T =
    createViewInstance(reactContext).apply { id = reactTag }

  /** Applies one batch of props through the @ReactProp setters, then ends the transaction. */
  fun updateProperties(view: T, props: ReadableMap) {
    val values = props.toHashMap()
    values.forEach { (name, value) ->
      val setter = javaClass.methods.firstOrNull { it.getAnnotation(ReactProp::class.java)?.name == name }
        ?: return@forEach
      val prop = setter.getAnnotation(ReactProp::class.java)
      val argument: Any? =
        when (setter.parameterTypes[1]) {
          Boolean::class.javaPrimitiveType -> value as Boolean? ?: prop.defaultBoolean
          Int::class.javaPrimitiveType -> (value as Number?)?.toInt() ?: prop.defaultInt
          Float::class.javaPrimitiveType -> (value as Number?)?.toFloat() ?: prop.defaultFloat
          Double::class.javaPrimitiveType -> (value as Number?)?.toDouble() ?: prop.defaultDouble
          ReadableArray::class.java -> (value as List<*>?)?.let { Arguments.makeNativeArray(it) }
          ReadableMap::class.java -> (value as Map<*, *>?)?.let { map ->
            Arguments.makeNativeMap(map.entries.associate { it.key.toString() to it.value })
          }
          else -> value
        }
      try {
        setter.invoke(this, view, argument)
      } catch (error: InvocationTargetException) {
        throw error.targetException
      }
    }
    onAfterUpdateTransaction(view)
  }
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any?>()

/** The context views are created with; it leads back to the app's React context. */
class ThemedReactContext(
  val reactApplicationContext: ReactApplicationContext,
  base: Context,
  val moduleName: String? = null,
  val surfaceId: Int = -1,
) : ReactContext(base) {
  override val currentActivity get() = reactApplicationContext.currentActivity
  override var lifecycleState: LifecycleState
    get() = reactApplicationContext.lifecycleState
    set(_) = Unit
}

object UIManagerHelper {
  @JvmStatic
  fun getReactContext(view: View): ReactContext? = view.context as? ReactContext

  @JvmStatic
  fun getEventDispatcher(context: ReactContext?): EventDispatcher? =
    ((context as? ThemedReactContext)?.reactApplicationContext ?: context)?.eventDispatcher

  @JvmStatic
  fun getSurfaceId(view: View): Int = (view.context as? ThemedReactContext)?.surfaceId ?: -1
}
