// Stand-in for Expo modules core's Module and its definition DSL. A definition keeps its functions
// by name; the host calls them with JSON-like arguments, which are converted to the declared types
// (numbers, strings, maps, lists, views by id, records, enums), and async functions settle a promise
// on their queue. Events a module sends are kept for the host.
package expo.modules.kotlin.modules

import android.app.Activity
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.Either
import io.github.lukmccall.pika.PIntrospectionProvider
import io.github.lukmccall.pika.PTypeDescriptor
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection
import kotlin.reflect.typeOf
import kotlinx.coroutines.runBlocking

abstract class Module {
  lateinit var appContext: AppContext

  /** What the module sent to JavaScript, in order, as (event name, body). */
  val sentEvents = CopyOnWriteArrayList<Pair<String, Any?>>()

  val definitionData: ModuleDefinitionData by lazy { definition() }

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    // Only records the event in sentEvents; Expo core delivers it to the JavaScript listeners.
    sentEvents += name to body
  }
}

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).build()

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionComponent>,
  private val onDestroy: List<() -> Unit>,
  private val onActivityResult: List<(Activity, OnActivityResultPayload) -> Unit>,
) {
  fun destroy() = onDestroy.forEach { it() }

  fun activityResult(activity: Activity, payload: OnActivityResultPayload) =
    onActivityResult.forEach { it(activity, payload) }
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder(val module: Module) {
  private var name: String? = null
  private val events = mutableListOf<String>()
  private val functions = LinkedHashMap<String, FunctionComponent>()
  private val onDestroy = mutableListOf<() -> Unit>()
  private val onActivityResult = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

  fun build() = ModuleDefinitionData(
    checkNotNull(name) { "A module definition needs a Name" }, events, functions, onDestroy, onActivityResult,
  )

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult += body
  }

  /** JavaScript's event emitter calls these when its first listener comes and its last goes. */
  fun OnStartObserving(body: () -> Unit) {
    component(FunctionComponent("startObserving", emptyList(), false) { body() })
  }

  fun OnStopObserving(body: () -> Unit) {
    component(FunctionComponent("stopObserving", emptyList(), false) { body() })
  }

  fun <T : FunctionComponent> component(component: T): T = component.also { functions[it.name] = it }

  inline fun <reified T> type(): () -> KType = { typeOf<T>() }

  inline fun Function(name: String, crossinline body: () -> Any?) =
    component(FunctionComponent(name, emptyList(), false) { body() })

  inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    component(FunctionComponent(name, listOf(type<P0>()), false) { body(it[0] as P0) })

  inline fun <R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    component(FunctionComponent(name, listOf(type<P0>(), type<P1>()), false) { body(it[0] as P0, it[1] as P1) })

  /** An async function whose body suspends: `AsyncFunction("name") Coroutine { ... }`. */
  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    component(FunctionComponent(name, emptyList(), true) { body() })

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    component(FunctionComponent(name, listOf(type<P0>()), true) { body(it[0] as P0) })

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    component(FunctionComponent(name, listOf(type<P0>(), type<P1>()), true) { body(it[0] as P0, it[1] as P1) })

  inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    component(
      FunctionComponent(name, listOf(type<P0>(), type<P1>(), type<P2>()), true) { body(it[0] as P0, it[1] as P1, it[2] as P2) },
    )

  inline fun <R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = component(
    FunctionComponent(name, listOf(type<P0>(), type<P1>(), type<P2>(), type<P3>()), true) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    },
  )

  inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = component(
    FunctionComponent(name, listOf(type<P0>(), type<P1>(), type<P2>(), type<P3>(), type<P4>()), true) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
    },
  )

  inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = component(
    FunctionComponent(name, listOf(type<P0>(), type<P1>(), type<P2>(), type<P3>(), type<P4>(), type<P5>()), true) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5)
    },
  )
}

class AsyncFunctionBuilder(val builder: ModuleDefinitionBuilder, val name: String) {
  /** Runs the suspending body to its end on the function's queue. */
  inline infix fun <R, reified P0> Coroutine(crossinline body: suspend (P0) -> R) =
    builder.component(FunctionComponent(name, listOf(builder.type<P0>()), true) { runBlocking { body(it[0] as P0) } })
}

/**
 * One function of a module. Its last parameter may be a Promise, which the body settles itself;
 * otherwise an async function's promise settles with what the body returns or throws.
 */
class FunctionComponent(
  val name: String,
  private val parameterTypes: List<() -> KType>,
  val isAsync: Boolean,
  private val body: (Array<Any?>) -> Any?,
) {
  private var queue = Queues.DEFAULT
  private val takesPromise get() = parameterTypes.lastOrNull()?.invoke()?.classifier == Promise::class

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  /** Calls a synchronous function on the calling thread and returns its result (Unit as null). */
  fun callSync(appContext: AppContext, args: List<Any?>): Any? =
    body(convert(appContext, args, null)).takeUnless { it == Unit }

  /** Calls an async function on its queue; the promise receives the outcome. The task ends with the body. */
  fun call(appContext: AppContext, args: List<Any?>, promise: Promise): Future<*> {
    val task = FutureTask<Unit> {
      try {
        val result = body(convert(appContext, args, promise))
        if (!takesPromise) promise.resolve(result.takeUnless { it == Unit })
      } catch (error: Throwable) {
        promise.reject((error as? CodedException)?.code ?: "ERR_UNEXPECTED", error.message, error)
      }
    }
    if (queue == Queues.MAIN) appContext.mainHandler.post(task) else appContext.modulesQueue.execute(task)
    return task
  }

  private fun convert(appContext: AppContext, args: List<Any?>, promise: Promise?): Array<Any?> {
    val types = parameterTypes.map { it() }.let { if (takesPromise) it.dropLast(1) else it }
    if (args.size > types.size || types.drop(args.size).any { !it.isMarkedNullable }) {
      throw CodedException("ERR_INVALID_ARGS_NUMBER", "Received ${args.size} arguments, but ${types.size} was expected", null)
    }
    val values = types.mapIndexed { index, type -> convertValue(appContext, args.getOrNull(index), type) }
    return (if (takesPromise) values + promise else values).toTypedArray()
  }
}

/** A JSON-like value as the declared Kotlin type, as Expo's type converters give it. */
fun convertValue(appContext: AppContext, value: Any?, type: KType): Any? {
  if (value == null) {
    if (type.isMarkedNullable) return null
    throw CodedException("ERR_NULL_ARGUMENT", "Cannot assign null to a non-nullable $type", null)
  }
  val kClass = type.classifier as KClass<*>
  val javaClass = kClass.javaObjectType
  fun fail(): Nothing = throw CodedException("ERR_ARGUMENT_CAST", "Cannot cast '$value' to $type", null)
  return when {
    kClass == Int::class -> (value as? Number)?.toInt() ?: fail()
    kClass == Long::class -> (value as? Number)?.toLong() ?: fail()
    kClass == Double::class -> (value as? Number)?.toDouble() ?: fail()
    kClass == Float::class -> (value as? Number)?.toFloat() ?: fail()
    kClass == String::class -> value as? String ?: fail()
    kClass == Boolean::class -> value as? Boolean ?: fail()
    kClass == ByteArray::class -> (value as? List<*>)?.map { (it as? Number)?.toByte() ?: fail() }?.toByteArray() ?: fail()
    // The first of its types that the value converts to.
    kClass == Either::class -> Either<Any, Any>(
      type.arguments.firstNotNullOfOrNull { runCatching { convertValue(appContext, value, it.type!!) }.getOrNull() } ?: fail(),
    )
    // Takes the number as an Android view id and looks it up in the current activity, throwing
    // when there is none; Expo core resolves it as a React view tag through the React Native UI
    // manager.
    View::class.java.isAssignableFrom(javaClass) ->
      appContext.throwingActivity.findViewById<View>((value as? Number)?.toInt() ?: fail())
        ?.takeIf(javaClass::isInstance)
        ?: throw CodedException("ERR_VIEW_NOT_FOUND", "No view with id '$value' in the current activity", null)
    // Matches the constant name ignoring case; Expo core matches the name exactly, or the value of
    // the enum's single constructor property when it has one.
    javaClass.isEnum -> javaClass.enumConstants.firstOrNull { (it as Enum<*>).name.equals(value.toString(), ignoreCase = true) } ?: fail()
    Record::class.java.isAssignableFrom(javaClass) -> record(appContext, javaClass, value as? Map<*, *> ?: fail())
    javaClass.isInstance(value) -> value
    else -> fail()
  }
}

/**
 * Fills a new record's @Field members from a map; a missing key keeps the field's default. An
 * optimized record is filled through the introspection data it gives.
 */
fun record(appContext: AppContext, recordClass: Class<*>, map: Map<*, *>): Any {
  val record = recordClass.getDeclaredConstructor().newInstance()
  if (record is PIntrospectionProvider) {
    record.getIntrospectionData().properties.filter { it.writable }.forEach { property ->
      val field = property.annotations.firstOrNull { it.declaringClass == Field::class.java } ?: return@forEach
      val key = field.fields["key"] as String? ?: property.name
      if (map.containsKey(key)) {
        property.accessor.`__pika$PropertySet`(record, property.index, convertValue(appContext, map[key], kType(property.typeDescriptor)))
      }
    }
    return record
  }
  generateSequence<Class<*>>(recordClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
    .forEach { field ->
      val key = field.getAnnotation(Field::class.java)?.let { it.key.ifEmpty { field.name } } ?: return@forEach
      if (!map.containsKey(key)) return@forEach
      field.isAccessible = true
      val nullable = !field.type.isPrimitive
      field.set(record, convertValue(appContext, map[key], kType(PTypeDescriptor(field.type, nullable, emptyList()))))
    }
  return record
}

private fun kType(descriptor: PTypeDescriptor): KType = object : KType {
  override val annotations = emptyList<Annotation>()
  override val arguments = descriptor.genericTypes.map { KTypeProjection.invariant(kType(it)) }
  override val classifier = descriptor.kClass.kotlin
  override val isMarkedNullable = descriptor.isNullable

  override fun toString() = descriptor.kClass.kotlin.qualifiedName + if (isMarkedNullable) "?" else ""
}
