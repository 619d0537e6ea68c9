/*
 * Turns on UMCrash's kill-process-after-crash setting, then resolves the promise with null; args
 * are ignored.
 */
package expo.modules.umeng

import com.umeng.umcrash.UMCrash
import expo.modules.kotlin.Promise

internal object EnableKillProcessAfterCrashFunction : Function2<Array<out Any>, Promise, Unit> {
  override operator fun invoke(args: Array<out Any>, promise: Promise) {
    UMCrash.enableKillProcessAfterCrash(true)
    promise.resolve(null)
  }
}
