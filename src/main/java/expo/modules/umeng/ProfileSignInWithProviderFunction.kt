/*
 * Signs a user into MobclickAgent's profile, with the id from args[0] and an optional provider
 * from args[1], then resolves.
 */
package expo.modules.umeng

import com.umeng.analytics.MobclickAgent
import expo.modules.kotlin.Promise

internal object ProfileSignInWithProviderFunction : Function2<Array<out Any>, Promise, Unit> {
  override operator fun invoke(args: Array<out Any>, promise: Promise) {
    // If args[0] is not a String, the cast throws and the promise is never resolved.
    val userId = args[0] as String
    val provider = args[1] as String?
    if (provider.isNullOrEmpty()) {
      // Null or empty provider uses the user-id-only overload.
      MobclickAgent.onProfileSignIn(userId)
    } else {
      MobclickAgent.onProfileSignIn(provider, userId)
    }
    promise.resolve(null)
  }
}
