/*
 * Runnable that shares an image by passing tryShare the promise, the platform, the action name
 * shareImage and a callback that holds the activity, image and promise.
 */
package expo.modules.umeng

import android.app.Activity
import com.umeng.socialize.media.UMImage
import expo.modules.kotlin.Promise

class ShareImageTask(
    private val module: UmengFullModule,
    private val promise: Promise,
    private val platform: String,
    private val activity: Activity,
    private val image: UMImage
) : Runnable {
    override fun run() {
        module.tryShare(
            promise,
            platform,
            "shareImage",
            ShareImageTaskCallback(activity, module, platform, image, promise)
        )
    }
}
