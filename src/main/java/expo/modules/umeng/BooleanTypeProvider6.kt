/*
 * Returns, on each invoke, the reflected Kotlin type of a Boolean value.
 */
package expo.modules.umeng

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object BooleanTypeProvider6 : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<Boolean>()
    }
}
