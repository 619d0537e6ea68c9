package expo.modules.wechat

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Shares to WeChat through its OpenSDK. The app registers its WeChat app id first; each share then
 * builds a request and resolves with whether WeChat took it.
 */
class ExpoWechatModule : Module() {
  /** The OpenSDK's API for the registered app id; null until registerApp. */
  internal var api: IWXAPI? = null

  override fun definition() = ModuleDefinition {
    Name("ExpoWechat")

    AsyncFunction("registerApp") { appId: String ->
      val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      val api = WXAPIFactory.createWXAPI(context, appId, false)
      api.registerApp(appId).also { registered -> if (registered) this@ExpoWechatModule.api = api }
    }

    AsyncFunction("shareVideo") Coroutine { options: ShareVideoOptions ->
      shareVideo(options)
    }
  }

  internal fun getApiNotRegisteredException() =
    CodedException("ERR_WECHAT_NOT_REGISTERED", "WeChat is not registered: call registerApp first", null)

  /** Sends the request; true once WeChat has taken it, false if it was refused. */
  internal suspend fun sendReqSuspend(api: IWXAPI, req: BaseReq): Boolean =
    suspendCancellableCoroutine { continuation ->
      val sending = api.sendReq(req) { sent -> if (continuation.isActive) continuation.resume(sent) }
      if (!sending && continuation.isActive) continuation.resume(false)
    }
}
