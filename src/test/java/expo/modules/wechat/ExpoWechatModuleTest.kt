/*
 * Shares videos through ExpoWechat and checks the request that WeChat is started with: the host
 * prints each line it sees into printed, and sentRequest parses the JSON after "Activity " on the
 * last line reporting WeChat's entry activity being started. registerApp must resolve true before
 * shareVideo, and the first two tests install com.tencent.mm on the host before registering. The
 * checks cover the scene number, the transaction, the video URL, the title and the thumbnail's
 * byte count.
 */
package expo.modules.wechat

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random
import org.example.nativehost.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** Video shares through the real WeChat OpenSDK, which hands its request to the installed WeChat. */
@RunWith(RobolectricTestRunner::class)
class ExpoWechatModuleTest {
  private lateinit var host: Host
  /**
   * Never cleared within a test, so sentRequest always reads the latest share.
   */
  private val printed = mutableListOf<String>()

  @Before
  fun setUp() {
    host = Host { printed += it }
  }

  private fun share(options: String) = host.line("ExpoWechat.shareVideo [$options]")

  /** The request the host saw WeChat started with, by its bundle keys. */
  private fun sentRequest() =
    JSONObject(printed.last { it.startsWith("  started com.tencent.mm/.plugin.base.stub.WXEntryActivity") }.substringAfter("Activity "))

  /**
   * The thumbnail prints as "(N bytes)" and is reduced here to N; with no thumbnail key, optString
   * gives "" and this gives null.
   */
  private fun thumbBytes(request: JSONObject) = request.optString("_wxobject_thumbdata").removeSurrounding("(", " bytes)").toIntOrNull()

  /** A noisy picture, too big as a PNG for WeChat's 64 KB thumbnail. */
  private fun picture(): Bitmap {
    val random = Random(7)
    // Seed 7 makes the noise the same on each run, and or-ing in 0xff shl 24 makes each pixel
    // opaque.
    return Bitmap.createBitmap(IntArray(600 * 400) { random.nextInt() or (0xff shl 24) }, 600, 400, Bitmap.Config.ARGB_8888)
  }

  @Test
  fun `shares a video with its thumbnail once the app is registered`() {
    assertEquals(
      "reject ERR_WECHAT_NOT_REGISTERED: WeChat is not registered: call registerApp first",
      share("{\"videoUri\": \"https://example.org/v.mp4\"}"),
    )
    host.line("host.install [\"com.tencent.mm\"]")
    assertEquals("resolve true", host.line("ExpoWechat.registerApp [\"wx5e0d2c9a7b4f1836\"]"))
    val png = ByteArrayOutputStream().also { picture().compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    // Over 65536 bytes, so the size check below passes only if the module shrinks the thumbnail.
    assertTrue(png.size > 64 * 1024)
    val thumb = Base64.encodeToString(png, Base64.NO_WRAP)

    assertEquals(
      "resolve true",
      share("{\"videoUri\": \"https://example.org/v.mp4\", \"title\": \"Fractions\", \"thumbBase64OrImageUri\": \"$thumb\", \"scene\": \"timeline\"}"),
    )

    val request = sentRequest()
    // Scene names map to numbers: timeline 1, and in the next test favorite 2 and moments 0.
    assertEquals(1, request.getInt("_wxapi_sendmessagetowx_req_scene"))
    assertEquals("video", request.getString("_wxapi_basereq_transaction"))
    assertEquals("https://example.org/v.mp4", request.getString("_wxvideoobject_videoUrl"))
    assertEquals("Fractions", request.getString("_wxobject_title"))
    assertTrue(request.toString(), thumbBytes(request)!! in 1..64 * 1024)
  }

  @Test
  fun `the thumbnail comes from the data, else a local video's frame, and the scene from its name`() {
    host.line("host.install [\"com.tencent.mm\"]")
    host.line("ExpoWechat.registerApp [\"wx5e0d2c9a7b4f1836\"]")
    // The file holds only text; its frame comes from the shadow retriever registered next.
    val video = File(host.activity.cacheDir, "clip.mp4").apply { writeText("video") }
    // The device's decoder: Robolectric's retriever hands out the frame at 1 µs as "any frame".
    ShadowMediaMetadataRetriever.addFrame(video.path, 1, picture())

    // Text that is no picture falls back to a frame of the local video.
    share("{\"videoUri\": \"file://${video.path}\", \"thumbBase64OrImageUri\": \"not a picture\", \"scene\": \"favorite\"}")
    sentRequest().let { request ->
      assertEquals(2, request.getInt("_wxapi_sendmessagetowx_req_scene"))
      assertTrue(request.toString(), thumbBytes(request)!! in 1..64 * 1024)
    }

    share("{\"videoUri\": \"https://example.org/v.mp4\", \"scene\": \"moments\"}")
    sentRequest().let { request ->
      assertEquals(0, request.getInt("_wxapi_sendmessagetowx_req_scene"))
      assertNull(thumbBytes(request))
    }
  }

  @Test
  fun `a request the SDK refuses resolves false`() {
    // Registered without host.install and with a 600-character title; the refusal comes back as
    // resolve false, not as a reject code.
    host.line("ExpoWechat.registerApp [\"wx5e0d2c9a7b4f1836\"]")
    assertEquals("resolve false", share("{\"videoUri\": \"https://example.org/v.mp4\", \"title\": \"${"x".repeat(600)}\"}"))
  }
}
