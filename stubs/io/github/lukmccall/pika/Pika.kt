// Stand-in for the pika introspection runtime (not served by a registry): the data an optimized
// record's generated __Pika object describes itself with, which the Expo stand-in's record
// conversion reads to fill the record. Only the members the records name.
package io.github.lukmccall.pika

import java.util.concurrent.ConcurrentHashMap

interface PIntrospectionProvider {
  fun getIntrospectionData(): PIntrospectionData
}

/** Reads and writes a property of an object by the index its PProperty gives. */
interface PPropertyAccessor {
  fun `__pika$PropertyGet`(o: Any?, i: Int): Any?

  fun `__pika$PropertySet`(o: Any?, i: Int, value: Any?)
}

class PIntrospectionData(
  val kClass: Class<*>,
  val annotations: Array<out PAnnotation<*>>,
  val properties: Array<out PProperty>,
  val functions: Array<out Any>,
  val constructorFunction: Any?,
)

/** An annotation on a class or property, with the values its fields were given. */
class PAnnotation<T : Annotation>(val declaringClass: Class<out T>, val fields: Map<String, Any?>)

enum class PVisibility { PUBLIC }

class PProperty(
  val name: String,
  val visibility: PVisibility,
  val annotations: Array<out PAnnotation<*>>,
  val typeDescriptor: PTypeDescriptor,
  val index: Int,
  val accessor: PPropertyAccessor,
  val readable: Boolean,
  val writable: Boolean,
  val includeNulls: Boolean,
)

/** A property's type: its class, whether it takes null, and its type arguments. */
data class PTypeDescriptor(val kClass: Class<*>, val isNullable: Boolean, val genericTypes: List<PTypeDescriptor>)

/** Hands out one descriptor per distinct type. */
object PTypeDescriptorRegistry {
  private val descriptors = ConcurrentHashMap<PTypeDescriptor, PTypeDescriptor>()

  val DOUBLE = getOrCreateConcrete(Double::class.java, false)
  val STRING = getOrCreateConcrete(String::class.java, false)

  fun getOrCreateConcrete(kClass: Class<*>, isNullable: Boolean) = getOrCreateParameterized(kClass, isNullable, emptyList())

  fun getOrCreateParameterized(kClass: Class<*>, isNullable: Boolean, genericTypes: List<PTypeDescriptor>): PTypeDescriptor =
    PTypeDescriptor(kClass, isNullable, genericTypes).let { descriptors.putIfAbsent(it, it) ?: it }
}

object PEmptyArrays {
  val EMPTY_FUNCTIONS = emptyArray<Any>()
}
