package expo.modules.umeng

import android.content.Context
import com.umeng.umverify.UMVerifyHelper

/**
 * Runs after a login, checkbox or protocol click has settled, and styles the login button for
 * whether the privacy checkbox is now checked.
 */
class VerifyClickDelayedTask(
    private val helper: UMVerifyHelper,
    private val module: UmengFullModule,
    private val context: Context?
) : Runnable {
    override fun run() {
        module.applyVerifyLoginButtonState(context ?: module.context, helper.queryCheckBoxIsChecked())
    }
}
