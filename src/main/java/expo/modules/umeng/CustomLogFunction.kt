/*
 * Records two string arguments as one custom crash log, then resolves the promise with null.
 */
package expo.modules.umeng

import com.umeng.umcrash.UMCrash

import expo.modules.kotlin.Promise

class CustomLogFunction : Function2<Array<Any>, Promise, Unit> {
    override fun invoke(
            args: Array<Any>,
            promise: Promise
    ) {
        // Fewer than two arguments, or non-string ones, throw here before the promise is resolved.
        val name = args[0] as String
        val data = args[1] as String
        // The exception carries "name: data" as its message and is handed to the crash log, not
        // thrown.
        UMCrash.generateCustomLog(
            RuntimeException("$name: $data"),
            name
        )
        promise.resolve(null)
    }
}
