package expo.modules.streamaudio

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the Promise type as a KType each time it is invoked.
 */
object PromiseTypeProvider11 : Function0<KType> {
  override fun invoke(): KType = typeOf<Promise>()
}
