/*
 * Takes the promise from args[0], turns on UMCrash's kill-process-after-crash setting, then
 * resolves it with null.
 */
package expo.modules.umeng

import com.umeng.umcrash.UMCrash
import expo.modules.kotlin.Promise

internal object EnableKillProcessAfterCrashFunctionArgs : Function1<Array<out Any>, Unit> {
  override operator fun invoke(args: Array<out Any>) {
    val promise = args[0] as Promise
    UMCrash.enableKillProcessAfterCrash(true)
    promise.resolve(null)
  }
}
