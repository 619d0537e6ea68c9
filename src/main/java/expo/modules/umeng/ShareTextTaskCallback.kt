package expo.modules.umeng

import android.app.Activity
import com.umeng.socialize.ShareAction
import expo.modules.kotlin.Promise

/**
 * Starts the share on the UI thread; the listener settles the promise once, with the platform and
 * the "shareText" stage.
 */
class ShareTextTaskCallback(
    private val activity: Activity,
    private val module: UmengFullModule,
    private val platform: String,
    private val text: String,
    private val promise: Promise
) : () -> Unit {
    override fun invoke() {
        ShareAction(activity)
            .setPlatform(module.toShareMedia(platform))
            .withText(text)
            .setCallback(module.promiseShareListener(promise, platform, "shareText"))
            .share()
    }
}
