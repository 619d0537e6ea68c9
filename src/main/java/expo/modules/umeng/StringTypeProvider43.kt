/*
 * Supplies, on every invoke, the reflected Kotlin type of a String value.
 */
package expo.modules.umeng

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider43 : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
