package expo.modules.umeng

import android.app.Activity
import com.umeng.socialize.ShareAction
import com.umeng.socialize.media.UMWeb
import expo.modules.kotlin.Promise

/**
 * Starts the share on the UI thread; the listener settles the promise once, with the platform and
 * the "shareWeb" stage.
 */
class ShareWebTaskCallback(
    private val activity: Activity,
    private val module: UmengFullModule,
    private val platform: String,
    private val web: UMWeb,
    private val promise: Promise
) : () -> Unit {
    override fun invoke() {
        ShareAction(activity)
            .setPlatform(module.toShareMedia(platform))
            .withMedia(web)
            .setCallback(module.promiseShareListener(promise, platform, "shareWeb"))
            .share()
    }
}
