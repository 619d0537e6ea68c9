/*
 * Supplies the Kotlin reflection type for String when invoked as a function.
 */
package expo.modules.streamaudio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProvider5 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
