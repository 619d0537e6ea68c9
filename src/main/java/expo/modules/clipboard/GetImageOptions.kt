/*
 * Holds the options for reading an image from the clipboard, an image format and a JPEG quality,
 * and describes both to the Pika introspection library. The nested accessor reads and writes each
 * property by a numeric index. The metadata lists each property with that same index, its
 * annotations and its type, so the two must stay in step.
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
public class GetImageOptions : Record, PIntrospectionProvider {
  /**
   * The key "format" is copied into this property's metadata below, so the record field is known
   * as "format" while the Kotlin property keeps the name imageFormat.
   */
  @Field(key = "format")
  public var imageFormat: ImageFormat = ImageFormat.JPG

  @Field
  public var jpegQuality: Double = 1.0

  public override fun getIntrospectionData(): PIntrospectionData = __Pika.`__pika$IntrospectionData`

  public object __Pika : PPropertyAccessor {
    /**
     * Index 0 is imageFormat and 1 is jpegQuality, matching the index values in the metadata; o
     * must be a GetImageOptions or the cast throws, and any other index throws with the index as
     * its message.
     */
    public override fun `__pika$PropertyGet`(o: Any?, i: Int): Any? = when (i) {
      0 -> (o as GetImageOptions).imageFormat
      1 -> (o as GetImageOptions).jpegQuality
      else -> throw kotlin.IndexOutOfBoundsException(i.toString())
    }


    public override fun `__pika$PropertySet`(o: Any?, i: Int, value: Any?) {
      when (i) {
      // The casts to non-null types make a null or mistyped value throw before the field changes,
      // e.g. a boxed Int 80 passed for index 1 fails the Double cast.
      0 -> (o as GetImageOptions).imageFormat = value as ImageFormat
      1 -> (o as GetImageOptions).jpegQuality = value as Double
      else -> throw kotlin.IndexOutOfBoundsException(i.toString())
      }
    }


    /**
     * Built once when __Pika is first used and returned to every instance by getIntrospectionData.
     */
    @JvmField
    public val `__pika$IntrospectionData`: PIntrospectionData = PIntrospectionData(
      kClass = expo.modules.clipboard.GetImageOptions::class.java,
      annotations = arrayOf(
        PAnnotation<kotlin.Annotation>(
          declaringClass = expo.modules.kotlin.types.OptimizedRecord::class.java,
          fields = emptyMap(),
        ),
      ),
      properties = arrayOf(
        PProperty(
          name = "imageFormat",
          visibility = PVisibility.PUBLIC,
          annotations = arrayOf(
            PAnnotation<kotlin.Annotation>(
              declaringClass = expo.modules.kotlin.records.Field::class.java,
              fields = mapOf(
                "key" to "format",
              ),
            ),
          ),
          typeDescriptor = PTypeDescriptorRegistry.getOrCreateConcrete(
              kClass = expo.modules.clipboard.ImageFormat::class.java,
              isNullable = false,
            ),
          index = 0,
          accessor = __Pika,
          readable = true,
          writable = true,
          includeNulls = false,
        ),
        PProperty(
          name = "jpegQuality",
          visibility = PVisibility.PUBLIC,
          annotations = arrayOf(
            PAnnotation<kotlin.Annotation>(
              declaringClass = expo.modules.kotlin.records.Field::class.java,
              fields = emptyMap(),
            ),
          ),
          typeDescriptor = PTypeDescriptorRegistry.DOUBLE,
          index = 1,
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
