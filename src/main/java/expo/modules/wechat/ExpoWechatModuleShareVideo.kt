/*
 * Shares a video to WeChat: it fills a video object with the normal and low-bandwidth URLs, wraps
 * it in a titled message with an optional thumbnail, and sends it through the registered API,
 * returning sendReqSuspend's result.
 */
package expo.modules.wechat

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXVideoObject

internal suspend fun ExpoWechatModule.shareVideo(options: ShareVideoOptions): Boolean {
  // Throws before building anything when no API is registered.
  val api = this.api ?: throw getApiNotRegisteredException()

  val videoObj = WXVideoObject().apply {
    videoUrl = options.videoUri
    videoLowBandUrl = options.lowQualityVideoUri
  }
  
  val msg = WXMediaMessage().apply {
    mediaObject = videoObj
    title = options.title
    description = options.description
  }

  // 获取视频缩略图
  val thumbFromBase64OrUri = WeChatSDKUtils.getBitmapFromBase64OrUri(options.thumbBase64OrImageUri)
  // A supplied thumbnail takes priority; only without one is a thumbnail drawn from a local video
  // file.
  if (thumbFromBase64OrUri != null) {
    msg.thumbData = WeChatSDKUtils.compressBitmapToTargetSize(thumbFromBase64OrUri, 64)
    thumbFromBase64OrUri.recycle()
  } else if (options.videoUri.startsWith("file://")) {
    val videoPath = options.videoUri.substring("file://".length)
    val thumbFromVideo = WeChatSDKUtils.getVideoThumbnailBitmap(videoPath)
    if (thumbFromVideo != null) {
      msg.thumbData = WeChatSDKUtils.compressBitmapToTargetSize(thumbFromVideo, 64)
      thumbFromVideo.recycle()
    }
  }

  val req = SendMessageToWX.Req().apply {
    transaction = "video"
    message = msg
    scene = WeChatSDKUtils.getWeChatShareScene(options.scene)
  }

  return sendReqSuspend(api, req)
}
