/*
 * Gives the reflected Kotlin type for a non-null String on each call.
 */
package expo.modules.umeng

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider38 : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
