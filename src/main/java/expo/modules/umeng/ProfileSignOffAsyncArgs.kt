/*
 * Does the same sign-off, but takes the promise from args[0]. Any other value at that index makes
 * the cast throw.
 */
package expo.modules.umeng

import com.umeng.analytics.MobclickAgent
import expo.modules.kotlin.Promise

class ProfileSignOffAsyncArgs : (Array<Any?>) -> Unit {
  override fun invoke(args: Array<Any?>) {
    val promise = args[0] as Promise
    MobclickAgent.onProfileSignOff()
    promise.resolve(null)
  }
}
