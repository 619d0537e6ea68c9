package expo.modules.umeng

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.RelativeLayout
import com.tencent.connect.share.QQShare.SHARE_TO_QQ_AUDIO_URL
import com.tencent.connect.share.QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL
import com.tencent.connect.share.QQShare.SHARE_TO_QQ_KEY_TYPE
import com.tencent.connect.share.QQShare.SHARE_TO_QQ_SUMMARY
import com.tencent.connect.share.QQShare.SHARE_TO_QQ_TARGET_URL
import com.tencent.connect.share.QQShare.SHARE_TO_QQ_TITLE
import com.tencent.connect.share.QQShare.SHARE_TO_QQ_TYPE_AUDIO
import com.tencent.connect.share.QQShare.SHARE_TO_QQ_TYPE_DEFAULT
import com.tencent.connect.share.QQShare.SHARE_TO_QQ_TYPE_IMAGE
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import com.umeng.message.UmengMessageHandler
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage
import com.umeng.umverify.UMVerifyHelper
import com.umeng.umverify.listener.UMAuthClickListener
import com.umeng.umverify.listener.UMCustomInterface
import com.umeng.umverify.listener.UMTokenResultListener
import com.umeng.umverify.view.UMAuthRegisterViewConfig
import com.umeng.umverify.view.UMAuthUIConfig
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.util.Locale

/**
 * Expo module that exposes Umeng push, Umeng one-tap phone verification, and WeChat and QQ sharing
 * to JS. Most functions return an OperationResult or reject the promise instead of throwing.
 */
class UmengFullModule : Module() {
  companion object {
    private const val TAG_META = "UmengFull"
    private const val META_APP_KEY = "UMENG_APP_KEY"
    private const val META_CHANNEL = "UMENG_CHANNEL"
    private const val META_FILE_PROVIDER_AUTHORITY = "UMENG_FILE_PROVIDER_AUTHORITY"
    private const val DEFAULT_MESSAGE_SECRET = "YOUR_UMENG_MESSAGE_SECRET"
  }

  /**
   * Holds the payload of the last notification click until JS clears it. Only emitClick sets it,
   * so it stays null until a click arrives.
   */
  private var pendingInitialNotification: Map<String, Any?>? = null
  /**
   * The first call to registerPushHandlers installs the handlers. Later calls from initPush or
   * commonInit return early, so handlers are never installed twice.
   */
  private var pushHandlersRegistered = false
  /**
   * buildVerifyUIConfig writes these four fields. The custom button callback in
   * setupVerifyLoginPage reads them, so the button matches the most recent config.
   */
  private var verifyLoginButtonText: String = "本机号码一键登录"
  private var verifyLoginButtonColor: Int = Color.parseColor("#007AFF")
  private var verifyLoginButtonDisabledColor: Int = Color.parseColor("#D1D5DB")
  private var verifyLoginButtonTextColor: Int = Color.WHITE
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Both timeouts are in milliseconds. They are passed to accelerateLoginPage and getLoginToken.
   */
  private val verifyAccelerateTimeoutMs = 8_000
  private val verifyTokenTimeoutMs = 12_000
  /**
   * Delay before closePhoneVerify resolves, so the page has time to leave the screen first.
   */
  private val verifyPageExitSettleMs = 280L

  /**
   * Throws when no React context exists. Every function that touches context catches this and
   * turns it into a failure result or a rejection.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalStateException("React context unavailable")

  private val channelProvider: AndroidChannelProvider
    get() = AndroidChannelProvider(context)

  private val defaultFileProviderAuthority: String
    get() = "${context.packageName}.umeng.fileprovider"

  private val currentActivity: Activity?
    get() = appContext.currentActivity

  /**
   * Already on the main thread, the block runs inline and synchronously. Otherwise it is posted
   * and runs after the caller returns.
   */
  private fun runOnMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      block()
      return
    }
    mainHandler.post { block() }
  }

  /**
   * Missing extras become an empty map, so JS never sees null there. If converting raw throws, raw
   * becomes null and the event is still sent.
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

  private fun registerPushHandlers() {
    if (pushHandlersRegistered) {
      return
    }
    pushHandlersRegistered = true
    val pushAgent = PushAgent.getInstance(context)
    pushAgent.setMessageHandler(object : UmengMessageHandler() {
      override fun dealWithCustomMessage(ctx: Context, msg: UMessage) {
        sendEvent("onPushMessage", mapOf("payload" to umessageToPayload(msg)))
      }

      // The super call keeps the SDK's own notification display. Custom messages are only
      // forwarded to JS.
      override fun dealWithNotificationMessage(ctx: Context, msg: UMessage) {
        super.dealWithNotificationMessage(ctx, msg)
        sendEvent("onPushMessage", mapOf("payload" to umessageToPayload(msg)))
      }
    })
    // All four click paths feed emitClick. None calls super, so the base class launch, activity
    // and URL behaviours are not run.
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

  private fun buildVerifyUIConfig(config: Map<String, Any?>): UMAuthUIConfig {
    // Each helper falls back when the key is missing or has the wrong type. int accepts any Number
    // and truncates it, so 22.7 becomes 22.
    fun str(key: String, fallback: String): String = config[key] as? String ?: fallback

    fun bool(key: String, fallback: Boolean): Boolean = config[key] as? Boolean ?: fallback

    fun int(key: String, fallback: Int): Int = (config[key] as? Number)?.toInt() ?: fallback

    // An unparseable colour string falls back instead of throwing, so one bad value cannot fail
    // the whole page setup.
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
      // Without an attached window there are no insets, so the result is 0. API 30 and above reads
      // navigation-bar insets; older versions read the system window bottom inset.
      val bottom =
        if (insets == null) {
          0
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          insets.getInsets(WindowInsets.Type.navigationBars()).bottom
        } else {
          insets.systemWindowInsetBottom
        }
      // Pixels are converted to dp and truncated. For example, 126 px at density 3.0 gives 42 dp.
      return (bottom / density).toInt()
    }

    // Corner radius is given in dp.
    fun roundedDrawable(fillColor: Int, radiusDp: Float = 13f): GradientDrawable =
      GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        // Converts dp to pixels. The default 13 dp at density 2.75 gives a radius of 35.75 px.
        cornerRadius = radiusDp * context.resources.displayMetrics.density
        setColor(fillColor)
      }

    val backgroundColor = color("backgroundColor", Color.WHITE)
    // Without its own value, navColor follows the page background so the status bar blends into
    // it.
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

    // A StateListDrawable uses the first entry whose states match. Reordering these entries
    // changes which colour shows. The empty set matches every state, so it must stay last.
    val buttonBackground = StateListDrawable().apply {
      addState(intArrayOf(android.R.attr.state_checked), roundedDrawable(buttonColor))
      addState(intArrayOf(android.R.attr.state_selected), roundedDrawable(buttonColor))
      addState(intArrayOf(android.R.attr.state_activated), roundedDrawable(buttonColor))
      addState(intArrayOf(android.R.attr.state_pressed), roundedDrawable(buttonHighlightedColor))
      addState(intArrayOf(-android.R.attr.state_enabled), roundedDrawable(buttonDisabledColor))
      addState(intArrayOf(), roundedDrawable(buttonDisabledColor))
    }
    // Disabled text is always white whatever buttonTextColor is. The empty set is the catch-all
    // and comes second.
    val buttonTextColors = ColorStateList(
      arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
      intArrayOf(Color.WHITE, buttonTextColor)
    )

    // Copied into fields for the custom button callback, which runs later and cannot see this
    // config map.
    verifyLoginButtonText = str("buttonText", "本机号码一键登录")
    verifyLoginButtonColor = buttonColor
    verifyLoginButtonDisabledColor = buttonDisabledColor
    verifyLoginButtonTextColor = buttonTextColor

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
      .setUncheckedImgDrawable(createVerifyCheckboxDrawable(privacyTextColor, false))
      .setCheckedImgDrawable(createVerifyCheckboxDrawable(buttonColor, true))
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

    // The logo path is set only when the logo is shown. Without logoImageName the resource name
    // "verify_logo" is used.
    val logoHidden = bool("logoHidden", false)
    val logoImageName = config["logoImageName"] as? String ?: "verify_logo"
    builder.setLogoHidden(logoHidden)
    if (!logoHidden) {
      builder.setLogoImgPath(logoImageName)
    }

    // Only the first two entries are used, as two strings; any non-string becomes "". Lists
    // shorter than two are ignored and that privacy item is not set.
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

  override fun definition() = ModuleDefinition {
    Name("UmengFull")

    Events("onPushMessage", "onNotificationClick")

    // Unlike the other functions this has no try. A missing BuildConfig class or
    // UMENG_ANDROID_PROGUARD field throws straight to JS.
    Function("getNativeStatus") {
      val app = context.applicationContext
      val bundle = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
      val proguard = Class.forName("${context.packageName}.BuildConfig").getField("UMENG_ANDROID_PROGUARD").getBoolean(null)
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

    Function("initPush") {
      try {
        registerPushHandlers()
        PushAgent.getInstance(context).onAppStart()
        OperationResult.success()
      } catch (e: Throwable) {
        OperationResult.failure(e.message ?: "Umeng push init failed")
      }
    }

    Function("commonInit") {
      try {
        // Handlers are registered before init and onAppStart, so messages arriving during startup
        // reach them.
        registerPushHandlers()
        UMConfigure.init(context, UMConfigure.DEVICE_TYPE_PHONE, null)
        PushAgent.getInstance(context).onAppStart()
        OperationResult.success()
      } catch (e: Throwable) {
        OperationResult.failure(e.message ?: "Umeng common init failed")
      }
    }

    AsyncFunction("getDeviceToken") { promise: Promise ->
      try {
        // Resolves "" while the SDK has no registration id yet, so JS always gets a string.
        promise.resolve(PushAgent.getInstance(context).registrationId ?: "")
      } catch (e: Throwable) {
        promise.reject("ERR_UMENG_TOKEN", e.message, e)
        null
      }
    }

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

    // Repeated reads return the same payload until clearInitialNotification runs or another click
    // replaces it.
    Function("getInitialNotification") {
      pendingInitialNotification
    }

    Function("clearInitialNotification") {
      pendingInitialNotification = null
    }

    Function("preVerifyPhoneLogin") {
      try {
        UMVerifyHelper.getInstance(context, null).login()
        OperationResult.success()
      } catch (e: Throwable) {
        OperationResult.failure(e.message ?: "Umeng verify preload failed")
      }
    }

    Function("setupVerifyLoginPage") { config: Map<String, Any> ->
      try {
        val helper = UMVerifyHelper.getInstance(context, null)
        // Click codes are upper-cased before matching. Any code containing "CLOSE" removes the
        // custom views and hides the loading indicator.
        helper.setUIClickListener(UMAuthClickListener { code, _ ->
          val normalized = code?.uppercase(Locale.ROOT) ?: ""
          Log.d(TAG_META, "Verify click: $normalized")
          if (normalized.contains("CLOSE")) {
            helper.removeAuthRegisterXmlConfig()
            helper.removeAuthRegisterViewConfig()
            helper.hideLoginLoading()
          }
        })
        // Clears registrations left by an earlier setup, so calling this again does not stack
        // custom views.
        helper.removeAuthRegisterXmlConfig()
        helper.removeAuthRegisterViewConfig()
        val uiConfig = buildVerifyUIConfig(config)
        // Only Button views are restyled; any other view is left as is. View changes run on the
        // main thread.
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
            // Clears the existing background resource before assigning the new drawable.
            button.setBackgroundResource(0)
            button.background = backgroundDrawable
            // Each dp value is converted with +0.5 to round. At density 3.0: height 150 px, side
            // margins 96 px, top margin 870 px.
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
        helper.addAuthRegistViewConfig("umeng_one_button", UMAuthRegisterViewConfig.Builder().setView(View(context)).setRootViewId(com.umeng.umverify.R.id.mainRL).setCustomInterface(elementsConfig).build())
        // A no-op token listener for now. startPhoneVerify replaces it with one that settles its
        // promise.
        helper.setAuthListener(object : UMTokenResultListener {
          override fun onTokenSuccess(data: String?) = Unit
          override fun onTokenFailed(data: String?) = Unit
        })
        // An accelerate failure is only logged. Setup still returns success.
        helper.accelerateLoginPage(verifyAccelerateTimeoutMs) { ok ->
          if (!ok) {
            Log.d(TAG_META, "Verify accelerate not ready")
          }
        }
        OperationResult.success()
      } catch (e: Throwable) {
        OperationResult.failure(e.message ?: "Umeng verify page setup failed")
      }
    }

    // The promise is settled only from the token listener. Null data parses as "{}" and has no
    // token, so it rejects with ERR_VERIFY_TOKEN.
    AsyncFunction("startPhoneVerify") { promise: Promise ->
      try {
        val helper = UMVerifyHelper.getInstance(context, null)
        helper.setAuthListener(object : UMTokenResultListener {
          override fun onTokenSuccess(data: String?) {
            runCatching {
              val json = JSONObject(data ?: "{}")
              val token = json.optString("token", "")
              if (token.isBlank()) {
                promise.reject("ERR_VERIFY_TOKEN", "Verify token is empty", null)
                // runCatching's lambda is inline, so this return leaves onTokenSuccess and skips
                // resolve.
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

          override fun onTokenFailed(data: String?) {
            promise.reject("ERR_VERIFY_FAILED", data ?: "verify token failed", null)
          }
        })
        helper.getLoginToken(context, verifyTokenTimeoutMs)
      } catch (e: Throwable) {
        promise.reject("ERR_VERIFY_START", e.message, e)
      }
    }

    Function("finishPhoneVerify") {
      try {
        val helper = UMVerifyHelper.getInstance(context, null)
        // Loading is hidden and custom views removed before the page quits.
        helper.hideLoginLoading()
        helper.removeAuthRegisterXmlConfig()
        helper.removeAuthRegisterViewConfig()
        helper.quitLoginPage()
        OperationResult.success()
      } catch (e: Throwable) {
        OperationResult.failure(e.message ?: "Failed to finish verify page")
      }
    }

    AsyncFunction("closePhoneVerify") { promise: Promise ->
      try {
        val helper = UMVerifyHelper.getInstance(context, null)
        // The listener is swapped for a no-op first. A pending startPhoneVerify promise is then no
        // longer settled through the listener.
        helper.setAuthListener(object : UMTokenResultListener {
          override fun onTokenSuccess(data: String?) = Unit
          override fun onTokenFailed(data: String?) = Unit
        })
        helper.quitLoginPage()
        helper.removeAuthRegisterXmlConfig()
        helper.removeAuthRegisterViewConfig()
        // Resolves on the main thread verifyPageExitSettleMs (280 ms) after quitting.
        mainHandler.postDelayed({ promise.resolve(null) }, verifyPageExitSettleMs)
      } catch (e: Throwable) {
        promise.reject("ERR_VERIFY_QUIT", e.message, e)
      }
    }

    Function("registerWeChat") { appId: String, universalLink: String ->
      try {
        // A blank appId falls back to BuildConfig.WECHAT_APP_ID. The call fails only when both are
        // blank.
        val weChatId = appId.ifBlank { BuildConfig.WECHAT_APP_ID }
        if (weChatId.isBlank()) {
          OperationResult.failure("WeChat appId is empty")
        } else {
          // The WeChat SDK is reached only by reflection, so its classes are looked up at runtime.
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

    AsyncFunction("shareToWeChat") { sceneKey: String, title: String, description: String, message: String, webpageUrl: String, promise: Promise ->
      try {
        // Uses only BuildConfig.WECHAT_APP_ID. The appId passed to registerWeChat is not used
        // here.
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
        val req: Any
        // Scene keys are matched case-insensitively. "weblink" and "miniapp" share a webpage,
        // "image" attaches a thumbnail, and any other key shares text.
        when (sceneKey.lowercase(Locale.ROOT)) {
          "image" -> {
            mediaMessage = wxMediaMessageClass.getDeclaredConstructor().newInstance()
            val iconBytes = ByteArrayOutputStream().use { stream ->
              val bitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
              // PNG is lossless, so the quality value 90 has no effect.
              bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream)
              stream.toByteArray()
            }
            wxMediaMessageClass.getField("thumbData").set(mediaMessage, iconBytes)
          }

          "weblink", "miniapp" -> {
            val webpage = wxWebpageObjectClass.getDeclaredConstructor().newInstance()
            wxWebpageObjectClass.getField("webpageUrl").set(webpage, webpageUrl)
            mediaMessage = wxMediaMessageClass.getDeclaredConstructor(wxMediaObjectClassOrNull(webpage)).newInstance(webpage)
          }

          else -> {
            val textObject = wxTextObjectClass.getDeclaredConstructor().newInstance()
            wxTextObjectClass.getField("text").set(textObject, message)
            wxTextObjectClass.getField("description").set(textObject, message)
            mediaMessage = wxMediaMessageClass.getDeclaredConstructor(wxMediaObjectClassOrNull(textObject)).newInstance(textObject)
          }
        }

        wxMediaMessageClass.getField("title").set(mediaMessage, title)
        wxMediaMessageClass.getField("description").set(mediaMessage, description)
        // Only a key equal to "text", ignoring case, gets this tag. Other keys that fall into the
        // text branch do not.
        if (sceneKey.equals("text", ignoreCase = true)) {
          wxMediaMessageClass.getField("mediaTagName").set(mediaMessage, "WEIXIN_FILE_SHARE")
        }
        req = sendReqClass.getDeclaredConstructor().newInstance()
        // The elapsedRealtime suffix gives each request its own transaction id.
        sendReqClass.getField("transaction").set(req, "sampleapp_android_${SystemClock.elapsedRealtime()}")
        sendReqClass.getField("message").set(req, mediaMessage)
        sendReqClass.getField("scene").set(req, 0)
        val sendReq = wxApiClass.getMethod("sendReq", Class.forName("com.tencent.mm.opensdk.modelbase.BaseReq"))
        // Resolving means WeChat accepted the request, not that the share finished. A false return
        // rejects with ERR_WECHAT_STATE.
        val sent = sendReq.invoke(wxApi, req) as Boolean
        if (sent) promise.resolve(null) else promise.reject("ERR_WECHAT_STATE", "WeChat send request failed", null)
      } catch (e: Throwable) {
        promise.reject("ERR_WECHAT_SHARE", e.message, e)
      }
    }

    AsyncFunction("shareToQq") { sceneKey: String, title: String, description: String, webpageUrl: String, promise: Promise ->
      try {
        // The Tencent class is referenced directly here, so this line needs the QQ SDK at runtime.
        // It only logs the version.
        val version = com.tencent.tauth.Tencent::class.java.getField("SDK_VERSION").get(null)
        Log.d(TAG_META, "Tencent SDK version: $version")
        val appId = BuildConfig.QQ_APP_ID
        if (appId.isBlank()) {
          promise.reject("ERR_QQ_APPID", "QQ app id is empty", null)
          return@AsyncFunction
        }
        val tencentClass = com.tencent.tauth.Tencent::class.java
        val createInstance = tencentClass.getMethod("createInstance", String::class.java, Context::class.java)
        val tencent = createInstance.invoke(null, appId, context)
        val params = android.os.Bundle()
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
        val shareToQQ = tencentClass.getMethod("shareToQQ", android.app.Activity::class.java, android.os.Bundle::class.java, Class.forName("com.tencent.tauth.IUiListener"))
        // Dynamic proxy for IUiListener. onComplete, onError and onCancel settle the promise.
        // equals, hashCode and toString use identity so the proxy works in collections. Other
        // methods return null.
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
        // QQ sharing needs an Activity and is invoked on the main thread. With no current activity
        // the promise rejects with ERR_QQ_STATE.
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
 * Returns the runtime class of target. For null it returns the WXMediaMessage.IMediaObject
 * interface.
 */
private fun wxMediaObjectClassOrNull(target: Any?): Class<*> =
  when (target) {
    null -> Class.forName("com.tencent.mm.opensdk.modelmsg.WXMediaMessage\$IMediaObject")
    else -> target.javaClass
  }
