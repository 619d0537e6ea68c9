// Stand-in for React Native's com.facebook.react.bridge: contexts, modules, promises and the
// map/array classes, backed by Java collections. Only the members this app and its example host call.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.facebook.react.common.LifecycleState
import com.facebook.react.uimanager.events.EventDispatcher
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)

interface NativeModule {
  fun getName(): String

  fun invalidate()
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, throwable: Throwable?)
}

interface LifecycleEventListener {
  fun onHostResume()

  fun onHostPause()

  fun onHostDestroy()
}

/** Calls into JavaScript; here it hands its arguments to [onInvoke]. */
class CxxCallbackImpl(private val onInvoke: (List<Any?>) -> Unit) {
  fun invoke(vararg args: Any?) = onInvoke(args.toList())
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  /** What the module emitted to JavaScript, in order, as (event name, payload). */
  val emittedEvents = CopyOnWriteArrayList<Pair<String, Any?>>()

  /**
   * React Native leaves this field null until its runtime attaches an emitter; here it is set from
   * the start and appends each emit to emittedEvents.
   */
  @JvmField
  protected val mEventEmitterCallback = CxxCallbackImpl { args -> emittedEvents += args[0] as String to args.getOrNull(1) }

  override fun invalidate() = Unit
}

/** A context that follows the host activity's lifecycle and tells its listeners. */
open class ReactContext(base: Context) : ContextWrapper(base) {
  private val lifecycleEventListeners = CopyOnWriteArrayList<LifecycleEventListener>()
  private var activity: WeakReference<Activity>? = null
  open var lifecycleState = LifecycleState.BEFORE_CREATE
    protected set
  open val currentActivity: Activity?
    get() = activity?.get()

  /** Views of this context dispatch their events here; the stand-in keeps them for the host. */
  val eventDispatcher = EventDispatcher()

  /**
   * Unlike React Native, adding a listener while the context is already resumed does not call its
   * onHostResume here; it hears only later transitions.
   */
  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    lifecycleEventListeners += listener
  }

  fun removeLifecycleEventListener(listener: LifecycleEventListener) {
    lifecycleEventListeners -= listener
  }

  fun onHostResume(activity: Activity?) {
    this.activity = activity?.let(::WeakReference)
    lifecycleState = LifecycleState.RESUMED
    lifecycleEventListeners.forEach { it.onHostResume() }
  }

  fun onHostPause() {
    lifecycleState = LifecycleState.BEFORE_RESUME
    lifecycleEventListeners.forEach { it.onHostPause() }
  }

  fun onHostDestroy() {
    lifecycleState = LifecycleState.BEFORE_CREATE
    lifecycleEventListeners.forEach { it.onHostDestroy() }
    activity = null
  }
}

class ReactApplicationContext(context: Context) : ReactContext(context)

object UiThreadUtil {
  private val handler by lazy { Handler(Looper.getMainLooper()) }

  @JvmStatic
  fun runOnUiThread(runnable: Runnable) {
    handler.post(runnable)
  }
}

/** Loads the JavaScript bundle; the stand-in reads the bundle's text and runs none of it. */
abstract class JSBundleLoader {
  abstract fun loadScript(): String

  companion object {
    /**
     * loadSynchronously is ignored here, unlike React Native, which passes it on when loading the
     * asset.
     */
    @JvmStatic
    fun createAssetLoader(context: Context, assetUrl: String, loadSynchronously: Boolean): JSBundleLoader =
      object : JSBundleLoader() {
        override fun loadScript(): String =
          context.assets.open(assetUrl.removePrefix("assets://")).bufferedReader().use { it.readText() }
      }
  }
}

interface ReadableMap {
  fun hasKey(name: String): Boolean

  fun getString(name: String): String?

  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)

  fun putBoolean(key: String, value: Boolean)

  fun putDouble(key: String, value: Double)

  fun putInt(key: String, value: Int)

  fun putNull(key: String)

  fun putMap(key: String, value: ReadableMap?)

  fun putArray(key: String, value: ReadableArray?)
}

interface ReadableArray {
  fun size(): Int

  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushString(value: String?)

  fun pushMap(value: ReadableMap?)
}

class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)

  override fun getString(name: String) = values[name] as String?

  override fun putString(key: String, value: String?) = values.set(key, value)

  override fun putBoolean(key: String, value: Boolean) = values.set(key, value)

  override fun putDouble(key: String, value: Double) = values.set(key, value)

  override fun putInt(key: String, value: Int) = values.set(key, value)

  override fun putNull(key: String) = values.set(key, null)

  override fun putMap(key: String, value: ReadableMap?) = values.set(key, value)

  override fun putArray(key: String, value: ReadableArray?) = values.set(key, value)

  override fun toHashMap() = values.mapValuesTo(HashMap()) { plain(it.value) }

  override fun toString() = JSONObject(values.mapValues { plain(it.value) }).toString()
}

class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun size() = values.size

  override fun pushString(value: String?) {
    values += value
  }

  override fun pushMap(value: ReadableMap?) {
    values += value
  }

  fun pushValue(value: Any?) {
    values += value
  }

  override fun toArrayList() = values.mapTo(ArrayList()) { plain(it) }

  override fun toString() = JSONArray(toArrayList()).toString()
}

/** A bridge value as plain Java maps and lists. */
private fun plain(value: Any?): Any? =
  when (value) {
    is ReadableMap -> value.toHashMap()
    is ReadableArray -> value.toArrayList()
    else -> value
  }

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic
  fun createArray(): WritableArray = JavaOnlyArray()

  /** Converts plain maps, lists and scalars (as JSON would hold them) to bridge values. */
  @JvmStatic
  fun makeNativeMap(map: Map<String, Any?>?): WritableMap =
    JavaOnlyMap().apply { map?.forEach { (key, value) -> put(this, key, value) } }

  @JvmStatic
  fun makeNativeArray(list: List<Any?>?): WritableArray =
    JavaOnlyArray().apply { list?.forEach { pushValue(native(it)) } }

  private fun native(value: Any?): Any? =
    when (value) {
      is Map<*, *> -> makeNativeMap(value.entries.associate { it.key.toString() to it.value })
      is List<*> -> makeNativeArray(value)
      is Int, is Long, is Float -> (value as Number).toDouble()
      else -> value
    }

  /**
   * A value of any other type is stored as its string here, where React Native's Arguments throws
   * IllegalArgumentException for types it cannot convert.
   */
  private fun put(map: JavaOnlyMap, key: String, value: Any?) {
    when (val converted = native(value)) {
      null -> map.putNull(key)
      is String -> map.putString(key, converted)
      is Boolean -> map.putBoolean(key, converted)
      is Double -> map.putDouble(key, converted)
      is ReadableMap -> map.putMap(key, converted)
      is ReadableArray -> map.putArray(key, converted)
      else -> map.putString(key, converted.toString())
    }
  }

  @JvmStatic
  fun toBundle(readableMap: ReadableMap?): Bundle? =
    readableMap?.let { bundleOf(it.toHashMap()) }

  private fun bundleOf(map: Map<String, Any?>): Bundle =
    Bundle().apply {
      map.forEach { (key, value) ->
        when (value) {
          null -> putString(key, null)
          is String -> putString(key, value)
          is Boolean -> putBoolean(key, value)
          is Number -> putDouble(key, value.toDouble())
          is Map<*, *> -> putBundle(key, bundleOf(value.entries.associate { it.key.toString() to it.value }))
          is List<*> -> putSerializable(key, ArrayList(value))
        }
      }
    }
}
