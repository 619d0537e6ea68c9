/*
 * Holds the resize target dimensions, and either one stays null when the caller leaves it out.
 */
package expo.modules.imagemanipulator

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord

@OptimizedRecord
class ResizeOptions : Record {
  @Field val width: Int? = null
  @Field val height: Int? = null
}
