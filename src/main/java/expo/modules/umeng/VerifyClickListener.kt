/*
 * Reacts to verify page control clicks by code. Codes 700002, 700003 and 700005 schedule a delayed
 * task after 80 ms. Codes 700000 and 700001 ask the module to dismiss the page with a matching
 * event name.
 */
package expo.modules.umeng

import android.content.Context
import com.umeng.umverify.UMVerifyHelper
import com.umeng.umverify.listener.UMAuthUIControlClickListener

class VerifyClickListener(
    private val module: UmengFullModule,
    private val helper: UMVerifyHelper
) : UMAuthUIControlClickListener {
    override fun onClick(code: String, context: Context?, obj: String?) {
        when (code) {
            "700002", "700003", "700005" -> module.mainHandler.postDelayed(VerifyClickDelayedTask(helper, module, context), 80L)
        }
        if (code == "700000" || code == "700001") {
            val eventName = if (code == "700000") "UMENG_VERIFY_DISMISSED" else "UMENG_VERIFY_CANCELLED"
            module.dismissVerifyPage(
                helper,
                eventName,
                "User cancelled (code=$code)",
                if (code == "700001") 260L else 0L
            )
        }
    }
}
