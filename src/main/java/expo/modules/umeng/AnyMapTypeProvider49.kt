/*
 * Gives the reflected type for a string-to-non-null-any map on each call.
 */
package expo.modules.umeng

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AnyMapTypeProvider49 : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<Map<String, Any>>()
    }
}
