/*
 * Returns the reflected type of a string-keyed map whose values may be null.
 */
package expo.modules.umeng

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object MapTypeProvider32 : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<Map<String, Any?>>()
    }
}
