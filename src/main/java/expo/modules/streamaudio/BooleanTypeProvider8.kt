/*
 * Supplies the Kotlin reflection type for Boolean when invoked as a function.
 */
package expo.modules.streamaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanTypeProvider8 : Function0<KType> {
  override fun invoke(): KType = typeOf<Boolean>()
}
