/*
 * Supplies the KType of Promise, computed with typeOf on each call.
 */
package expo.modules.umeng

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseTypeProvider14 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
