package expo.modules.umeng

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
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
import com.umeng.umverify.listener.UMPreLoginResultListener
import com.umeng.umverify.listener.UMTokenResultListener
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File

// Expo module exposing Umeng analytics, push, share, U-Link and one-click login.
class UmengFullModule : Module() {
    private var pendingInitialNotification: Map<String, Any?>? = null

    private var pendingLink: Map<String, Any?>? = null

    /**
     * Keeps push handlers from being registered a second time when init is called more than once.
     * Read and written only inside runOnMain.
     */
    private var pushHandlersRegistered: Boolean = false

    private var verifyEnvPromise: Promise? = null

    private var verifyHelper: UMVerifyHelper? = null

    private var verifyTokenPromise: Promise? = null

    private var verifyLoginButtonText: String = "本机号码一键登录"

    private var verifyLoginButtonColor: Int = Color.parseColor("#007AFF")

    private var verifyLoginButtonDisabledColor: Int = Color.parseColor("#D1D5DB")

    private var verifyLoginButtonTextColor: Int = Color.WHITE

    private val verifyIntermediateCodes: Set<String> = setOf(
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

    private val verifyDismissCodes: Set<String> = setOf("700000", "700010", "700020")

    private val mainHandler = Handler(Looper.getMainLooper())

    private val verifyAccelerateTimeoutMs: Int

    private val verifyTokenTimeoutMs: Int

    private val verifyPageExitSettleMs: Long

    override fun definition() = ModuleDefinition {
        Name("ExpoUmengFull")
        Events("onPushToken", "onPushMessage", "onNotificationClick", "onLinkReceived")
        AsyncFunction("preInit") { appKey: String, channel: String, promise: Promise ->
            UMConfigure.preInit(context, appKey, channelProvider.resolve(channel))
            promise.resolve(null)
        }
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
            // Registration runs on the main thread, but the promise resolves without waiting for
            // it.
            runOnMain {
                if (!pushHandlersRegistered) {
                    pushHandlersRegistered = true
                    val pushAgent = PushAgent.getInstance(context)
                    pushAgent.setMessageHandler(object : UmengMessageHandler() {
                        override fun dealWithNotificationMessage(context: Context, message: UMessage) {
                            // The super call keeps the SDK's own notification display. The extras
                            // are forwarded to JS only after that.
                            super.dealWithNotificationMessage(context, message)
                            sendEvent("onPushMessage", mapOf("payload" to message.extra))
                        }
                    })
                    pushAgent.setNotificationClickHandler(object : UmengNotificationClickHandler() {
                        override fun launchApp(context: Context, message: UMessage) {
                            // The super call keeps the default app-launch behaviour before the
                            // click is reported.
                            super.launchApp(context, message)
                            sendEvent("onNotificationClick", mapOf("payload" to message.extra))
                        }
                    })
                }
            }
            promise.resolve(null)
        }
        AsyncFunction("getChannel") { promise: Promise ->
            promise.resolve(channelProvider.resolve())
        }
        AsyncFunction("submitPolicyGrantResult") { isGranted: Boolean, promise: Promise ->
            UMConfigure.submitPolicyGrantResult(context, isGranted)
            promise.resolve(null)
        }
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
            // Resolves as soon as registration starts. The device token arrives later, and only
            // through the onPushToken event.
            promise.resolve(null)
        }
        AsyncFunction("getDeviceToken") { promise: Promise ->
            val token = PushAgent.getInstance(context).registrationId
            // A missing registration id is returned as an empty token rather than null.
            promise.resolve(mapOf("token" to (token ?: "")))
        }
        // Read-and-clear: the stored payload is returned once, and later calls resolve null until
        // a new one is stored.
        AsyncFunction("getInitialNotification") { promise: Promise ->
            val payload = pendingInitialNotification
            pendingInitialNotification = null
            promise.resolve(payload?.let { mapOf("payload" to it) })
        }
        // The promise is settled from the SDK callback, so it stays pending until the SDK answers.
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
        AsyncFunction("onEvent") { eventId: String, label: String?, promise: Promise ->
            if (label.isNullOrEmpty()) {
                MobclickAgent.onEvent(context, eventId)
            } else {
                MobclickAgent.onEvent(context, eventId, label)
            }
            promise.resolve(null)
        }
        AsyncFunction("onEventWithMap") { eventId: String, properties: Map<String, Any?>, promise: Promise ->
            MobclickAgent.onEventObject(context, eventId, properties.mapValues { it.value?.toString() ?: "" })
            promise.resolve(null)
        }
        AsyncFunction("onPageStart") { pageName: String, promise: Promise ->
            MobclickAgent.onPageStart(pageName)
            promise.resolve(null)
        }
        AsyncFunction("onPageEnd") { pageName: String, promise: Promise ->
            MobclickAgent.onPageEnd(pageName)
            promise.resolve(null)
        }
        AsyncFunction("signIn") { userId: String, provider: String?, promise: Promise ->
            if (provider.isNullOrEmpty()) {
                MobclickAgent.onProfileSignIn(userId)
            } else {
                MobclickAgent.onProfileSignIn(provider, userId)
            }
            promise.resolve(null)
        }
        AsyncFunction("signOut") { promise: Promise ->
            MobclickAgent.onProfileSignOff()
            promise.resolve(null)
        }
        AsyncFunction("getDeviceInfo") { promise: Promise ->
            val deviceId = UMConfigure.getUMIDString(context)
            promise.resolve(mapOf("deviceId" to (deviceId ?: "")))
        }
        // Always rejects. This variant has no crash reporting to start.
        AsyncFunction("initAPM") { promise: Promise ->
            promise.reject(
                "UMENG_APM_MISSING",
                "The full Android variant does not include Umeng APM / crash reporting.",
                null
            )
        }
        AsyncFunction("reportError") { type: String, message: String, promise: Promise ->
            MobclickAgent.reportError(context, "[$type] $message")
            promise.resolve(null)
        }
        AsyncFunction("setUserIdentifier") { identifier: String, promise: Promise ->
            MobclickAgent.onProfileSignIn(identifier)
            promise.resolve(null)
        }
        AsyncFunction("triggerTestCrash") { promise: Promise ->
            promise.reject(
                "UMENG_APM_MISSING",
                "The full Android variant does not include Umeng APM / crash reporting.",
                null
            )
        }
        AsyncFunction("initShare") { config: Map<String, Any?>, promise: Promise ->
            val wxAppId = config["wxAppId"] as? String
            // Each platform is configured only when its id key is present as a string. A missing
            // secret or key is passed as "".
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
            // A missing or blank fileProvider falls back to defaultFileProviderAuthority. The same
            // authority is applied to all three platforms.
            val fileProviderAuthority = (config["fileProvider"] as? String)?.ifBlank { null }
                ?: defaultFileProviderAuthority
            PlatformConfig.setWXFileProvider(fileProviderAuthority)
            PlatformConfig.setQQFileProvider(fileProviderAuthority)
            PlatformConfig.setSinaFileProvider(fileProviderAuthority)
            promise.resolve(null)
        }
        AsyncFunction("isInstalled") { platform: String, promise: Promise ->
            val activity = currentActivity
            if (activity == null) {
                promise.resolve(false)
            } else {
                promise.resolve(UMShareAPI.get(context).isInstall(activity, toInstallProbeShareMedia(platform)))
            }
        }
        AsyncFunction("shareWeb") { payload: Map<String, Any?>, promise: Promise ->
            val activity = currentActivity
            // Share calls never reject. Every outcome, including a missing activity, resolves a
            // map with success set to false and an error text.
            if (activity == null) {
                promise.resolve(
                    mapOf(
                        "success" to false,
                        "error" to "No current activity"
                    )
                )
                return@AsyncFunction
            }
            // Defaults to "weixin" when the platform is absent or not a string.
            val platform = payload["platform"] as? String ?: "weixin"
            val title = payload["title"] as? String ?: ""
            val description = payload["description"] as? String ?: ""
            val targetUrl = payload["targetUrl"] as? String ?: ""
            val thumbUrl = payload["thumbUrl"] as? String
            val web = UMWeb(targetUrl).apply {
                setTitle(title)
                setDescription(description)
                // The thumbnail is set only for a non-empty URL.
                if (!thumbUrl.isNullOrEmpty()) {
                    setThumb(UMImage(activity, thumbUrl))
                }
            }
            // The ShareAction is built and started on the UI thread. The promise is settled later
            // from the listener.
            activity.runOnUiThread {
                ShareAction(activity)
                    .setPlatform(toShareMedia(platform))
                    .withMedia(web)
                    .setCallback(object : UMShareListener {
                        override fun onStart(share_media: SHARE_MEDIA?) {}

                        // Reports the platform string the caller passed, not the SHARE_MEDIA value
                        // the SDK returns.
                        override fun onResult(share_media: SHARE_MEDIA?) {
                            promise.resolve(mapOf("success" to true, "platform" to platform))
                        }

                        override fun onError(share_media: SHARE_MEDIA?, throwable: Throwable?) {
                            promise.resolve(
                                mapOf(
                                    "success" to false,
                                    "error" to (throwable?.message ?: "Share failed")
                                )
                            )
                        }

                        override fun onCancel(share_media: SHARE_MEDIA?) {
                            promise.resolve(
                                mapOf(
                                    "success" to false,
                                    "error" to "Share cancelled"
                                )
                            )
                        }
                    })
                    .share()
            }
        }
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
            activity.runOnUiThread {
                ShareAction(activity)
                    .setPlatform(toShareMedia(platform))
                    .withText(text)
                    .setCallback(object : UMShareListener {
                        override fun onStart(share_media: SHARE_MEDIA?) {}

                        override fun onResult(share_media: SHARE_MEDIA?) {
                            promise.resolve(mapOf("success" to true, "platform" to platform))
                        }

                        override fun onError(share_media: SHARE_MEDIA?, throwable: Throwable?) {
                            promise.resolve(
                                mapOf(
                                    "success" to false,
                                    "error" to (throwable?.message ?: "Share failed")
                                )
                            )
                        }

                        override fun onCancel(share_media: SHARE_MEDIA?) {
                            promise.resolve(
                                mapOf(
                                    "success" to false,
                                    "error" to "Share cancelled"
                                )
                            )
                        }
                    })
                    .share()
            }
        }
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
            // A blank URI is rejected before any file or URL handling.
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
                // A missing file and a failed decode are both reported as result maps, not thrown.
                if (!imageFile.exists()) {
                    promise.resolve(
                        mapOf(
                            "success" to false,
                            "error" to "Image file not found"
                        )
                    )
                    return@AsyncFunction
                }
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
                    // The thumbnail is optional. When createShareThumbnail returns null, the image
                    // is shared without one.
                    createShareThumbnail(activity, imageFile)?.let { setThumb(it) }
                }
            } else {
                UMImage(activity, imageUri)
            }

            activity.runOnUiThread {
                ShareAction(activity)
                    .setPlatform(toShareMedia(platform))
                    .withMedia(image)
                    .setCallback(object : UMShareListener {
                        override fun onStart(share_media: SHARE_MEDIA?) {}

                        override fun onResult(share_media: SHARE_MEDIA?) {
                            promise.resolve(mapOf("success" to true, "platform" to platform))
                        }

                        override fun onError(share_media: SHARE_MEDIA?, throwable: Throwable?) {
                            promise.resolve(
                                mapOf(
                                    "success" to false,
                                    "error" to (throwable?.message ?: "Share failed")
                                )
                            )
                        }

                        override fun onCancel(share_media: SHARE_MEDIA?) {
                            promise.resolve(
                                mapOf(
                                    "success" to false,
                                    "error" to "Share cancelled"
                                )
                            )
                        }
                    })
                    .share()
            }
        }
        AsyncFunction("initLink") { promise: Promise ->
            MobclickLink.getInstallParams(context, object : UMLinkListener {
                // Keeps the latest link for getInitialLink and also pushes it to listeners that
                // are already subscribed.
                override fun onLink(path: String?, queryParams: HashMap<String, String>?) {
                    val link = mapOf("path" to path, "params" to queryParams)
                    pendingLink = link
                    sendEvent("onLinkReceived", link)
                }

                // A deferred install link arrives as a URI. It is handed back to this same
                // listener, so it ends up in onLink and is stored and emitted like any other link.
                override fun onInstall(installParams: HashMap<String, String>?, uri: Uri?) {
                    if (uri != null && uri.toString().isNotEmpty()) {
                        MobclickLink.handleUMLinkURI(context, uri, this)
                    }
                }

                override fun onError(error: String?) {}
            })
            // Resolves before the install lookup finishes. The link reaches the caller only
            // through onLinkReceived or a later getInitialLink.
            promise.resolve(null)
        }
        AsyncFunction("getInitialLink") { promise: Promise ->
            promise.resolve(pendingLink)
        }
        AsyncFunction("openLink") { url: String, promise: Promise ->
            MobclickLink.handleUMLinkURI(context, Uri.parse(url), object : UMLinkListener {
                override fun onLink(path: String?, queryParams: HashMap<String, String>?) {
                    val link = mapOf("path" to path, "params" to queryParams)
                    pendingLink = link
                    sendEvent("onLinkReceived", link)
                }

                override fun onInstall(installParams: HashMap<String, String>?, uri: Uri?) {}

                override fun onError(error: String?) {}
            })
            // Resolves before the URI is handled. The parsed link is delivered through
            // onLinkReceived.
            promise.resolve(null)
        }
        AsyncFunction("initVerify") { secret: String, promise: Promise ->
            runOnMain {
                // One listener serves both checkEnvAvailable and getVerifyToken, so each callback
                // has to work out which pending promise it belongs to.
                val helper = UMVerifyHelper.getInstance(context, object : UMTokenResultListener {
                    override fun onTokenSuccess(ret: String?) {
                        // A pending environment check takes priority. While it is pending, any
                        // token callback settles it with true or false, and getVerifyToken waits
                        // for the next callback.
                        val envPromise = verifyEnvPromise
                        if (envPromise != null) {
                            // Cleared before resolving so that a second callback for the same
                            // request cannot settle the same promise again.
                            verifyEnvPromise = null
                            envPromise.resolve(true)
                            return
                        }
                        // With neither promise pending, the callback is dropped.
                        val tokenPromise = verifyTokenPromise ?: return
                        verifyTokenPromise = null
                        tokenPromise.resolve(mapOf("success" to true, "result" to ret))
                    }

                    override fun onTokenFailed(ret: String?) {
                        val envPromise = verifyEnvPromise
                        if (envPromise != null) {
                            verifyEnvPromise = null
                            envPromise.resolve(false)
                            return
                        }
                        val tokenPromise = verifyTokenPromise ?: return
                        verifyTokenPromise = null
                        tokenPromise.resolve(mapOf("success" to false, "error" to ret))
                    }
                })
                // The helper is stored only after the secret is set. Verify calls made before this
                // point reject with VERIFY_NOT_INITIALIZED.
                helper.setAuthSDKInfo(secret)
                verifyHelper = helper
                promise.resolve(null)
            }
        }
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
                // Stored before the check starts so the shared token listener can settle it.
                verifyEnvPromise = promise
                activeHelper.checkEnvAvailable(UMVerifyHelper.SERVICE_TYPE_LOGIN)
            }
        }
        AsyncFunction("accelerateLoginPage") { options: Map<String, Any>, promise: Promise ->
            runOnMain {
                val activeHelper = verifyHelper
                if (activeHelper == null) {
                    promise.reject(
                        "VERIFY_NOT_INITIALIZED",
                        "Call initVerify before accelerateLoginPage.",
                        null
                    )
                    return@runOnMain
                }
                // The timeout is any JS number truncated to an Int, so 3000.9 becomes 3000. When
                // it is absent or not a number, verifyAccelerateTimeoutMs is used.
                val timeoutMs = (options["timeout"] as? Number)?.toInt() ?: verifyAccelerateTimeoutMs
                activeHelper.accelerateLoginPage(
                    timeoutMs,
                    object : UMPreLoginResultListener {
                        override fun onTokenSuccess(vendor: String?) {
                            promise.resolve(null)
                        }

                        // Failure rejects here, unlike getVerifyToken, which resolves a map with
                        // success set to false.
                        override fun onTokenFailed(vendor: String?, ret: String?) {
                            promise.reject(
                                "VERIFY_ACCELERATE_FAILED",
                                ret ?: "accelerateLoginPage failed",
                                null
                            )
                        }
                    }
                )
            }
        }
        AsyncFunction("getVerifyToken") { options: Map<String, Any>, promise: Promise ->
            runOnMain {
                val activeHelper = verifyHelper
                if (activeHelper == null) {
                    promise.reject(
                        "VERIFY_NOT_INITIALIZED",
                        "Call initVerify before getVerifyToken.",
                        null
                    )
                    return@runOnMain
                }
                // Must be stored before getLoginToken, because the result comes back through the
                // shared listener set up in initVerify.
                verifyTokenPromise = promise
                // Same timeout rule as accelerateLoginPage, with verifyTokenTimeoutMs as the
                // default.
                val timeoutMs = (options["timeout"] as? Number)?.toInt() ?: verifyTokenTimeoutMs
                activeHelper.getLoginToken(context, timeoutMs)
            }
        }
        AsyncFunction("quitLoginPage") { promise: Promise ->
            runOnMain {
                // Does nothing without a helper but still resolves, so it is harmless to call
                // before initVerify.
                verifyHelper?.quitLoginPage()
                promise.resolve(null)
            }
        }
        // Forwards activity results to UMShareAPI so that returns from the platform apps can reach
        // the share listeners.
        OnActivityResult { _, payload ->
            UMShareAPI.get(context).onActivityResult(payload.requestCode, payload.resultCode, payload.data)
        }
    }

}
