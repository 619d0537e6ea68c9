/*
 * Returns the reflected type for a map from strings to nullable values.
 */
package expo.modules.umeng

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object MapTypeProvider41 : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<Map<String, Any?>>()
    }
}
