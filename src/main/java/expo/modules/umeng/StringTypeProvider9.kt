/*
 * Returns the reflected type of a non-null String each time it is called.
 */
package expo.modules.umeng

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider9 : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
