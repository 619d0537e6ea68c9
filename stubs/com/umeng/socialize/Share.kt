// Stand-in for Umeng share (PlatformConfig, UMShareAPI, ShareAction). A share succeeds when its
// platform was configured, the platform's app is installed and the content is complete; the
// listener hears the outcome on the main thread, and the platform's app is sent the content.
package com.umeng.socialize

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

object PlatformConfig {
  /** Each configured platform's id (app id or key), by its SHARE_MEDIA config key. */
  val platforms = linkedMapOf<String, String>()
  val fileProviders = linkedMapOf<String, String>()

  /**
   * Each setter here keeps only the id and ignores the secret, key or redirect URL, which the real
   * PlatformConfig keeps.
   */
  fun setWeixin(appId: String, appSecret: String) {
    platforms["weixin"] = appId
  }

  fun setQQZone(appId: String, appKey: String) {
    platforms["qq"] = appId
  }

  fun setSinaWeibo(appKey: String, appSecret: String, redirectUrl: String) {
    platforms["sina"] = appKey
  }

  fun setWXFileProvider(authority: String) {
    fileProviders["weixin"] = authority
  }

  fun setQQFileProvider(authority: String) {
    fileProviders["qq"] = authority
  }

  fun setSinaFileProvider(authority: String) {
    fileProviders["sina"] = authority
  }
}

class UMShareAPI private constructor(private val context: Context) {
  /** The last activity result handed on, as (requestCode, resultCode). */
  var lastActivityResult: Pair<Int, Int>? = null
    private set

  fun isInstall(activity: Activity, platform: SHARE_MEDIA): Boolean = installed(activity, platform)

  /**
   * Only records the result; the real UMShareAPI hands it on so the pending share's listener is
   * called.
   */
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    lastActivityResult = requestCode to resultCode
  }

  companion object {
    private var instance: UMShareAPI? = null

    @JvmStatic
    fun get(context: Context): UMShareAPI =
      instance?.takeIf { it.context === context.applicationContext }
        ?: UMShareAPI(context.applicationContext).also { instance = it }

    internal fun installed(context: Context, platform: SHARE_MEDIA) =
      runCatching { context.packageManager.getPackageInfo(platform.packageName, PackageManager.GET_META_DATA) }.isSuccess
  }
}

class ShareAction(private val activity: Activity) {
  private var platform: SHARE_MEDIA? = null
  private var media: Any? = null
  private var text: String? = null
  private var listener: UMShareListener? = null

  fun setPlatform(platform: SHARE_MEDIA) = apply { this.platform = platform }

  fun withMedia(web: UMWeb) = apply { media = web }

  fun withMedia(image: UMImage) = apply { media = image }

  fun withText(text: String) = apply { this.text = text }

  fun setCallback(listener: UMShareListener) = apply { this.listener = listener }

  fun share() {
    val platform = checkNotNull(platform) { "ShareAction needs a platform" }
    val listener = listener
    listener?.onStart(platform)
    val web = media as? UMWeb
    val image = media as? UMImage
    val problem = when {
      platform.configKey !in PlatformConfig.platforms -> "$platform is not configured"
      !UMShareAPI.installed(activity, platform) -> "${platform.packageName} is not installed"
      web != null && !web.url.matches(Regex("https?://.+")) -> "The web page needs an http(s) URL"
      image != null && image.bitmap == null && !image.url.orEmpty().matches(Regex("https?://.+")) -> "The image needs a bitmap or an http(s) URL"
      media == null && text.isNullOrBlank() -> "Nothing to share"
      else -> null
    }
    if (problem == null) {
      activity.startActivity(
        Intent(Intent.ACTION_SEND).setPackage(platform.packageName)
          .putExtra(Intent.EXTRA_TEXT, text ?: web?.let { "${it.title}\n${it.description}\n${it.url}" } ?: image?.url)
          .putExtra(Intent.EXTRA_SUBJECT, web?.title),
      )
    }
    // The outcome is posted right after the platform's app starts, and onCancel is never called;
    // the real ShareAction reports what happens in that app.
    Handler(Looper.getMainLooper()).post {
      if (problem == null) listener?.onResult(platform) else listener?.onError(platform, IllegalStateException(problem))
    }
  }
}
