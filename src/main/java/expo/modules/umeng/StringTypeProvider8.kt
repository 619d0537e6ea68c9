/*
 * Gives the reflected Kotlin type of a String on each invoke.
 */
package expo.modules.umeng

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider8 : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
