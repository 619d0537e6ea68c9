/*
 * Supplies the reflected type for a string-to-nullable-any map on each call.
 */
package expo.modules.umeng

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object MapTypeProvider36 : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<Map<String, Any?>>()
    }
}
