/*
 * Gives the reflected type of a string-keyed map allowing null values.
 */
package expo.modules.umeng

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object MapTypeProvider4 : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<Map<String, Any?>>()
    }
}
