/*
 * Holds image output options from JavaScript, and omitted fields default to no base64, compress
 * 1.0 and JPEG.
 */
package expo.modules.imagemanipulator

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord

@OptimizedRecord
class ManipulateOptions : Record {
  @Field val base64: Boolean = false
  @Field val compress: Double = 1.0
  @Field val format: ImageFormat = ImageFormat.JPEG
}
