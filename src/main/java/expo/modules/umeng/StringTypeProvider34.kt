/*
 * Supplies the reflected type of a non-null String whenever it is invoked.
 */
package expo.modules.umeng

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider34 : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
