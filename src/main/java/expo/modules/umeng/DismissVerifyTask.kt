/*
 * Closes the verify login page, rejecting only if quitting throws. Otherwise it resolves the
 * promise later, through a callback posted on the main handler after the page-exit settle delay.
 */
package expo.modules.umeng

import expo.modules.kotlin.Promise

class DismissVerifyTask(
    private val module: UmengFullModule,
    private val promise: Promise
) : () -> Unit {
    override fun invoke() {
        try {
            // A null helper skips the quit but still takes the delayed resolve path.
            module.verifyHelper?.quitLoginPage()
        } catch (t: Throwable) {
            promise.reject("UMENG_VERIFY_DISMISS_FAILED", t.message ?: "Failed to dismiss UMeng verify page", t)
            return
        }
        module.mainHandler.postDelayed(
            DismissVerifyTaskCallback(promise),
            module.verifyPageExitSettleMs
        )
    }
}
