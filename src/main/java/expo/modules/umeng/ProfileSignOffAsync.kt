/*
 * Async function body that signs the analytics profile out and resolves with null. The args array
 * is ignored.
 */
package expo.modules.umeng

import com.umeng.analytics.MobclickAgent
import expo.modules.kotlin.Promise

class ProfileSignOffAsync : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    MobclickAgent.onProfileSignOff()
    promise.resolve(null)
  }
}
