/*
 * Calls the TifenxiaMediaControls module through the Host and checks both the reply line and the
 * Android state it changed: the music stream's volume, the window's screenBrightness override, and
 * a frame file in the cache directory. Events the module sends are read from its sentEvents list
 * as (name, payload) pairs, filtered by name. Host lines add views of a given size and send
 * broadcasts, which drive the capture and observing tests.
 */
package expo.modules.mediacontrols

import android.content.Context
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.provider.Settings
import android.view.WindowManager
import java.io.File
import java.net.URI
import org.example.nativehost.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Volume, brightness, frame capture and volume observing, through the example host. */
@RunWith(RobolectricTestRunner::class)
class MediaControlsModuleTest {
  private lateinit var host: Host
  /**
   * Looked up on every use, so it always belongs to the Host built for the current test.
   */
  private val module get() = host.expoModules.getValue("TifenxiaMediaControls")

  @Before
  fun setUp() {
    host = Host {}
  }

  private fun call(line: String) = host.line("TifenxiaMediaControls.$line")

  private fun events(name: String) = module.sentEvents.filter { it.first == name }.map { it.second }

  @Test
  fun `sets the music volume to the nearest step and reads it back`() {
    val audio = host.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // The music stream here has 15 steps, so 0.5 is 7.5 steps. The reply 0.5333… is 8/15, the step
    // actually set. Adjusting by 0.25 then gives 0.7833 × 15 = 11.75, set as 12, which is 12/15 =
    // 0.8.
    assertEquals("resolve 0.5333333333333333", call("setSystemVolume [0.5]"))
    assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    assertEquals("resolve 0.8", call("adjustSystemVolume [0.25]"))
    // Each change sends onSystemVolumeChange carrying the level as set, not the level asked for.
    assertEquals(listOf(mapOf("volume" to 8 / 15.0), mapOf("volume" to 0.8)), events("onSystemVolumeChange"))
  }

  @Test
  fun `brightness overrides the window and is restored to the system's`() {
    Settings.System.putInt(host.activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
    // The system setting runs from 0 to 255, so 128 reads as 128/255.
    assertEquals("resolve ${128 / 255.0}", call("getBrightness []"))
    assertEquals("resolve 0.8", call("setBrightness [0.8]"))
    assertEquals(0.8f, host.activity.window.attributes.screenBrightness)
    // Restoring clears the window's override to BRIGHTNESS_OVERRIDE_NONE and replies with the
    // system level, read again.
    assertEquals("resolve ${128 / 255.0}", call("restoreSystemBrightness []"))
    assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, host.activity.window.attributes.screenBrightness)
    assertEquals(listOf(mapOf("brightness" to 0.8), mapOf("brightness" to 128 / 255.0)), events("onBrightnessChange"))
  }

  @Test
  fun `captures a view's frame to a JPEG in the cache, and refuses a view with no size`() {
    // Adds view 10 sized 160 by 90; the captured JPEG must have the same size.
    host.line("host.addView [10, 160, 90]")
    val frame = JSONObject(call("captureVideoFrame [10]")!!.lines().first().removePrefix("resolve "))
    val file = File(URI(frame.getString("uri")))
    assertEquals(host.activity.cacheDir, file.parentFile)
    val bitmap = BitmapFactory.decodeFile(file.path)
    assertEquals(160 to 90, bitmap.width to bitmap.height)
    assertEquals("image/jpeg", frame.getString("mime"))

    host.line("host.addView [11, 0, 0]")
    // A zero-size view is refused by both calls with the same message, but capture rejects with
    // ERR_INVALID_VIEW while prepare rejects with ERR_UNEXPECTED.
    assertEquals("reject ERR_INVALID_VIEW: 视频视图尺寸无效，暂时不能截图", call("captureVideoFrame [11]"))
    assertEquals("reject ERR_UNEXPECTED: 视频视图尺寸无效，暂时不能截图", call("prepareVideoFrameCapture [11]"))
  }

  @Test
  fun `volume broadcasts of the music stream reach JavaScript only while observed`() {
    // %d is filled with the stream type the broadcast reports.
    val volumeChanged = "host.broadcast [\"android.media.VOLUME_CHANGED_ACTION\", {\"android.media.EXTRA_VOLUME_STREAM_TYPE\": %d}]"
    host.line(volumeChanged.format(AudioManager.STREAM_MUSIC))
    call("startObserving []")
    host.line(volumeChanged.format(AudioManager.STREAM_MUSIC))
    host.line(volumeChanged.format(AudioManager.STREAM_RING))
    call("stopObserving []")
    host.line(volumeChanged.format(AudioManager.STREAM_MUSIC))
    // Of the four broadcasts, only one yields an event: the music-stream one sent while observing.
    // The first comes before startObserving, the ring one is another stream, and the last comes
    // after stopObserving.
    assertEquals(1, events("onSystemVolumeChange").size)
  }

  @Test
  fun `volume and brightness are clamped to 0 through 1`() {
    assertEquals("resolve 1.0", call("setSystemVolume [2]"))
    assertEquals("resolve 0.0", call("setSystemVolume [-1]"))
    assertEquals("resolve 1.0", call("setBrightness [1.5]"))
    // The earlier setBrightness 1.5 was clamped to 1.0, so adjusting by -5 gives -4, which is
    // clamped to 0.
    assertEquals("resolve 0.0", call("adjustBrightness [-5]"))
    assertTrue(host.activity.window.attributes.screenBrightness == 0f)
  }
}
