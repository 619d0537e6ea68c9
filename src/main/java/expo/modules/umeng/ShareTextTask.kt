/*
 * Runnable that shares text through tryShare. Its lambda builds a ShareTextTaskCallback from the
 * activity, platform and text and invokes it immediately.
 */
package expo.modules.umeng

import android.app.Activity
import expo.modules.kotlin.Promise

class ShareTextTask(
    private val module: UmengFullModule,
    private val promise: Promise,
    private val activity: Activity,
    private val platform: String,
    private val text: String
) : Runnable {
    override fun run() {
        module.tryShare(promise) { ShareTextTaskCallback(activity, module, platform, text, promise).invoke() }
    }
}
