package expo.modules.wechat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Base64
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import java.io.ByteArrayOutputStream

internal object WeChatSDKUtils {
  /**
   * Decodes an image given as base64 (optionally a data: URI) or as a file URI. Returns null when
   * there is none or it does not decode.
   */
  fun getBitmapFromBase64OrUri(value: String?): Bitmap? {
    if (value.isNullOrBlank()) return null
    return when {
      value.startsWith("file://") -> BitmapFactory.decodeFile(Uri.parse(value).path)
      else -> try {
        val bytes = Base64.decode(value.substringAfter("base64,"), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
      } catch (error: IllegalArgumentException) {
        null
      }
    }
  }

  /**
   * JPEG bytes of the bitmap within targetKb kilobytes: the quality drops first, then the size
   * halves until it fits.
   */
  fun compressBitmapToTargetSize(bitmap: Bitmap, targetKb: Int): ByteArray {
    val limit = targetKb * 1024
    var image = bitmap
    while (true) {
      for (quality in 90 downTo 10 step 20) {
        val bytes = ByteArrayOutputStream().use { stream ->
          image.compress(Bitmap.CompressFormat.JPEG, quality, stream)
          stream.toByteArray()
        }
        if (bytes.size <= limit || image.width <= 1 || image.height <= 1) return bytes
      }
      image = Bitmap.createScaledBitmap(image, maxOf(1, image.width / 2), maxOf(1, image.height / 2), true)
    }
  }

  /** The video's first frame, or null when it cannot be read. */
  fun getVideoThumbnailBitmap(path: String): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
      retriever.setDataSource(path)
      retriever.frameAtTime
    } catch (error: RuntimeException) {
      null
    } finally {
      retriever.release()
    }
  }

  /** "timeline" and "favorite" pick those scenes; anything else shares to a chat. */
  fun getWeChatShareScene(scene: String?): Int =
    when (scene) {
      "timeline" -> SendMessageToWX.Req.WXSceneTimeline
      "favorite" -> SendMessageToWX.Req.WXSceneFavorite
      else -> SendMessageToWX.Req.WXSceneSession
    }
}
