/*
 * Signs the analytics profile in using the first argument cast to a string, then resolves the
 * promise with null.
 */
package expo.modules.umeng

import com.umeng.analytics.MobclickAgent

import expo.modules.kotlin.Promise

class ProfileSignInFunction : Function2<Array<Any>, Promise, Unit> {
    override fun invoke(args: Array<Any>, promise: Promise) {
        MobclickAgent.onProfileSignIn(args[0] as String)
        promise.resolve(null)
    }
}
