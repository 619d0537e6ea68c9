/*
 * Shows the one-tap login page. It checks for an initialized helper and a current activity,
 * applies the UI and custom nav configs, parks the promise on the module and then requests a login
 * token. After the token request is made, the promise is settled by the token listener rather than
 * here; only setup errors are rejected directly.
 */
package expo.modules.umeng

import expo.modules.kotlin.Promise

class LaunchVerifyTask(
    private val module: UmengFullModule,
    private val promise: Promise,
    private val config: Map<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val helper = module.verifyHelper
        if (helper == null) {
            promise.reject("UMENG_VERIFY_NOT_INIT", "Call initVerify first", null)
            return
        }
        val activity = module.currentActivity
        if (activity == null) {
            promise.reject("UMENG_VERIFY_NO_ACTIVITY", "No current activity", null)
            return
        }
        try {
            helper.setAuthUIConfig(module.buildVerifyUIConfig(config))
            // Removes the earlier registered view configs before the custom nav is added again
            // under the same key.
            helper.removeAuthRegisterViewConfig()
            val navConfig = module.buildVerifyNavConfig(config, helper)
            helper.addAuthRegistViewConfig("verifyCustomNav", navConfig)
            // This must be set before getLoginToken, because the token listener settles whatever
            // promise is stored here.
            module.verifyTokenPromise = promise
            val timeoutMs = module.verifyTimeoutMs(config, module.verifyTokenTimeoutMs)
            helper.getLoginToken(activity, timeoutMs)
        } catch (t: Throwable) {
            // Cleared on failure so that a later token callback cannot touch a promise that is
            // already rejected.
            module.verifyTokenPromise = null
            promise.reject("UMENG_VERIFY_LAUNCH_FAILED", t.message ?: "Failed to launch UMeng verify page", t)
        }
    }
}
