package expo.modules.umeng

import com.umeng.analytics.MobclickAgent
import expo.modules.kotlin.Promise

internal object UmengFullModuleDefinitionLambda42InlinedAsyncFunctionWithPromise26 : Function2<Array<out Any>, Promise, Unit> {
  override operator fun invoke(args: Array<out Any>, promise: Promise) {
    val provider = args[0] as String
    // May be null; only a non-String value fails this cast.
    val uid = args[1] as String?
    if (uid.isNullOrEmpty()) {
      // Null or empty uid uses the provider-only overload.
      MobclickAgent.onProfileSignIn(provider)
    } else {
      MobclickAgent.onProfileSignIn(uid, provider)
    }
    promise.resolve(null)
  }
}
