/*
 * Returns the reflected type of String each time it is invoked.
 */
package expo.modules.umeng

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider39 : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
