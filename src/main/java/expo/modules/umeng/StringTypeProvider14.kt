/*
 * Returns typeOf<String>(), the reflected non-nullable String KType, on each call.
 */
package expo.modules.umeng

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider14 : Function0<KType> {
  override operator fun invoke(): KType = typeOf<String>()
}
