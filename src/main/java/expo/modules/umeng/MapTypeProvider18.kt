/*
 * Returns typeOf<Map<String, Any?>>(), whose KType keeps both type arguments.
 */
package expo.modules.umeng

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object MapTypeProvider18 : Function0<KType> {
  override operator fun invoke(): KType = typeOf<Map<String, Any?>>()
}
