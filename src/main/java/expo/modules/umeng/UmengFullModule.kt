/*
 * Bridges the Umeng analytics, push, share, U-Link and one-click phone verification SDKs, plus the
 * WeChat and Tencent QQ SDKs reached by reflection, to JS through one module definition whose
 * functions read loosely typed maps, fall back to defaults for missing or mistyped keys, and
 * answer with promises, plain values or OperationResult objects. Push callbacks and notification
 * clicks flow out as events and through pendingInitialNotification. The web and image share calls
 * build media on the calling thread and hand the share to task objects run on the activity's UI
 * thread. The verify flow keeps state shared across calls: the helper, pending promises, and login
 * button text and colors that buildVerifyUIConfig writes and that applyVerifyLoginButtonState and
 * the custom button in setupVerifyLoginPage read, so the config must be built first. Work on views
 * or the verify page moves to the main thread through runOnMain or mainHandler.
 */
package expo.modules.umeng

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.tencent.connect.share.QQShare.SHARE_TO_QQ_AUDIO_URL
import com.tencent.connect.share.QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL
import com.tencent.connect.share.QQShare.SHARE_TO_QQ_KEY_TYPE
import com.tencent.connect.share.QQShare.SHARE_TO_QQ_SUMMARY
import com.tencent.connect.share.QQShare.SHARE_TO_QQ_TARGET_URL
import com.tencent.connect.share.QQShare.SHARE_TO_QQ_TITLE
import com.tencent.connect.share.QQShare.SHARE_TO_QQ_TYPE_AUDIO
import com.tencent.connect.share.QQShare.SHARE_TO_QQ_TYPE_DEFAULT
import com.tencent.connect.share.QQShare.SHARE_TO_QQ_TYPE_IMAGE
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import com.umeng.message.UmengMessageHandler
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.api.UPushAliasCallback
import com.umeng.message.api.UPushRegisterCallback
import com.umeng.message.entity.UMessage
import com.umeng.socialize.PlatformConfig
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.umeng.umlink.MobclickLink
import com.umeng.umlink.UMLinkListener
import com.umeng.umverify.UMVerifyHelper
import com.umeng.umverify.listener.UMAuthClickListener
import com.umeng.umverify.listener.UMCustomInterface
import com.umeng.umverify.listener.UMPreLoginResultListener
import com.umeng.umverify.listener.UMTokenResultListener
import com.umeng.umverify.model.UMTokenRet
import com.umeng.umverify.view.UMAuthRegisterViewConfig
import com.umeng.umverify.view.UMAuthUIConfig
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Expo module exposing Umeng analytics, push, share, U-Link and one-click login, and WeChat and QQ
 * sharing, to JS. Most functions return an OperationResult or reject the promise instead of throwing.
 */
class UmengFullModule : Module() {
  /**
   * TAG labels Log output. The META_ keys are looked up in the application's manifest meta-data by
   * getNativeStatus, each falling back to a BuildConfig value when absent; DEFAULT_MESSAGE_SECRET
   * is what getNativeStatus reports when the built-in message secret is null or blank.
   */
  companion object {
    private const val TAG = "UmengFull"
    private const val META_APP_KEY = "UMENG_APP_KEY"
    private const val META_CHANNEL = "UMENG_CHANNEL"
    private const val META_FILE_PROVIDER_AUTHORITY = "UMENG_FILE_PROVIDER_AUTHORITY"
    private const val DEFAULT_MESSAGE_SECRET = "YOUR_UMENG_MESSAGE_SECRET"
  }

  /**
   * Holds the payload of the last notification click until JS reads it. Only emitClick sets it,
   * so it stays null until a click arrives.
   */
  internal var pendingInitialNotification: Map<String, Any?>? = null

  /**
   * Returned as is by getInitialLink, which never clears it, so every read sees the same map until
   * something replaces it; unlike pendingInitialNotification it is not read-once. It is internal,
   * and the link listeners are constructed with this module.
   */
  internal var pendingLink: Map<String, Any?>? = null

  /**
   * The first call to registerPushHandlers installs the handlers. Later calls from init, initPush
   * or commonInit return early, so handlers are never installed twice.
   */
  private var pushHandlersRegistered = false

  /**
   * checkEnvAvailable stores its promise here on the main thread right before asking the helper. A
   * second call before the first result overwrites it, so only the newest check's promise is held.
   */
  internal var verifyEnvPromise: Promise? = null

  /**
   * While null, checkEnvAvailable rejects with VERIFY_NOT_INITIALIZED. The functions from
   * preVerifyPhoneLogin through closePhoneVerify ignore this field and fetch the helper from
   * UMVerifyHelper.getInstance themselves.
   */
  internal var verifyHelper: UMVerifyHelper? = null

  // verifyToken 的 Promise，取出后即清空，避免重复 resolve/reject
  internal var verifyTokenPromise: Promise? = null

  /**
   * Written by buildVerifyUIConfig and read later by applyVerifyLoginButtonState and by the custom
   * button hook in setupVerifyLoginPage; until a config is built these defaults apply. The text is
   * also the search key for finding the login button in the view tree, so it must equal the text
   * actually shown.
   */
  private var verifyLoginButtonText: String = "本机号码一键登录"
  private var verifyLoginButtonColor: Int = Color.parseColor("#007AFF")
  private var verifyLoginButtonDisabledColor: Int = Color.parseColor("#D1D5DB")
  private var verifyLoginButtonTextColor: Int = Color.WHITE

  internal val verifyIntermediateCodes: Set<String> = setOf(
    "600001",
    "700002",
    "700003",
    "700004",
    "700005",
    "700006",
    "700007",
    "700008",
    "700009",
  )

  /**
   * The back button made in buildVerifyNavConfig rejects with a message citing code 700000, which
   * is in this set.
   */
  internal val verifyDismissCodes: Set<String> = setOf("700000", "700010", "700020")

  /**
   * Bound to the main looper, so anything posted here runs on the UI thread whatever the caller's
   * thread. Used by runOnMain, dismissVerifyPage, delayed rejections and the settle delay in
   * closePhoneVerify.
   */
  internal val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Timeouts in milliseconds. verifyAccelerateTimeoutMs goes to accelerateLoginPage in
   * setupVerifyLoginPage and verifyTokenTimeoutMs to getLoginToken in startPhoneVerify;
   * verifyTimeoutMs accepts either as its fallback and clamps the fallback like any other value.
   */
  internal val verifyAccelerateTimeoutMs = 8_000
  internal val verifyTokenTimeoutMs = 12_000
  /**
   * closePhoneVerify waits this long after quitting the page before resolving, so JS hears of the
   * close only after the exit has had this long to settle.
   */
  internal val verifyPageExitSettleMs = 280L

  /**
   * Resolved on every access, never cached. With no React context it throws IllegalStateException;
   * in the Function blocks wrapped in try that message becomes an OperationResult failure,
   * elsewhere the exception leaves the block.
   */
  internal val context: Context
    get() = appContext.reactContext ?: throw IllegalStateException("React context unavailable")

  /**
   * Builds a new AndroidChannelProvider on each access, so nothing it holds survives between
   * calls.
   */
  private val channelProvider: AndroidChannelProvider
    get() = AndroidChannelProvider(context)

  /**
   * Derived from the package name: a package com.example.app gives
   * com.example.app.umeng.fileprovider. initShare uses it when no non-blank fileProvider is given,
   * and getNativeStatus when neither meta-data nor BuildConfig supplies one.
   */
  private val defaultFileProviderAuthority: String
    get() = "${context.packageName}.umeng.fileprovider"

  internal val currentActivity: Activity?
    get() = appContext.currentActivity

  /**
   * On the main thread the block runs before runOnMain returns; from any other thread it is queued
   * and runOnMain returns at once. In the queued case a try around the runOnMain call does not see
   * exceptions thrown inside the block, and the caller cannot assume the work is done when it
   * continues.
   */
  private fun runOnMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      block()
      return
    }
    mainHandler.post { block() }
  }

  /**
   * Fields are copied as they are and may be null, except extra, which becomes an empty map when
   * absent, and raw, whose toString is wrapped so a failure yields null instead of breaking the
   * event.
   */
  private fun umessageToPayload(msg: UMessage): Map<String, Any?> =
    mapOf(
      "custom" to msg.custom,
      "extra" to (msg.extra ?: emptyMap()),
      "title" to msg.title,
      "text" to msg.text,
      "msgId" to msg.msg_id,
      "displayType" to msg.display_type,
      "raw" to runCatching { msg.raw?.toString() }.getOrNull()
    )

  /**
   * init reaches this through runOnMain, while initPush and commonInit call it on whatever thread
   * they run on. Each handler forwards every payload as an event; nothing here filters or
   * deduplicates messages.
   */
  private fun registerPushHandlers() {
    if (pushHandlersRegistered) {
      return
    }
    pushHandlersRegistered = true
    val pushAgent = PushAgent.getInstance(context)
    pushAgent.setMessageHandler(object : UmengMessageHandler() {
      // Custom messages are only forwarded to JS; super is not called.
      override fun dealWithCustomMessage(ctx: Context, msg: UMessage) {
        sendEvent("onPushMessage", mapOf("payload" to umessageToPayload(msg)))
      }

      // super runs first so the base handler's own processing of the notification still takes
      // place, then the same payload shape as for custom messages goes to JS.
      override fun dealWithNotificationMessage(ctx: Context, msg: UMessage) {
        super.dealWithNotificationMessage(ctx, msg)
        sendEvent("onPushMessage", mapOf("payload" to umessageToPayload(msg)))
      }
    })
    // None of the four overrides calls super, so the base handler's default launch, activity or
    // URL action does not run here; every click kind becomes the same onNotificationClick event
    // and stored payload.
    pushAgent.setNotificationClickHandler(object : UmengNotificationClickHandler() {
      // Keeps the clicked payload so it can be read later as the initial notification.
      private fun emitClick(msg: UMessage) {
        val payload = umessageToPayload(msg)
        pendingInitialNotification = payload
        sendEvent("onNotificationClick", mapOf("payload" to payload))
      }

      override fun dealWithCustomAction(ctx: Context, msg: UMessage) {
        emitClick(msg)
      }

      override fun launchApp(ctx: Context, msg: UMessage) {
        emitClick(msg)
      }

      override fun openActivity(ctx: Context, msg: UMessage) {
        emitClick(msg)
      }

      override fun openUrl(ctx: Context, msg: UMessage) {
        emitClick(msg)
      }
    })
  }

  /**
   * Every key is read with a typed helper that falls back to a default when the key is missing or
   * of the wrong type, so bad input never throws here. As side effects it overwrites the four
   * verifyLoginButton fields and reads the current window's insets, so its result depends on the
   * activity showing when it is called.
   */
  internal fun buildVerifyUIConfig(config: Map<String, Any?>): UMAuthUIConfig {
    fun str(key: String, fallback: String): String = config[key] as? String ?: fallback

    fun bool(key: String, fallback: Boolean): Boolean = config[key] as? Boolean ?: fallback

    // Any Number is accepted and truncated: 22.9 becomes 22.
    fun int(key: String, fallback: Int): Int = (config[key] as? Number)?.toInt() ?: fallback

    // Only strings are parsed, and anything Color.parseColor rejects falls back instead of
    // throwing: "#FF0000" parses, while "#F00" throws and yields the fallback.
    fun color(key: String, fallback: Int): Int {
      val value = config[key] as? String ?: return fallback
      return try {
        Color.parseColor(value)
      } catch (e: Exception) {
        fallback
      }
    }

    // Bottom navigation bar inset of the current window, in dp.
    fun safeBottomInsetDp(): Int {
      val density = context.resources.displayMetrics.density
      val insets = currentActivity?.window?.decorView?.rootWindowInsets
      // Null insets, as with no current activity or a window not yet attached, give 0. From
      // Android R only the navigation bar inset is taken; earlier versions use the system window
      // bottom inset.
      val bottom =
        if (insets == null) {
          0
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          insets.getInsets(WindowInsets.Type.navigationBars()).bottom
        } else {
          insets.systemWindowInsetBottom
        }
      // Pixels divided by density and truncated: 126 px at density 3.0 gives 42 dp, and 100 px at
      // 2.75 gives 36.
      return (bottom / density).toInt()
    }

    // Corner radius is given in dp.
    fun roundedDrawable(fillColor: Int, radiusDp: Float = 13f): GradientDrawable =
      GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        // The dp radius becomes pixels: the default 13 dp at density 2.75 gives 35.75 px. Passing
        // 0f gives square corners, as the page background does.
        cornerRadius = radiusDp * context.resources.displayMetrics.density
        setColor(fillColor)
      }

    val backgroundColor = color("backgroundColor", Color.WHITE)
    // Defaults to the page background, so with no navColor the status bar and nav match the page.
    val navColor = color("navColor", backgroundColor)
    val navTitleColor = color("navTitleColor", Color.parseColor("#222222"))
    val numberColor = color("numberColor", Color.parseColor("#222222"))
    val buttonTextColor = color("buttonTextColor", Color.WHITE)
    val buttonColor = color("buttonColor", Color.parseColor("#007AFF"))
    val buttonDisabledColor = color("buttonDisabledColor", Color.parseColor("#D1D5DB"))
    val buttonHighlightedColor = color("buttonHighlightedColor", Color.parseColor("#006AD9"))
    val switchButtonColor = color("switchButtonColor", Color.parseColor("#007AFF"))
    val privacyTextColor = color("privacyTextColor", Color.parseColor("#999999"))
    val privacyLinkColor = color("privacyLinkColor", Color.parseColor("#007AFF"))

    // A StateListDrawable uses the first state set that matches, in the order added. An enabled
    // button that is not checked, selected, activated or pressed matches only the final empty set
    // and shows the disabled color; it turns buttonColor once checked, selected or activated, and
    // the highlighted color while pressed.
    val buttonBackground = StateListDrawable().apply {
      addState(intArrayOf(android.R.attr.state_checked), roundedDrawable(buttonColor))
      addState(intArrayOf(android.R.attr.state_selected), roundedDrawable(buttonColor))
      addState(intArrayOf(android.R.attr.state_activated), roundedDrawable(buttonColor))
      addState(intArrayOf(android.R.attr.state_pressed), roundedDrawable(buttonHighlightedColor))
      addState(intArrayOf(-android.R.attr.state_enabled), roundedDrawable(buttonDisabledColor))
      addState(intArrayOf(), roundedDrawable(buttonDisabledColor))
    }
    // First match wins here too: a disabled button gets white text, every other state
    // buttonTextColor.
    val buttonTextColors = ColorStateList(
      arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
      intArrayOf(Color.WHITE, buttonTextColor)
    )

    // Stored before the builder uses it, so the shown login text, the search text in
    // applyVerifyLoginButtonState and the custom button in setupVerifyLoginPage all agree.
    verifyLoginButtonText = str("buttonText", "本机号码一键登录")
    verifyLoginButtonColor = buttonColor
    verifyLoginButtonDisabledColor = buttonDisabledColor
    verifyLoginButtonTextColor = buttonTextColor

    // The vertical offsets grow from logo 108 to slogan 190, number field 234, login button 288
    // and switch link 354, stacking the elements top to bottom; moving one may make it overlap a
    // neighbour. The privacy block is placed from the bottom above the navigation bar: a 42 dp
    // inset gives 42 + 28 = 70. The unchecked and checked box images take privacyTextColor and
    // buttonColor.
    val builder = UMAuthUIConfig.Builder()
      .setStatusBarColor(navColor)
      .setStatusBarHidden(false)
      .setStatusBarUIFlag(0)
      .setLightColor(true)
      .setPageBackgroundDrawable(roundedDrawable(backgroundColor, 0f))
      .setNavColor(navColor)
      .setNavHidden(true)
      .setNavText("")
      .setNavTextColor(navTitleColor)
      .setNavTextSize(17)
      .setNavReturnHidden(true)
      .setAuthPageActIn("umeng_auth_slide_in_up", "umeng_auth_hold")
      .setAuthPageActOut("umeng_auth_hold", "umeng_auth_slide_out_down")
      .setWebViewStatusBarColor(navColor)
      .setNumberColor(numberColor)
      .setNumberSize(int("numberSize", 22))
      .setNumberTypeface(Typeface.DEFAULT_BOLD)
      .setLogBtnText(verifyLoginButtonText)
      .setLogBtnTextColor(buttonTextColor)
      .setLogBtnTextColorStateList(buttonTextColors)
      .setLogBtnTextSize(16)
      .setLogBtnBgStateListDrawable(buttonBackground)
      .setLogBtnHeight(50)
      .setLogBtnMarginLeftAndRight(32)
      .setSwitchAccText(str("switchButtonText", "其他手机号登录"))
      .setSwitchAccTextColor(switchButtonColor)
      .setSwitchAccTextSize(14)
      .setPrivacyState(false)
      .setLogBtnToastHidden(false)
      .setCheckboxHidden(bool("checkboxHidden", false))
      .setCheckBoxWidth(20)
      .setCheckBoxHeight(20)
      .setUncheckedImgDrawable(VerifyCheckboxDrawable(privacyTextColor, false, this))
      .setCheckedImgDrawable(VerifyCheckboxDrawable(buttonColor, true, this))
      .setAppPrivacyColor(privacyTextColor, privacyLinkColor)
      .setPrivacyTextSize(12)
      .setPrivacyTextSizeDp(12)
      .setPrivacyMargin(30)
      .setProtocolGravity(17)
      .protocolLineSpaceDp(3)
      .setVendorPrivacyPrefix(str("privacyOperatorPrefix", "《"))
      .setVendorPrivacySuffix(str("privacyOperatorSuffix", "》"))
      .setLogoWidth(70)
      .setLogoHeight(70)
      .setLogoOffsetY(108)
      .setSloganText(str("sloganText", "欢迎登录提分侠"))
      .setSloganTextColor(color("sloganColor", Color.parseColor("#7A7F87")))
      .setSloganTextSize(14)
      .setSloganHidden(bool("sloganHidden", false))
      .setSloganOffsetY(190)
      .setNumFieldOffsetY(234)
      .setLogBtnOffsetY(288)
      .setSwitchOffsetY(354)
      .setPrivacyOffsetY_B(safeBottomInsetDp() + 28)

    // The image path is set only when the logo is shown; with no logoImageName the name
    // verify_logo is used.
    val logoHidden = bool("logoHidden", false)
    val logoImageName = config["logoImageName"] as? String ?: "verify_logo"
    builder.setLogoHidden(logoHidden)
    if (!logoHidden) {
      builder.setLogoImgPath(logoImageName)
    }

    // Each privacy entry must be a list of at least two items; the first two are passed in order,
    // extra items are ignored, a non-string item becomes an empty string, and a shorter or missing
    // list leaves that entry unset.
    val privacyOne = config["privacyOne"] as? List<*>
    if (privacyOne != null && privacyOne.size >= 2) {
      builder.setAppPrivacyOne(privacyOne[0] as? String ?: "", privacyOne[1] as? String ?: "")
    }
    val privacyTwo = config["privacyTwo"] as? List<*>
    if (privacyTwo != null && privacyTwo.size >= 2) {
      builder.setAppPrivacyTwo(privacyTwo[0] as? String ?: "", privacyTwo[1] as? String ?: "")
    }
    return builder.create()
  }

  /**
   * The promise is always resolved, never rejected: failure and cancel resolve with success false
   * and an error text. The reported platform comes from the SDK callback through platformName,
   * while stage is echoed from the caller.
   */
  internal fun promiseShareListener(promise: Promise, platform: String, stage: String): UMShareListener {
    // If more than one callback fires, compareAndSet lets only the first resolve, from whichever
    // thread it arrives on, and drops the rest.
    val resolved = AtomicBoolean(false)
    fun safeResolve(map: Map<String, Any?>) {
      if (resolved.compareAndSet(false, true)) promise.resolve(map)
    }
    return object : UMShareListener {
      /**
       * Start is not a result, so the promise stays pending.
       */
      override fun onStart(platform: SHARE_MEDIA) {
      }

      override fun onResult(platform: SHARE_MEDIA) {
        safeResolve(
          mapOf(
            "success" to true,
            "platform" to platformName(platform),
            "stage" to stage
          )
        )
      }

      override fun onError(platform: SHARE_MEDIA, t: Throwable?) {
        safeResolve(
          mapOf(
            "success" to false,
            "error" to (t?.message ?: "Share failed"),
            "platform" to platformName(platform),
            "stage" to stage
          )
        )
      }

      override fun onCancel(platform: SHARE_MEDIA) {
        safeResolve(
          mapOf(
            "success" to false,
            "error" to "User cancelled",
            "platform" to platformName(platform),
            "stage" to stage
          )
        )
      }
    }
  }

  /**
   * Catches only what block throws synchronously and turns it into a success-false result with the
   * given platform and stage; failures reported later go through promiseShareListener instead.
   */
  internal fun tryShare(
    promise: Promise,
    platform: String = "",
    stage: String = "share",
    block: () -> Unit
  ) {
    try {
      block()
    } catch (e: Throwable) {
      promise.resolve(
        mapOf(
          "success" to false,
          "error" to (e.message ?: "Share failed"),
          "platform" to platform,
          "stage" to stage
        )
      )
    }
  }

  /**
   * The inverse of toShareMedia for its five names; any other platform reports its enum name, and
   * null reports an empty string.
   */
  private fun platformName(platform: SHARE_MEDIA?): String {
    return when (platform) {
      SHARE_MEDIA.WEIXIN -> "weixin"
      SHARE_MEDIA.WEIXIN_CIRCLE -> "weixin_circle"
      SHARE_MEDIA.QQ -> "qq"
      SHARE_MEDIA.QZONE -> "qzone"
      SHARE_MEDIA.SINA -> "sina"
      else -> platform?.name ?: ""
    }
  }

  /**
   * The first decode reads only the image size. The sample size then doubles until both sides fit
   * in 160 px: a 1200×800 image goes through 1, 2 and 4 to 8, decoding to about 150×100. For a
   * non-image the sizes stay -1, the loop does not run, the second decode returns null, and so
   * does this method.
   */
  private fun createShareThumbnail(activity: Activity, imageFile: File): UMImage? {
    return try {
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(imageFile.absolutePath, bounds)

      var sampleSize = 1
      val maxSize = 160
      while (bounds.outWidth / sampleSize > maxSize || bounds.outHeight / sampleSize > maxSize) {
        sampleSize *= 2
      }

      val decodeOptions = BitmapFactory.Options().apply {
        inSampleSize = sampleSize.coerceAtLeast(1)
      }
      val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath, decodeOptions) ?: return null
      UMImage(activity, bitmap)
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Same two-pass decode as createShareThumbnail with a 2048 px limit, but a failed size read
   * returns null up front. A 5000×3000 image goes through 1 and 2 to 4, giving about 1250×750; a
   * 1000×800 image keeps sample size 1 and full size.
   */
  private fun decodeShareBitmap(imageFile: File): Bitmap? {
    return try {
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(imageFile.absolutePath, bounds)
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

      var sampleSize = 1
      val maxSize = 2048
      while (bounds.outWidth / sampleSize > maxSize || bounds.outHeight / sampleSize > maxSize) {
        sampleSize *= 2
      }

      val decodeOptions = BitmapFactory.Options().apply {
        inSampleSize = sampleSize.coerceAtLeast(1)
      }
      BitmapFactory.decodeFile(imageFile.absolutePath, decodeOptions)
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Matching is exact and case-sensitive; any other value, such as "QQ" or an empty string, falls
   * back to WEIXIN.
   */
  internal fun toShareMedia(platform: String): SHARE_MEDIA {
    return when (platform) {
      "weixin" -> SHARE_MEDIA.WEIXIN
      "qq" -> SHARE_MEDIA.QQ
      "sina" -> SHARE_MEDIA.SINA
      "qzone" -> SHARE_MEDIA.QZONE
      "weixin_circle" -> SHARE_MEDIA.WEIXIN_CIRCLE
      else -> SHARE_MEDIA.WEIXIN
    }
  }

  /**
   * Moments is posted through the WeChat app, so its install check asks about WEIXIN; other names
   * map as in toShareMedia.
   */
  private fun toInstallProbeShareMedia(platform: String): SHARE_MEDIA {
    if (platform == "weixin_circle") return SHARE_MEDIA.WEIXIN
    return toShareMedia(platform)
  }

  /**
   * Prefers the parsed message with its code: code "1" and msg "fail" give "fail (code=1)". A code
   * without a message gives the generic text with the code, and with no code, even if a message
   * exists, the raw string is returned unchanged.
   */
  internal fun verifyErrorMessage(parsed: UMTokenRet?, raw: String): String {
    val code = parsed?.code ?: ""
    val msg = parsed?.msg ?: ""
    return when {
      code.isNotEmpty() && msg.isNotEmpty() -> "$msg (code=$code)"
      code.isNotEmpty() -> "UMeng verify failed (code=$code)"
      else -> raw
    }
  }

  /**
   * A missing or non-number timeoutMs uses the fallback, and the result is clamped to 1000–30000
   * ms: 500 becomes 1000, 60000 becomes 30000, and 8000 stays.
   */
  internal fun verifyTimeoutMs(config: Map<String, Any?>, fallback: Int): Int {
    val timeout = (config["timeoutMs"] as? Number)?.toInt() ?: fallback
    return timeout.coerceIn(1000, 30000)
  }

  /**
   * Builds a flat 48 dp bar with a centred title and a back button over its start edge, to
   * register as a custom view on the auth page. The back button closes through the given helper,
   * so the config must be built for the helper that shows the page.
   */
  internal fun buildVerifyNavConfig(
    config: Map<String, Any?>,
    helper: UMVerifyHelper
  ): UMAuthRegisterViewConfig {
    fun str(key: String, fallback: String): String = config[key] as? String ?: fallback
    fun color(key: String, fallback: Int): Int {
      val value = config[key] as? String ?: return fallback
      return try {
        Color.parseColor(value)
      } catch (_: Exception) {
        fallback
      }
    }

    fun density(): Float = context.resources.displayMetrics.density

    // Truncates: 48 dp at density 2.625 is 126 px.
    fun dp(value: Int): Int = (value * density()).toInt()

    val navColor = color("navColor", Color.WHITE)
    val navTitleColor = color("navTitleColor", Color.parseColor("#222222"))

    val navHeight = dp(48)
    // Zero elevation and translationZ keep the bar flat, with no shadow over the page below.
    val navTitleBar = FrameLayout(context).apply {
      setBackgroundColor(navColor)
      layoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        navHeight
      )
      elevation = 0f
      translationZ = 0f
    }

    // The title spans the full width with centred gravity, so it stays centred on screen and the
    // FrameLayout simply draws the back button over it. includeFontPadding off keeps the text
    // vertically centred in the bar.
    val navTitle = TextView(context).apply {
      text = str("navTitle", "一键登录")
      setTextColor(navTitleColor)
      textSize = 17f
      gravity = Gravity.CENTER
      includeFontPadding = false
    }
    navTitleBar.addView(
      navTitle,
      FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        navHeight
      )
    )

    val backButton = ImageButton(context).apply {
      setImageDrawable(createBackArrowDrawable(navTitleColor))
      background = null
      scaleType = ImageView.ScaleType.CENTER
      contentDescription = "返回"
      // Closes the page and rejects any pending token promise with UMENG_VERIFY_DISMISSED. No
      // delay is passed, so the rejection runs during this click, before the posted quitLoginPage
      // does.
      setOnClickListener {
        dismissVerifyPage(helper, "UMENG_VERIFY_DISMISSED", "User dismissed (code=700000)")
      }
    }
    // A 48 dp square at the start edge, 2 dp in, with the arrow centred inside it.
    navTitleBar.addView(
      backButton,
      FrameLayout.LayoutParams(dp(48), navHeight).apply {
        leftMargin = dp(2)
        gravity = Gravity.START
      }
    )

    // The bar is handed over in a register view config with root view id 0.
    return UMAuthRegisterViewConfig.Builder()
      .setRootViewId(0)
      .setView(navTitleBar)
      .build()
  }

  /**
   * Draws a left-pointing chevron into a 24 dp square bitmap, never smaller than 24 px, so the
   * icon keeps its size on low-density screens. The path runs from (16, 4) to (8, 12) to (16, 20)
   * in dp, with a 2 dp round-capped stroke in the given tint.
   */
  private fun createBackArrowDrawable(tint: Int): BitmapDrawable {
    val density = context.resources.displayMetrics.density
    val size = (24 * density).toInt().coerceAtLeast(24)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = tint
      style = Paint.Style.STROKE
      strokeWidth = 2f * density
      strokeCap = Paint.Cap.ROUND
      strokeJoin = Paint.Join.ROUND
    }
    val path = Path().apply {
      moveTo(16f * density, 4f * density)
      lineTo(8f * density, 12f * density)
      lineTo(16f * density, 20f * density)
    }
    canvas.drawPath(path, paint)
    return BitmapDrawable(context.resources, bitmap)
  }

  /**
   * Draws into a square of the smaller bound side, centred in the bounds; empty bounds draw
   * nothing. Corner radius is 24% of the side and the base stroke 6% of it, at least 1 px: a 60 px
   * side gives stroke 3.6, radius 14.4 and tick stroke 4.86.
   */
  private fun createVerifyCheckboxDrawable(tint: Int, checked: Boolean): Drawable {
    return object : Drawable() {
      override fun draw(canvas: Canvas) {
        val bounds = bounds
        val size = minOf(bounds.width(), bounds.height())
        if (size <= 0) return

        val left = bounds.exactCenterX() - size / 2f
        val top = bounds.exactCenterY() - size / 2f
        val right = left + size
        val bottom = top + size
        val strokeWidth = maxOf(1f, size * 0.06f)

        // Checked: a filled rounded square in the tint with a white tick whose points sit at fixed
        // fractions of the side, so it scales with the bounds.
        if (checked) {
          val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = tint
            style = Paint.Style.FILL
          }
          canvas.drawRoundRect(
            left,
            top,
            right,
            bottom,
            size * 0.24f,
            size * 0.24f,
            boxPaint
          )

          val checkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth * 1.35f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
          }
          val path = Path().apply {
            moveTo(left + size * 0.27f, top + size * 0.52f)
            lineTo(left + size * 0.44f, top + size * 0.69f)
            lineTo(left + size * 0.75f, top + size * 0.32f)
          }
          canvas.drawPath(path, checkPaint)
        } else {
          val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = tint
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
          }
          // Unchecked: only an outline, inset by the stroke width so the stroke, centred on the
          // edge, is not clipped at the bounds.
          val inset = strokeWidth
          canvas.drawRoundRect(
            left + inset,
            top + inset,
            right - inset,
            bottom - inset,
            size * 0.24f,
            size * 0.24f,
            strokePaint
          )
        }
      }

      /**
       * Alpha and color filters are ignored, so the colors drawn are always the given tint and
       * white; getOpacity reports TRANSLUCENT because the corners stay transparent.
       */
      override fun setAlpha(alpha: Int) {
      }

      override fun setColorFilter(colorFilter: ColorFilter?) {
      }

      @Deprecated("Deprecated in Java")
      override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT

      /**
       * 24 dp in pixels, e.g. 72 px at density 3.0.
       */
      override fun getIntrinsicWidth(): Int = (24 * context.resources.displayMetrics.density).toInt()

      override fun getIntrinsicHeight(): Int = (24 * context.resources.displayMetrics.density).toInt()
    }
  }

  /**
   * quitLoginPage is always posted, even from the main thread, and any throw from it is swallowed.
   * With the default delay of 0 the pending token promise is rejected on the calling thread before
   * the page has closed; a positive promiseDelayMs moves the rejection onto the main thread after
   * that many ms.
   */
  internal fun dismissVerifyPage(
    helper: UMVerifyHelper,
    code: String,
    message: String,
    promiseDelayMs: Long = 0L
  ) {
    // 授权页须在主线程关闭
    mainHandler.post {
      try {
        helper.quitLoginPage()
      } catch (_: Throwable) {
      }
    }
    rejectVerifyPromise(code, message, promiseDelayMs)
  }

  /**
   * The field is cleared at once, even when the rejection is delayed, so a second call inside the
   * delay finds nothing and only the first caller's code and message reach JS. With no pending
   * promise the runnable does nothing, and any throw from reject is swallowed.
   */
  internal fun rejectVerifyPromise(code: String, message: String, delayMs: Long = 0L) {
    val promise = verifyTokenPromise
    verifyTokenPromise = null
    val reject = Runnable {
      if (promise != null) {
        try {
          promise.reject(code, message, null)
        } catch (_: Throwable) {
        }
      }
    }
    if (delayMs > 0) {
      mainHandler.postDelayed(reject, delayMs)
    } else {
      reject.run()
    }
  }

  /**
   * Uses ctx when it is an Activity, else the current activity; with neither, or when no TextView
   * shows exactly verifyLoginButtonText, it does nothing. A fresh 13 dp rounded background in the
   * enabled or disabled color replaces whatever the button had, including the state list from
   * buildVerifyUIConfig; the text color is the same in both states.
   */
  internal fun applyVerifyLoginButtonState(ctx: Context, checked: Boolean) {
    val activity = ctx as? Activity ?: currentActivity ?: return
    val root = activity.window.decorView
    val loginButton = findTextViewByText(root, verifyLoginButtonText) ?: return
    val backgroundColor = if (checked) verifyLoginButtonColor else verifyLoginButtonDisabledColor
    loginButton.background = GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      cornerRadius = 13f * activity.resources.displayMetrics.density
      setColor(backgroundColor)
    }
    loginButton.setTextColor(verifyLoginButtonTextColor)
  }

  /**
   * Depth-first and pre-order: a view is tested before its children, and the first exact match is
   * returned. Buttons are TextViews, so a button with that text is found; a text differing in
   * spacing or case is not.
   */
  private fun findTextViewByText(view: View, text: String): TextView? {
    if (view is TextView && view.text?.toString() == text) {
      return view
    }
    if (view is ViewGroup) {
      for (i in 0 until view.childCount) {
        findTextViewByText(view.getChildAt(i), text)?.let { return it }
      }
    }
    return null
  }

  /**
   * AsyncFunction blocks settle a promise, while Function blocks return a value directly; most
   * Function blocks catch every Throwable and report through OperationResult instead of throwing.
   */
  override fun definition() = ModuleDefinition {
    Name("ExpoUmengFull")
    Events("onPushToken", "onPushMessage", "onNotificationClick", "onLinkReceived")
    // The channel passes through the channel provider's resolve before it reaches preInit.
    AsyncFunction("preInit") { appKey: String, channel: String, promise: Promise ->
      UMConfigure.preInit(context, appKey, channelProvider.resolve(channel))
      promise.resolve(null)
    }
    // A missing appKey is passed as an empty string and a missing channel as null to the provider;
    // logging is switched before init so init's own output follows the debug flag. Push handlers
    // go through runOnMain, so when called off the main thread the promise may resolve before they
    // are in place.
    AsyncFunction("init") { config: Map<String, Any?>, promise: Promise ->
      val appKey = config["appKey"] as? String ?: ""
      val channel = channelProvider.resolve(config["channel"] as? String)
      val pushSecret = config["pushSecret"] as? String
      val debug = config["debug"] as? Boolean ?: false
      UMConfigure.setLogEnabled(debug)
      UMConfigure.init(
        context,
        appKey,
        channel,
        UMConfigure.DEVICE_TYPE_PHONE,
        pushSecret
      )
      MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
      runOnMain { registerPushHandlers() }
      promise.resolve(null)
    }
    AsyncFunction("getChannel") { promise: Promise ->
      promise.resolve(channelProvider.resolve())
    }
    AsyncFunction("submitPolicyGrantResult") { isGranted: Boolean, promise: Promise ->
      UMConfigure.submitPolicyGrantResult(context, isGranted)
      promise.resolve(null)
    }
    // The promise resolves right after register is called, before any token exists; the token
    // arrives later only as an onPushToken event, and a registration failure produces neither an
    // event nor a rejection.
    AsyncFunction("registerPush") { promise: Promise ->
      val pushAgent = PushAgent.getInstance(context)
      pushAgent.register(object : UPushRegisterCallback {
        override fun onSuccess(deviceToken: String) {
          sendEvent(
            "onPushToken",
            mapOf(
              "platform" to "android",
              "token" to deviceToken,
              "tokenType" to "device"
            )
          )
        }

        override fun onFailure(code: String?, message: String?) {
        }
      })
      pushAgent.onAppStart()
      promise.resolve(null)
    }
    // Reads the registration id the agent holds at this moment; null is returned as an empty
    // string.
    AsyncFunction("getDeviceToken") { promise: Promise ->
      val token = PushAgent.getInstance(context).registrationId
      promise.resolve(mapOf("token" to (token ?: "")))
    }
    // Read-once: the stored payload is returned wrapped as {payload} and cleared, so a second call
    // resolves null. It holds whichever click came last, not necessarily the one that opened the
    // app.
    AsyncFunction("getInitialNotification") { promise: Promise ->
      val payload = pendingInitialNotification
      pendingInitialNotification = null
      promise.resolve(payload?.let { mapOf("payload" to it) })
    }
    // Settles only when the agent calls back; failure rejects with BIND_ALIAS_FAILED and the
    // agent's message. addAlias, by contrast, reports success as soon as the call returns.
    AsyncFunction("bindAlias") { alias: String, type: String, promise: Promise ->
      PushAgent.getInstance(context).addAlias(alias, type, object : UPushAliasCallback {
        override fun onMessage(isSuccess: Boolean, message: String?) {
          if (isSuccess) {
            promise.resolve(null)
          } else {
            promise.reject("BIND_ALIAS_FAILED", message, null)
          }
        }
      })
    }
    AsyncFunction("unbindAlias") { alias: String, type: String, promise: Promise ->
      PushAgent.getInstance(context).deleteAlias(alias, type, object : UPushAliasCallback {
        override fun onMessage(isSuccess: Boolean, message: String?) {
          if (isSuccess) {
            promise.resolve(null)
          } else {
            promise.reject("UNBIND_ALIAS_FAILED", message, null)
          }
        }
      })
    }
    // A null or empty label uses the overload without a label.
    AsyncFunction("onEvent") { eventId: String, label: String?, promise: Promise ->
      if (label.isNullOrEmpty()) {
        MobclickAgent.onEvent(context, eventId)
      } else {
        MobclickAgent.onEvent(context, eventId, label)
      }
      promise.resolve(null)
    }
    // Every value is sent as its toString() text and null as an empty string: {ok: true, note:
    // null} becomes {ok: "true", note: ""}.
    AsyncFunction("onEventWithMap") { eventId: String, properties: Map<String, Any?>, promise: Promise ->
      MobclickAgent.onEventObject(context, eventId, properties.mapValues { it.value?.toString() ?: "" })
      promise.resolve(null)
    }
    AsyncFunction("onPageStart") { pageName: String, promise: Promise ->
      PageStartFunction(arrayOf(pageName), promise)
    }
    AsyncFunction("onPageEnd") { pageName: String, promise: Promise ->
      PageEndFunction(arrayOf(pageName), promise)
    }
    // A null or empty provider uses the single-argument sign-in.
    AsyncFunction("signIn") { userId: String, provider: String?, promise: Promise ->
      if (provider.isNullOrEmpty()) {
        MobclickAgent.onProfileSignIn(userId)
      } else {
        MobclickAgent.onProfileSignIn(provider, userId)
      }
      promise.resolve(null)
    }
    AsyncFunction("signOut") { promise: Promise ->
      ProfileSignOffAsync()(emptyArray(), promise)
    }
    // A null UMID is reported as an empty string.
    AsyncFunction("getDeviceInfo") { promise: Promise ->
      val deviceId = UMConfigure.getUMIDString(context)
      promise.resolve(mapOf("deviceId" to (deviceId ?: "")))
    }
    // Crash reporting: a crash kills the process once it is reported.
    AsyncFunction("initAPM") { promise: Promise ->
      EnableKillProcessAfterCrashFunction(emptyArray(), promise)
    }
    // Logged to crash reporting as a custom log of the given type.
    AsyncFunction("reportError") { type: String, message: String, promise: Promise ->
      CustomLogFunction()(arrayOf(type, message), promise)
    }
    AsyncFunction("setUserIdentifier") { identifier: String, promise: Promise ->
      ProfileSignInFunction()(arrayOf(identifier), promise)
    }
    // Resolves, then crashes a new thread for crash reporting to catch.
    AsyncFunction("triggerTestCrash") { promise: Promise ->
      TestCrashFunction(emptyArray(), promise)
    }
    // Each platform is configured only when its id or key is a string, and its secret then
    // defaults to an empty string. The three file provider authorities are always set, all to the
    // same value.
    AsyncFunction("initShare") { config: Map<String, Any?>, promise: Promise ->
      val wxAppId = config["wxAppId"] as? String
      if (wxAppId != null) {
        PlatformConfig.setWeixin(wxAppId, config["wxAppSecret"] as? String ?: "")
      }
      val qqAppId = config["qqAppId"] as? String
      if (qqAppId != null) {
        PlatformConfig.setQQZone(qqAppId, config["qqAppKey"] as? String ?: "")
      }
      val sinaAppKey = config["sinaAppKey"] as? String
      if (sinaAppKey != null) {
        PlatformConfig.setSinaWeibo(
          sinaAppKey,
          config["sinaAppSecret"] as? String ?: "",
          config["sinaRedirectUrl"] as? String ?: "https://sns.whalecloud.com"
        )
      }
      // A blank or whitespace-only fileProvider counts as missing: "  " falls back to the
      // package-derived default.
      val fileProviderAuthority = (config["fileProvider"] as? String)?.ifBlank { null }
        ?: defaultFileProviderAuthority
      PlatformConfig.setWXFileProvider(fileProviderAuthority)
      PlatformConfig.setQQFileProvider(fileProviderAuthority)
      PlatformConfig.setSinaFileProvider(fileProviderAuthority)
      promise.resolve(null)
    }
    // Without a current activity the answer is false rather than an error, so JS cannot tell a
    // missing app from a missing activity.
    AsyncFunction("isInstalled") { platform: String, promise: Promise ->
      val activity = currentActivity
      if (activity == null) {
        promise.resolve(false)
      } else {
        promise.resolve(UMShareAPI.get(context).isInstall(activity, toInstallProbeShareMedia(platform)))
      }
    }
    // Early failures resolve with success false and an error, without the platform and stage
    // fields that promiseShareListener and tryShare add. Media is built on the calling thread; the
    // share itself goes to ShareWebTask on the activity's UI thread.
    AsyncFunction("shareWeb") { payload: Map<String, Any?>, promise: Promise ->
      val activity = currentActivity
      if (activity == null) {
        promise.resolve(
          mapOf(
            "success" to false,
            "error" to "No current activity"
          )
        )
        return@AsyncFunction
      }
      val platform = payload["platform"] as? String ?: "weixin"
      val title = payload["title"] as? String ?: ""
      val description = payload["description"] as? String ?: ""
      val targetUrl = payload["targetUrl"] as? String ?: ""
      val thumbUrl = payload["thumbUrl"] as? String
      // targetUrl defaults to an empty string rather than failing; a thumbnail is attached only
      // for a non-empty thumbUrl, loaded as a URL image.
      val web = UMWeb(targetUrl).apply {
        setTitle(title)
        setDescription(description)
        if (!thumbUrl.isNullOrEmpty()) {
          setThumb(UMImage(activity, thumbUrl))
        }
      }
      activity.runOnUiThread(ShareWebTask(this@UmengFullModule, promise, activity, platform, web))
    }
    // Same no-activity handling as shareWeb; platform and text go unchanged to ShareTextTask on
    // the UI thread.
    AsyncFunction("shareText") { platform: String, text: String, promise: Promise ->
      val activity = currentActivity
      if (activity == null) {
        promise.resolve(
          mapOf(
            "success" to false,
            "error" to "No current activity"
          )
        )
        return@AsyncFunction
      }
      activity.runOnUiThread(ShareTextTask(this@UmengFullModule, promise, activity, platform, text))
    }
    // Checks run in order and each resolves with its own error: no activity, blank imageUri, then
    // for local paths a missing file and an undecodable image.
    AsyncFunction("shareImage") { payload: Map<String, Any?>, promise: Promise ->
      val activity = currentActivity
      if (activity == null) {
        promise.resolve(
          mapOf(
            "success" to false,
            "error" to "No current activity"
          )
        )
        return@AsyncFunction
      }
      val platform = payload["platform"] as? String ?: "weixin"
      val imageUri = payload["imageUri"] as? String ?: ""
      if (imageUri.isBlank()) {
        promise.resolve(
          mapOf(
            "success" to false,
            "error" to "Missing imageUri"
          )
        )
        return@AsyncFunction
      }

      // Local files are decoded here; anything else is handed to UMImage as a URL.
      val image = if (imageUri.startsWith("file://") || imageUri.startsWith("/")) {
        val parsedPath = if (imageUri.startsWith("file://")) {
          Uri.parse(imageUri).path ?: imageUri.removePrefix("file://")
        } else {
          imageUri
        }
        val imageFile = File(parsedPath)
        if (!imageFile.exists()) {
          promise.resolve(
            mapOf(
              "success" to false,
              "error" to "Image file not found"
            )
          )
          return@AsyncFunction
        }
        // The shared bitmap is at most 2048 px per side; a thumbnail of at most 160 px is added
        // when it decodes, and sharing goes on without one when it does not.
        val shareBitmap = decodeShareBitmap(imageFile)
        if (shareBitmap == null) {
          promise.resolve(
            mapOf(
              "success" to false,
              "error" to "Image file cannot be decoded"
            )
          )
          return@AsyncFunction
        }
        UMImage(activity, shareBitmap).apply {
          createShareThumbnail(activity, imageFile)?.let { setThumb(it) }
        }
      } else {
        // Anything not a file path, such as a content or web URI, goes to UMImage as a URL string
        // untouched.
        UMImage(activity, imageUri)
      }

      activity.runOnUiThread(ShareImageTask(this@UmengFullModule, promise, platform, activity, image))
    }
    AsyncFunction("initLink") { promise: Promise ->
      // Keeps the latest link or install result for getInitialLink and also pushes it to listeners
      // that are already subscribed.
      MobclickLink.getInstallParams(context, PendingLinkListener(this@UmengFullModule))
      promise.resolve(null)
    }
    // Resolves null until a link result has been stored.
    AsyncFunction("getInitialLink") { promise: Promise ->
      promise.resolve(pendingLink)
    }
    // The string is parsed with Uri.parse without validation; the result is reported through
    // EventLinkListener, and the promise resolves immediately.
    AsyncFunction("openLink") { url: String, promise: Promise ->
      MobclickLink.handleUMLinkURI(context, Uri.parse(url), EventLinkListener(this@UmengFullModule))
      promise.resolve(null)
    }
    // One listener serves both checkEnvAvailable and getVerifyToken, so each callback works out
    // which pending promise it belongs to. Verify calls made before the helper is stored reject.
    AsyncFunction("initVerify") { secret: String, promise: Promise ->
      runOnMain(InitVerifyTask(this@UmengFullModule, secret, promise))
    }
    // Runs on the main thread. The stored promise is not settled here; it waits for the helper's
    // environment result.
    AsyncFunction("checkEnvAvailable") { promise: Promise ->
      runOnMain {
        val activeHelper = verifyHelper
        if (activeHelper == null) {
          promise.reject(
            "VERIFY_NOT_INITIALIZED",
            "Call initVerify before checkEnvAvailable.",
            null
          )
          return@runOnMain
        }
        verifyEnvPromise = promise
        activeHelper.checkEnvAvailable(UMVerifyHelper.SERVICE_TYPE_LOGIN)
      }
    }
    AsyncFunction("accelerateLoginPage") { options: Map<String, Any>, promise: Promise ->
      runOnMain(AccelerateVerifyTask(this@UmengFullModule, promise, options))
    }
    AsyncFunction("getVerifyToken") { options: Map<String, Any>, promise: Promise ->
      runOnMain(LaunchVerifyTask(this@UmengFullModule, promise, options))
    }
    AsyncFunction("quitLoginPage") { promise: Promise ->
      runOnMain(DismissVerifyTask(this@UmengFullModule, promise))
    }
    OnActivityResult(ActivityResultHandler())

    // Synchronous and unguarded: a missing host BuildConfig class or UMENG_ANDROID_PROGUARD field
    // throws straight to JS. Unqualified BuildConfig is this module's own class in
    // expo.modules.umeng, while the proguard flag is read from the host app's BuildConfig named
    // after its package.
    Function("getNativeStatus") {
      val app = context.applicationContext
      val bundle = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
      val proguard = Class.forName("${context.packageName}.BuildConfig").getField("UMENG_ANDROID_PROGUARD").getBoolean(null)
      // Manifest meta-data wins over the module's BuildConfig; the file provider authority falls
      // back further to the package-derived default when the BuildConfig value is blank.
      // sdkInstalled and initialized are constants and do not reflect any call made so far.
      mapOf(
        "platform" to "android",
        "sdkInstalled" to true,
        "initialized" to true,
        "appKey" to (bundle?.getString(META_APP_KEY) ?: BuildConfig.UMENG_APP_KEY),
        "channel" to (bundle?.getString(META_CHANNEL) ?: BuildConfig.UMENG_CHANNEL),
        "androidMessageSecret" to if (BuildConfig.UMENG_ANDROID_MESSAGE_SECRET.isNullOrBlank()) DEFAULT_MESSAGE_SECRET else BuildConfig.UMENG_ANDROID_MESSAGE_SECRET,
        "androidFileProviderAuthority" to (bundle?.getString(META_FILE_PROVIDER_AUTHORITY) ?: BuildConfig.UMENG_ANDROID_FILE_PROVIDER_AUTHORITY.ifBlank { defaultFileProviderAuthority }),
        "androidProguardEnabled" to proguard
      )
    }

    // Installs the push handlers on the caller's thread, unlike init, then reports app start; a
    // thrown error becomes a failure result.
    Function("initPush") {
      try {
        registerPushHandlers()
        PushAgent.getInstance(context).onAppStart()
        OperationResult.success()
      } catch (e: Throwable) {
        OperationResult.failure(e.message ?: "Umeng push init failed")
      }
    }

    // Uses the init overload without app key or channel, after the push handlers are installed.
    Function("commonInit") {
      try {
        registerPushHandlers()
        UMConfigure.init(context, UMConfigure.DEVICE_TYPE_PHONE, null)
        PushAgent.getInstance(context).onAppStart()
        OperationResult.success()
      } catch (e: Throwable) {
        OperationResult.failure(e.message ?: "Umeng common init failed")
      }
    }

    // Success means only that addAlias returned without throwing; the agent's outcome is not
    // awaited, unlike bindAlias.
    Function("addAlias") { alias: String, type: String ->
      try {
        PushAgent.getInstance(context).addAlias(alias, type)
        OperationResult.success()
      } catch (e: Throwable) {
        OperationResult.failure(e.message ?: "Umeng add alias failed")
      }
    }

    Function("removeAlias") { alias: String, type: String ->
      try {
        PushAgent.getInstance(context).deleteAlias(alias, type)
        OperationResult.success()
      } catch (e: Throwable) {
        OperationResult.failure(e.message ?: "Umeng remove alias failed")
      }
    }

    // Drops any stored click payload, so getInitialNotification resolves null afterwards.
    Function("clearInitialNotification") {
      pendingInitialNotification = null
    }

    // Fetches the helper with a null listener and calls login(); any throw becomes a failure
    // result.
    Function("preVerifyPhoneLogin") {
      try {
        UMVerifyHelper.getInstance(context, null).login()
        OperationResult.success()
      } catch (e: Throwable) {
        OperationResult.failure(e.message ?: "Umeng verify preload failed")
      }
    }

    // Order matters: the click listener is set first, old register configs are removed so repeated
    // setup does not stack them, buildVerifyUIConfig runs before the button hook so the hook reads
    // fresh text and colors, and the UI config is applied before the custom view is registered.
    // Success is returned before accelerateLoginPage reports back.
    Function("setupVerifyLoginPage") { config: Map<String, Any> ->
      try {
        val helper = UMVerifyHelper.getInstance(context, null)
        // Click codes are upper-cased with the root locale, so any code containing close in any
        // case, such as "close_btn", removes both register configs and hides the loading view.
        helper.setUIClickListener(UMAuthClickListener { code, _ ->
          val normalized = code?.uppercase(Locale.ROOT) ?: ""
          Log.d(TAG, "Verify click: $normalized")
          if (normalized.contains("CLOSE")) {
            helper.removeAuthRegisterXmlConfig()
            helper.removeAuthRegisterViewConfig()
            helper.hideLoginLoading()
          }
        })
        helper.removeAuthRegisterXmlConfig()
        helper.removeAuthRegisterViewConfig()
        val uiConfig = buildVerifyUIConfig(config)
        // Called with the registered view; anything that is not a Button is left alone. The
        // restyling is posted to the main thread and uses the text and colors stored by
        // buildVerifyUIConfig.
        val elementsConfig = UMCustomInterface { ctx, customView ->
          val button = customView as? Button ?: return@UMCustomInterface
          runOnMain {
            val scale = ctx.resources.displayMetrics.density
            val backgroundDrawable =
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ctx.getDrawable(com.umeng.umverify.R.drawable.my_button_bg_normal)
              } else {
                ctx.resources.getDrawable(com.umeng.umverify.R.drawable.my_button_bg_normal)
              }
            button.text = verifyLoginButtonText
            button.setTextColor(verifyLoginButtonTextColor)
            button.textSize = 16f
            button.typeface = Typeface.DEFAULT_BOLD
            button.isAllCaps = false
            button.setBackgroundResource(0)
            button.background = backgroundDrawable
            // Sizes are dp rounded to pixels: at density 3.0 the button is 150 px high (50 × 3 +
            // 0.5, truncated), with 96 px side margins and an 870 px top margin.
            button.layoutParams =
              RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (50 * scale + 0.5f).toInt()
              ).apply {
                val margin = (32 * scale + 0.5f).toInt()
                setMargins(margin, (290 * scale + 0.5f).toInt(), margin, 0)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
              }
          }
        }
        helper.setAuthUIConfig(uiConfig)
        // A plain empty View is registered under the SDK's mainRL root; it carries the custom
        // interface that restyles the button.
        helper.addAuthRegistViewConfig("umeng_one_button", UMAuthRegisterViewConfig.Builder().setView(View(context)).setRootViewId(com.umeng.umverify.R.id.mainRL).setCustomInterface(elementsConfig).build())
        // Replaces any earlier token listener with one that ignores results, so tokens arriving
        // after setup are dropped until startPhoneVerify installs its own.
        helper.setAuthListener(object : UMTokenResultListener {
          override fun onTokenSuccess(data: String?) = Unit
          override fun onTokenFailed(data: String?) = Unit
        })
        // Only a failed preload is logged; the outcome is not reported to JS.
        helper.accelerateLoginPage(verifyAccelerateTimeoutMs) { ok ->
          if (!ok) {
            Log.d(TAG, "Verify accelerate not ready")
          }
        }
        OperationResult.success()
      } catch (e: Throwable) {
        OperationResult.failure(e.message ?: "Umeng verify page setup failed")
      }
    }

    // Each call installs a listener bound to its own promise, replacing any earlier one, then asks
    // for a token with verifyTokenTimeoutMs.
    AsyncFunction("startPhoneVerify") { promise: Promise ->
      try {
        val helper = UMVerifyHelper.getInstance(context, null)
        helper.setAuthListener(object : UMTokenResultListener {
          override fun onTokenSuccess(data: String?) {
            runCatching {
              // A null payload parses as an empty object and so ends with ERR_VERIFY_TOKEN;
              // invalid JSON ends with ERR_VERIFY_PARSE. The return is allowed because runCatching
              // is inline: it leaves onTokenSuccess right after rejecting.
              val json = JSONObject(data ?: "{}")
              val token = json.optString("token", "")
              if (token.isBlank()) {
                promise.reject("ERR_VERIFY_TOKEN", "Verify token is empty", null)
                return
              }
              promise.resolve(
                mapOf(
                  "token" to token,
                  "operatorType" to json.optString("operatorType", "")
                )
              )
            }.onFailure { promise.reject("ERR_VERIFY_PARSE", it.message, it) }
          }

          // The raw failure payload becomes the rejection message.
          override fun onTokenFailed(data: String?) {
            promise.reject("ERR_VERIFY_FAILED", data ?: "verify token failed", null)
          }
        })
        helper.getLoginToken(context, verifyTokenTimeoutMs)
      } catch (e: Throwable) {
        promise.reject("ERR_VERIFY_START", e.message, e)
      }
    }

    // Runs every step on the caller's thread in this order; a throw at any step skips the rest and
    // becomes a failure result.
    Function("finishPhoneVerify") {
      try {
        val helper = UMVerifyHelper.getInstance(context, null)
        helper.hideLoginLoading()
        helper.removeAuthRegisterXmlConfig()
        helper.removeAuthRegisterViewConfig()
        helper.quitLoginPage()
        OperationResult.success()
      } catch (e: Throwable) {
        OperationResult.failure(e.message ?: "Failed to finish verify page")
      }
    }

    // The no-op listener goes in first, so results produced while the page quits reach no earlier
    // promise. The promise resolves on the main thread after verifyPageExitSettleMs; a throw from
    // the steps before rejects at once with ERR_VERIFY_QUIT.
    AsyncFunction("closePhoneVerify") { promise: Promise ->
      try {
        val helper = UMVerifyHelper.getInstance(context, null)
        helper.setAuthListener(object : UMTokenResultListener {
          override fun onTokenSuccess(data: String?) = Unit
          override fun onTokenFailed(data: String?) = Unit
        })
        helper.quitLoginPage()
        helper.removeAuthRegisterXmlConfig()
        helper.removeAuthRegisterViewConfig()
        mainHandler.postDelayed({ promise.resolve(null) }, verifyPageExitSettleMs)
      } catch (e: Throwable) {
        promise.reject("ERR_VERIFY_QUIT", e.message, e)
      }
    }

    // A blank appId falls back to the module's WECHAT_APP_ID; if both are blank a failure result
    // is returned without touching the WeChat SDK. The SDK is reached by reflection, so class and
    // method names must match it exactly.
    Function("registerWeChat") { appId: String, universalLink: String ->
      try {
        val weChatId = appId.ifBlank { BuildConfig.WECHAT_APP_ID }
        if (weChatId.isBlank()) {
          OperationResult.failure("WeChat appId is empty")
        } else {
          val wxApiClass = Class.forName("com.tencent.mm.opensdk.openapi.IWXAPI")
          val factoryClass = Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory")
          val createApi = factoryClass.getMethod("createWXAPI", Context::class.java, String::class.java)
          val wxApi = createApi.invoke(null, context, weChatId)
          val registerApp = wxApiClass.getMethod("registerApp", String::class.java)
          registerApp.invoke(wxApi, weChatId)
          OperationResult.success()
        }
      } catch (_: Throwable) {
        OperationResult.success()
      }
    }

    // Always uses the module's WECHAT_APP_ID and registers it before each send. The promise
    // resolves as soon as sendReq returns true; no later response from WeChat is awaited here.
    AsyncFunction("shareToWeChat") { sceneKey: String, title: String, description: String, message: String, webpageUrl: String, promise: Promise ->
      try {
        val weChatId = BuildConfig.WECHAT_APP_ID
        if (weChatId.isBlank()) {
          promise.reject("ERR_WECHAT_APPID", "WeChat appId is empty", null)
          return@AsyncFunction
        }
        val wxApiClass = Class.forName("com.tencent.mm.opensdk.openapi.IWXAPI")
        val wxMediaMessageClass = Class.forName("com.tencent.mm.opensdk.modelmsg.WXMediaMessage")
        val wxWebpageObjectClass = Class.forName("com.tencent.mm.opensdk.modelmsg.WXWebpageObject")
        val wxTextObjectClass = Class.forName("com.tencent.mm.opensdk.modelmsg.WXTextObject")
        val sendReqClass = Class.forName("com.tencent.mm.opensdk.modelmsg.SendMessageToWX\$Req")
        val factoryClass = Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory")
        val createApi = factoryClass.getMethod("createWXAPI", Context::class.java, String::class.java)
        val wxApi = createApi.invoke(null, context, weChatId)
        val registerApp = wxApiClass.getMethod("registerApp", String::class.java)
        registerApp.invoke(wxApi, weChatId)

        val mediaMessage: Any
        // Scene keys are matched case-insensitively. "weblink" and "miniapp" share a webpage,
        // "image" shares the launcher icon as an image with the same icon as its thumbnail, and any
        // other key shares text.
        when (sceneKey.lowercase(Locale.ROOT)) {
          "image" -> {
            mediaMessage = wxMediaMessageClass.getDeclaredConstructor().newInstance()
            // The launcher icon is encoded as PNG, for which the quality value 90 has no effect.
            // If decodeResource returns null, compress throws and the outer catch rejects with
            // ERR_WECHAT_SHARE.
            val iconBytes = ByteArrayOutputStream().use { stream ->
              val bitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
              bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream)
              stream.toByteArray()
            }
            wxMediaMessageClass.getField("thumbData").set(mediaMessage, iconBytes)
            val imageObject = Class.forName("com.tencent.mm.opensdk.modelmsg.WXImageObject").getDeclaredConstructor(ByteArray::class.java).newInstance(iconBytes)
            wxMediaMessageClass.getField("mediaObject").set(mediaMessage, imageObject)
          }

          "weblink", "miniapp" -> {
            val webpage = wxWebpageObjectClass.getDeclaredConstructor().newInstance()
            wxWebpageObjectClass.getField("webpageUrl").set(webpage, webpageUrl)
            // getDeclaredConstructor needs the declared parameter type, the IMediaObject
            // interface, not the concrete object's class, hence wxMediaObjectInterface.
            mediaMessage = wxMediaMessageClass.getDeclaredConstructor(wxMediaObjectInterface(webpage)).newInstance(webpage)
          }

          else -> {
            val textObject = wxTextObjectClass.getDeclaredConstructor().newInstance()
            wxTextObjectClass.getField("text").set(textObject, message)
            mediaMessage = wxMediaMessageClass.getDeclaredConstructor(wxMediaObjectInterface(textObject)).newInstance(textObject)
          }
        }

        wxMediaMessageClass.getField("title").set(mediaMessage, title)
        wxMediaMessageClass.getField("description").set(mediaMessage, description)
        // Only a key equal to text, ignoring case, gets this tag; other keys that also fall into
        // the text branch do not.
        if (sceneKey.equals("text", ignoreCase = true)) {
          wxMediaMessageClass.getField("mediaTagName").set(mediaMessage, "WEIXIN_FILE_SHARE")
        }
        val req = sendReqClass.getDeclaredConstructor().newInstance()
        // elapsedRealtime keeps the transaction string distinct between sends.
        sendReqClass.getField("transaction").set(req, "sampleapp_android_${SystemClock.elapsedRealtime()}")
        sendReqClass.getField("message").set(req, mediaMessage)
        sendReqClass.getField("scene").set(req, 0)
        val sendReq = wxApiClass.getMethod("sendReq", Class.forName("com.tencent.mm.opensdk.modelbase.BaseReq"))
        val sent = sendReq.invoke(wxApi, req) as Boolean
        if (sent) promise.resolve(null) else promise.reject("ERR_WECHAT_STATE", "WeChat send request failed", null)
      } catch (e: Throwable) {
        promise.reject("ERR_WECHAT_SHARE", e.message, e)
      }
    }

    // Reading SDK_VERSION first means a missing field throws into the catch and rejects with
    // ERR_QQ_SHARE before any share is tried. The app id comes only from the module's QQ_APP_ID; a
    // blank one rejects with ERR_QQ_APPID.
    AsyncFunction("shareToQq") { sceneKey: String, title: String, description: String, webpageUrl: String, promise: Promise ->
      try {
        val version = com.tencent.tauth.Tencent::class.java.getField("SDK_VERSION").get(null)
        Log.d(TAG, "Tencent SDK version: $version")
        val appId = BuildConfig.QQ_APP_ID
        if (appId.isBlank()) {
          promise.reject("ERR_QQ_APPID", "QQ app id is empty", null)
          return@AsyncFunction
        }
        val tencentClass = com.tencent.tauth.Tencent::class.java
        val createInstance = tencentClass.getMethod("createInstance", String::class.java, Context::class.java)
        val tencent = createInstance.invoke(null, appId, context)
        val params = android.os.Bundle()
        // Keys are lower-cased with the root locale. weblink and miniapp build identical default
        // shares, image sends only a fixed local file name, and any other key becomes an audio
        // share with webpageUrl as the audio URL.
        when (sceneKey.lowercase(Locale.ROOT)) {
          "image" -> {
            params.putInt(SHARE_TO_QQ_KEY_TYPE, SHARE_TO_QQ_TYPE_IMAGE)
            params.putString(SHARE_TO_QQ_IMAGE_LOCAL_URL, "share_logo.png")
          }
          "weblink" -> {
            params.putInt(SHARE_TO_QQ_KEY_TYPE, SHARE_TO_QQ_TYPE_DEFAULT)
            params.putString(SHARE_TO_QQ_TARGET_URL, webpageUrl)
            params.putString(SHARE_TO_QQ_TITLE, title)
            params.putString(SHARE_TO_QQ_SUMMARY, description)
          }
          "miniapp" -> {
            params.putInt(SHARE_TO_QQ_KEY_TYPE, SHARE_TO_QQ_TYPE_DEFAULT)
            params.putString(SHARE_TO_QQ_TARGET_URL, webpageUrl)
            params.putString(SHARE_TO_QQ_TITLE, title)
            params.putString(SHARE_TO_QQ_SUMMARY, description)
          }
          else -> {
            params.putInt(SHARE_TO_QQ_KEY_TYPE, SHARE_TO_QQ_TYPE_AUDIO)
            params.putString(SHARE_TO_QQ_TITLE, title)
            params.putString(SHARE_TO_QQ_SUMMARY, description)
            params.putString(SHARE_TO_QQ_AUDIO_URL, webpageUrl)
          }
        }
        val shareToQQ = tencentClass.getMethod("shareToQQ", Activity::class.java, android.os.Bundle::class.java, Class.forName("com.tencent.tauth.IUiListener"))
        // A dynamic proxy stands in for IUiListener. Object methods are routed through the handler
        // too, so equals, hashCode and toString are answered here; returning null for hashCode
        // would fail when unboxed to int. Any other listener method returns null and leaves the
        // promise as it is.
        val listener = Proxy.newProxyInstance(
          javaClass.classLoader,
          arrayOf(Class.forName("com.tencent.tauth.IUiListener"))
        ) { proxy, method, args ->
          when (method.name) {
            "onComplete" -> promise.resolve(null)
            "onError" -> promise.reject("ERR_QQ_ERROR", args?.firstOrNull()?.toString() ?: "QQ share failed", null)
            "onCancel" -> promise.reject("ERR_QQ_CANCEL", "QQ share cancelled", null)
            "equals" -> proxy === args?.firstOrNull()
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> "UmengFullQqListener"
            else -> null
          }
        }
        // The current activity is read on the main thread when the block runs, not when the share
        // was requested; if it is gone then, the promise rejects with ERR_QQ_STATE.
        runOnMain {
          val activity = currentActivity ?: run {
            promise.reject("ERR_QQ_STATE", "No current activity", null)
            return@runOnMain
          }
          shareToQQ.invoke(tencent, activity, params, listener)
        }
      } catch (e: Throwable) {
        promise.reject("ERR_QQ_SHARE", e.message, e)
      }
    }
  }
}

/**
 * WXMediaMessage's constructor takes its media object as the WXMediaMessage.IMediaObject interface,
 * which every media object such as target implements.
 */
private fun wxMediaObjectInterface(target: Any?): Class<*> =
  Class.forName("com.tencent.mm.opensdk.modelmsg.WXMediaMessage\$IMediaObject")
