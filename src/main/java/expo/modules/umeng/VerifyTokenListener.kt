/*
 * Routes verify token results to the promises parked on the module. On success, code 600024
 * resolves the environment check with true and code 600000 resolves the login promise with the
 * token data. On failure, a pending environment check gets false; otherwise the code is mapped to
 * a dismissed, cancelled or failed rejection. Each promise is cleared once it is settled.
 */
package expo.modules.umeng

import com.umeng.umverify.listener.UMTokenResultListener
import com.umeng.umverify.model.UMTokenRet

class VerifyTokenListener(private val module: UmengFullModule) : UMTokenResultListener {
    override fun onTokenSuccess(result: String) {
        // JSON that cannot be parsed becomes null, which then maps to an empty code.
        val tokenRet = try {
            UMTokenRet.fromJson(result)
        } catch (_: Throwable) {
            null
        }
        // Any other success code is ignored, and pending promises keep waiting.
        when (tokenRet?.code ?: "") {
            "600024" -> {
                module.verifyEnvPromise?.resolve(true)
                module.verifyEnvPromise = null
            }
            "600000" -> {
                module.verifyTokenPromise?.resolve(
                    mapOf(
                        "token" to (tokenRet?.token ?: ""),
                        "operator" to (tokenRet?.vendorName ?: ""),
                        "code" to ((tokenRet?.code ?: "").toIntOrNull() ?: 0)
                    )
                )
                module.verifyTokenPromise = null
            }
        }
    }

    override fun onTokenFailed(result: String) {
        val tokenRet = try {
            UMTokenRet.fromJson(result)
        } catch (_: Throwable) {
            null
        }
        val code = tokenRet?.code ?: ""
        // A pending environment check takes the failure whatever the code is, and the login
        // promise is left untouched.
        if (module.verifyEnvPromise != null) {
            module.verifyEnvPromise?.resolve(false)
            module.verifyEnvPromise = null
            return
        }
        // Intermediate codes return early, so no page closing or rejection happens for them.
        if (code in module.verifyIntermediateCodes) {
            return
        }
        if (code in module.verifyDismissCodes || code == "700001") {
            // Closing the page is posted to the main handler, and it happens only for dismiss
            // codes and 700001.
            module.mainHandler.post(QuitLoginPageTask(module))
        }
        val eventName = when {
            code in module.verifyDismissCodes -> "UMENG_VERIFY_DISMISSED"
            code == "700001" -> "UMENG_VERIFY_CANCELLED"
            else -> "UMENG_VERIFY_FAILED"
        }
        // Code 700001 gets a 260 ms delay, the same as the click listener's cancel path; every
        // other code gets 0.
        module.rejectVerifyPromise(
            eventName,
            module.verifyErrorMessage(tokenRet, result),
            if (code == "700001") 260L else 0L
        )
    }
}
