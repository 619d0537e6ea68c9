/*
 * Holds the decrypt options, the output format and optional additional authenticated data given
 * either as bytes or as a string, and describes both to the Pika introspection library. The
 * accessor object gets and sets them by index, 0 for output and 1 for additionalData. The metadata
 * repeats those indices with each property's annotations and type descriptor. Both properties are
 * marked writable but not readable.
 */
package expo.modules.crypto.aes.records

import expo.modules.crypto.aes.enums.DataFormat
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.Either
import expo.modules.kotlin.types.OptimizedRecord

import io.github.lukmccall.pika.PAnnotation
import io.github.lukmccall.pika.PEmptyArrays
import io.github.lukmccall.pika.PIntrospectionData
import io.github.lukmccall.pika.PIntrospectionProvider
import io.github.lukmccall.pika.PProperty
import io.github.lukmccall.pika.PPropertyAccessor
import io.github.lukmccall.pika.PTypeDescriptorRegistry
import io.github.lukmccall.pika.PVisibility

/**
 * Options that control how the data is decrypted.
 */
@OptimizedRecord
class DecryptOptions : Record, PIntrospectionProvider {
  /**
   * The desired output type of the decrypted data.
   */
  @Field
  var output: DataFormat = DataFormat.BYTES

  /**
   * Additional authenticated data.
   */
  @Field
  var additionalData: Either<ByteArray, String>? = null

  /**
   * Returns the shared metadata object from __Pika rather than building a new one per instance.
   */
  override fun getIntrospectionData(): PIntrospectionData = __Pika.`__pika$IntrospectionData`

  public object __Pika : PPropertyAccessor {
    public override fun `__pika$PropertyGet`(o: Any?, i: Int): Any? = when (i) {
      // An index other than 0 or 1 throws IndexOutOfBoundsException naming the index, and an o
      // that is not a DecryptOptions fails the cast.
      0 -> (o as DecryptOptions).output
      1 -> (o as DecryptOptions).additionalData
      else -> throw kotlin.IndexOutOfBoundsException(i.toString())
    }


    /**
     * Generic arguments of Either are erased at run time, so the cast at index 1 checks only that
     * the value is an Either or null; the suppression silences the unchecked-cast warning.
     */
    @Suppress("UNCHECKED_CAST")
    public override fun `__pika$PropertySet`(o: Any?, i: Int, value: Any?) {
      when (i) {
      // output takes a non-null DataFormat, so null throws here, while additionalData may be set
      // to null.
      0 -> (o as DecryptOptions).output = value as DataFormat
      1 -> (o as DecryptOptions).additionalData = value as Either<ByteArray, String>?
      else -> throw kotlin.IndexOutOfBoundsException(i.toString())
      }
    }


    /**
     * additionalData is described as a nullable Either whose type arguments are a non-null
     * ByteArray and a String, in that order, matching the declared type.
     */
    @JvmField
    public val `__pika$IntrospectionData`: PIntrospectionData = PIntrospectionData(
      kClass = expo.modules.crypto.aes.records.DecryptOptions::class.java,
      annotations = arrayOf(
        PAnnotation<kotlin.Annotation>(
          declaringClass = expo.modules.kotlin.types.OptimizedRecord::class.java,
          fields = emptyMap(),
        ),
      ),
      properties = arrayOf(
        PProperty(
          name = "output",
          visibility = PVisibility.PUBLIC,
          annotations = arrayOf(
            PAnnotation<kotlin.Annotation>(
              declaringClass = expo.modules.kotlin.records.Field::class.java,
              fields = emptyMap(),
            ),
          ),
          typeDescriptor = PTypeDescriptorRegistry.getOrCreateConcrete(
              kClass = expo.modules.crypto.aes.enums.DataFormat::class.java,
              isNullable = false,
            ),
          index = 0,
          accessor = __Pika,
          readable = false,
          writable = true,
          includeNulls = false,
        ),
        PProperty(
          name = "additionalData",
          visibility = PVisibility.PUBLIC,
          annotations = arrayOf(
            PAnnotation<kotlin.Annotation>(
              declaringClass = expo.modules.kotlin.records.Field::class.java,
              fields = emptyMap(),
            ),
          ),
          typeDescriptor = PTypeDescriptorRegistry.getOrCreateParameterized(
              kClass = expo.modules.kotlin.types.Either::class.java,
              isNullable = true,
              genericTypes = listOf(
                PTypeDescriptorRegistry.getOrCreateConcrete(
                  kClass = kotlin.ByteArray::class.java,
                  isNullable = false,
                ),
                PTypeDescriptorRegistry.STRING,
              ),
            ),
          index = 1,
          accessor = __Pika,
          readable = false,
          writable = true,
          includeNulls = false,
        ),
      ),
      functions = PEmptyArrays.EMPTY_FUNCTIONS,
      constructorFunction = null,
    )


  }
}
