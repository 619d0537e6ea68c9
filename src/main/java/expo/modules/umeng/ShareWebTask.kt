/*
 * Runnable that shares a web page through the two-argument tryShare. Unlike the image task, it
 * passes no platform or action name there, only a lambda that builds and invokes
 * ShareWebTaskCallback.
 */
package expo.modules.umeng

import android.app.Activity
import com.umeng.socialize.media.UMWeb
import expo.modules.kotlin.Promise

class ShareWebTask(
    private val module: UmengFullModule,
    private val promise: Promise,
    private val activity: Activity,
    private val platform: String,
    private val web: UMWeb
) : Runnable {
    override fun run() {
        module.tryShare(promise) { ShareWebTaskCallback(activity, module, platform, web, promise).invoke() }
    }
}
