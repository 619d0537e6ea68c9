/*
 * Builds the verify helper with a token listener, registers the auth secret and a click listener,
 * and then stores the helper on the module so later verify tasks can find it.
 */
package expo.modules.umeng

import com.umeng.umverify.UMVerifyHelper
import expo.modules.kotlin.Promise

class InitVerifyTask(
    private val module: UmengFullModule,
    private val secret: String?,
    private val promise: Promise
) : () -> Unit {
    override fun invoke() {
        try {
            val tokenListener = VerifyTokenListener(module)
            val helper = UMVerifyHelper.getInstance(module.context, tokenListener)
            helper.setAuthSDKInfo(secret)
            helper.setUIClickListener(VerifyClickListener(module, helper))
            // This assignment runs only after every setup call succeeds, so a throw leaves
            // verifyHelper unchanged and the promise is rejected instead.
            module.verifyHelper = helper
            promise.resolve(null)
        } catch (t: Throwable) {
            promise.reject("UMENG_VERIFY_INIT_FAILED", t.message ?: "Failed to initialize UMeng verify", t)
        }
    }
}
