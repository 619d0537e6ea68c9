/*
 * Supplies the Kotlin reflection type for a String-keyed map of nullable values.
 */
package expo.modules.streamaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MapTypeProvider14 : Function0<KType> {
  override fun invoke(): KType = typeOf<Map<String, Any?>>()
}
