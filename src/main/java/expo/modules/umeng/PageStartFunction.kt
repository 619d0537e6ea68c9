/*
 * Passes args[0], cast to String, to MobclickAgent.onPageStart, then resolves the promise with
 * null.
 */
package expo.modules.umeng

import com.umeng.analytics.MobclickAgent
import expo.modules.kotlin.Promise

internal object PageStartFunction : Function2<Array<out Any>, Promise, Unit> {
  override operator fun invoke(args: Array<out Any>, promise: Promise) {
    MobclickAgent.onPageStart(args[0] as String)
    promise.resolve(null)
  }
}
