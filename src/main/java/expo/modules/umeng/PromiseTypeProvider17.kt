/*
 * Returns typeOf<Promise>(), the reflected KType of expo.modules.kotlin.Promise, on each call.
 */
package expo.modules.umeng

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object PromiseTypeProvider17 : Function0<KType> {
  override operator fun invoke(): KType = typeOf<Promise>()
}
