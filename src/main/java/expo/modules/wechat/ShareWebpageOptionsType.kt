/*
 * Singleton function object that returns the ShareWebpageOptions type when invoked, for callers
 * that expect a KType provider.
 */
package expo.modules.wechat

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * 获取ShareWebpageOptions的KType
 */
internal object ShareWebpageOptionsType : () -> KType {
    @OptIn(ExperimentalStdlibApi::class)
    override fun invoke(): KType {
        return typeOf<ShareWebpageOptions>()
    }
}
