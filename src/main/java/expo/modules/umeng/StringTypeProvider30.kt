/*
 * Returns, on each invoke, the reflected Kotlin type of a String.
 */
package expo.modules.umeng

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider30 : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
