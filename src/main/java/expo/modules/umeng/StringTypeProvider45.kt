/*
 * Returns the reflected type for a non-null String whenever it is called.
 */
package expo.modules.umeng

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider45 : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
