/*
 * Returns the reflected type of a string-keyed map with non-null values.
 */
package expo.modules.umeng

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AnyMapTypeProvider47 : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<Map<String, Any>>()
    }
}
