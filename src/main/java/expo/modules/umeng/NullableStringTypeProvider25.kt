/*
 * Returns typeOf<String?>(), a KType whose isMarkedNullable is true.
 */
package expo.modules.umeng

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NullableStringTypeProvider25 : Function0<KType> {
  override operator fun invoke(): KType = typeOf<String?>()
}
