/*
 * Holds the option for which string format to prefer when reading text from the clipboard,
 * defaulting to plain, and describes it to the Pika introspection library. Its single property has
 * index 0 both in the accessor's get and set branches and in the metadata. Any other index throws
 * IndexOutOfBoundsException with the index as its message.
 */
package expo.modules.clipboard

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord

import io.github.lukmccall.pika.PAnnotation
import io.github.lukmccall.pika.PEmptyArrays
import io.github.lukmccall.pika.PIntrospectionData
import io.github.lukmccall.pika.PIntrospectionProvider
import io.github.lukmccall.pika.PProperty
import io.github.lukmccall.pika.PPropertyAccessor
import io.github.lukmccall.pika.PTypeDescriptorRegistry
import io.github.lukmccall.pika.PVisibility

@OptimizedRecord
public class GetStringOptions : Record, PIntrospectionProvider {
  /**
   * The annotation gives no key, so the metadata records the name preferredFormat with an empty
   * annotation field map.
   */
  @Field
  public var preferredFormat: StringFormat = StringFormat.PLAIN

  public override fun getIntrospectionData(): PIntrospectionData = __Pika.`__pika$IntrospectionData`

  public object __Pika : PPropertyAccessor {
    public override fun `__pika$PropertyGet`(o: Any?, i: Int): Any? = when (i) {
      0 -> (o as GetStringOptions).preferredFormat
      else -> throw kotlin.IndexOutOfBoundsException(i.toString())
    }


    public override fun `__pika$PropertySet`(o: Any?, i: Int, value: Any?) {
      when (i) {
      // The non-null cast makes a null or non-StringFormat value throw, leaving preferredFormat
      // unchanged.
      0 -> (o as GetStringOptions).preferredFormat = value as StringFormat
      else -> throw kotlin.IndexOutOfBoundsException(i.toString())
      }
    }


    /**
     * Built once when __Pika is first used and shared by every instance through
     * getIntrospectionData; includeNulls is false and no functions or constructor are described.
     */
    @JvmField
    public val `__pika$IntrospectionData`: PIntrospectionData = PIntrospectionData(
      kClass = expo.modules.clipboard.GetStringOptions::class.java,
      annotations = arrayOf(
        PAnnotation<kotlin.Annotation>(
          declaringClass = expo.modules.kotlin.types.OptimizedRecord::class.java,
          fields = emptyMap(),
        ),
      ),
      properties = arrayOf(
        PProperty(
          name = "preferredFormat",
          visibility = PVisibility.PUBLIC,
          annotations = arrayOf(
            PAnnotation<kotlin.Annotation>(
              declaringClass = expo.modules.kotlin.records.Field::class.java,
              fields = emptyMap(),
            ),
          ),
          typeDescriptor = PTypeDescriptorRegistry.getOrCreateConcrete(
              kClass = expo.modules.clipboard.StringFormat::class.java,
              isNullable = false,
            ),
          index = 0,
          accessor = __Pika,
          readable = true,
          writable = true,
          includeNulls = false,
        ),
      ),
      functions = PEmptyArrays.EMPTY_FUNCTIONS,
      constructorFunction = null,
    )


  }
}
