/*
 * Supplies the reflected KType for a Map<String, Any?> on each call.
 */
package expo.modules.visionpreprocess

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MapTypeProvider5 : () -> KType {
  override fun invoke() = typeOf<Map<String, Any?>>()
}
