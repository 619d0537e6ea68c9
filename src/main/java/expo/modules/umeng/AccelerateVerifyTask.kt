/*
 * Asks the verify helper to preload its login page, using a timeout taken from the config with the
 * module's accelerate default. The promise resolves with null whether the helper is missing, the
 * call succeeds or it throws.
 */
package expo.modules.umeng

import expo.modules.kotlin.Promise

class AccelerateVerifyTask(
    private val module: UmengFullModule,
    private val promise: Promise,
    private val config: Map<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val helper = module.verifyHelper
        if (helper == null) {
            promise.resolve(null)
            return
        }
        val timeoutMs = module.verifyTimeoutMs(config, module.verifyAccelerateTimeoutMs)
        try {
            helper.accelerateLoginPage(timeoutMs, null)
        } catch (_: Throwable) {
        }
        promise.resolve(null)
    }
}
