package expo.modules.umeng

import android.app.Activity
import com.umeng.socialize.ShareAction
import com.umeng.socialize.media.UMImage
import expo.modules.kotlin.Promise

/**
 * Starts the share on the UI thread; the listener settles the promise once, with the platform and
 * the "shareImage" stage.
 */
class ShareImageTaskCallback(
    private val activity: Activity,
    private val module: UmengFullModule,
    private val platform: String,
    private val image: UMImage,
    private val promise: Promise
) : () -> Unit {
    override fun invoke() {
        ShareAction(activity)
            .setPlatform(module.toShareMedia(platform))
            .withMedia(image)
            .setCallback(module.promiseShareListener(promise, platform, "shareImage"))
            .share()
    }
}
