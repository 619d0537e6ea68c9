/*
 * Holds a crop rectangle passed in from JavaScript as a record, and any field left out stays 0.0.
 */
package expo.modules.imagemanipulator

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord

@OptimizedRecord
class CropRect : Record {
  @Field val originX: Double = 0.0
  @Field val originY: Double = 0.0
  @Field val width: Double = 0.0
  @Field val height: Double = 0.0
}
