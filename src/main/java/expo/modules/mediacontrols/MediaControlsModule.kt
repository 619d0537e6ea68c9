/*
 * Exposes video-frame capture, music-stream volume and window brightness to JavaScript through an
 * Expo module. Frame capture walks the given view tree for a TextureView, then a SurfaceView, then
 * falls back to drawing the view itself, and always ends by writing a JPEG to the cache directory
 * and resolving the promise with its file URI and size. Volume and brightness are handled as
 * fractions from 0 to 1, clamped by clamp01, and every setter emits a change event. The volume
 * broadcast receiver is the only mutable state: it is registered while JavaScript observes events
 * and removed on stop or destroy.
 */
package expo.modules.mediacontrols

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.provider.Settings
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.roundToInt

class MediaControlsModule : Module() {
  /**
   * Non-null only while registered, which lets registerVolumeReceiver return early on a repeat
   * call and unregisterVolumeReceiver do nothing when nothing is registered.
   */
  private var volumeReceiver: BroadcastReceiver? = null

  override fun definition() = ModuleDefinition {
    Name("TifenxiaMediaControls")
    Events("onSystemVolumeChange", "onBrightnessChange")

    // Only checks that the view has been laid out with a positive size and rejects otherwise; it
    // captures nothing.
    AsyncFunction("prepareVideoFrameCapture") { view: View ->
      if (view.width <= 0 || view.height <= 0) {
        throw IllegalStateException("视频视图尺寸无效，暂时不能截图")
      }
    }.runOnQueue(Queues.MAIN)

    // Runs on the main queue because it reads view sizes, walks the view tree and may draw the
    // view.
    AsyncFunction("captureVideoFrame") { view: View, promise: Promise ->
      captureVideoFrame(view, promise)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("getSystemVolume") {
      getSystemVolume()
    }

    AsyncFunction("setSystemVolume") { value: Double ->
      setSystemVolume(value)
    }

    // The adjust functions read the current fraction, add the delta and let the setter clamp it,
    // so a delta of 0.3 at 0.9 ends at 1.0.
    AsyncFunction("adjustSystemVolume") { delta: Double ->
      setSystemVolume(getSystemVolume() + delta)
    }

    AsyncFunction("getBrightness") {
      getBrightness()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("setBrightness") { value: Double ->
      setBrightness(value)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("adjustBrightness") { delta: Double ->
      setBrightness(getBrightness() + delta)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("restoreSystemBrightness") {
      restoreSystemBrightness()
    }.runOnQueue(Queues.MAIN)

    // The volume receiver exists only while JavaScript listens for events, so no broadcasts are
    // handled otherwise.
    OnStartObserving {
      registerVolumeReceiver()
    }

    OnStopObserving {
      unregisterVolumeReceiver()
    }

    OnDestroy {
      // Restoring needs an Activity, and the activity getter throws when there is none, so the
      // failure is swallowed to let the receiver still be unregistered.
      runCatching {
        restoreSystemBrightness()
      }
      unregisterVolumeReceiver()
    }
  }

  /**
   * Throws rather than returning null, so each caller fails fast once the React context is gone.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private val currentActivity: Activity
    get() = appContext.throwingActivity

  private val audioManager
    get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  /**
   * Tries three sources in order and returns after the first one that takes over the promise, so
   * the promise is settled exactly once.
   */
  private fun captureVideoFrame(view: View, promise: Promise) {
    if (view.width <= 0 || view.height <= 0) {
      promise.reject("ERR_INVALID_VIEW", "视频视图尺寸无效，暂时不能截图", null)
      return
    }

    findTextureView(view)?.let { textureView ->
      if (textureView.isAvailable) {
        textureView.bitmap?.let { bitmap ->
          resolveBitmap(promise, bitmap)
          return
        }
      }
    }

    // PixelCopy from a SurfaceView requires API 26; below that the code falls through to drawing
    // the view.
    findSurfaceView(view)?.let { surfaceView ->
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        copySurfaceView(surfaceView, promise)
        return
      }
    }

    try {
      val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
      view.draw(Canvas(bitmap))
      resolveBitmap(promise, bitmap)
    } catch (error: Throwable) {
      promise.reject("ERR_CAPTURE_FAILED", "未拿到当前视频帧", error)
    }
  }

  private fun copySurfaceView(surfaceView: SurfaceView, promise: Promise) {
    if (surfaceView.width <= 0 || surfaceView.height <= 0) {
      promise.reject("ERR_INVALID_SURFACE", "视频 Surface 尺寸无效，暂时不能截图", null)
      return
    }

    val bitmap = Bitmap.createBitmap(surfaceView.width, surfaceView.height, Bitmap.Config.ARGB_8888)
    // PixelCopy delivers its result through a Handler, so a short-lived thread is started here and
    // quit in both the callback and the failure path.
    val handlerThread = HandlerThread("TfxMediaPixelCopy")
    handlerThread.start()

    try {
      PixelCopy.request(
        surfaceView,
        bitmap,
        { result ->
          handlerThread.quitSafely()
          if (result == PixelCopy.SUCCESS) {
            resolveBitmap(promise, bitmap)
          } else {
            bitmap.recycle()
            promise.reject("ERR_PIXEL_COPY_FAILED", "未拿到当前视频帧", null)
          }
        },
        Handler(handlerThread.looper)
      )
    } catch (error: Throwable) {
      handlerThread.quitSafely()
      bitmap.recycle()
      promise.reject("ERR_PIXEL_COPY_FAILED", "未拿到当前视频帧", error)
    }
  }

  private fun resolveBitmap(promise: Promise, bitmap: Bitmap) {
    try {
      // A random UUID in the name keeps each capture in its own file. The bitmap is compressed at
      // JPEG quality 92, and the result map carries the file URI, the pixel size and the MIME
      // type.
      val outputFile = File(context.cacheDir, "tfx-media-frame-${UUID.randomUUID()}.jpg")
      FileOutputStream(outputFile).use { output ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)
      }
      promise.resolve(
        mapOf(
          "uri" to Uri.fromFile(outputFile).toString(),
          "width" to bitmap.width,
          "height" to bitmap.height,
          "mime" to "image/jpeg"
        )
      )
      if (!bitmap.isRecycled) {
        bitmap.recycle()
      }
    } catch (error: Throwable) {
      promise.reject("ERR_WRITE_FRAME_FAILED", "视频帧写入失败", error)
    } finally {
      if (!bitmap.isRecycled) {
        bitmap.recycle()
      }
    }
  }

  /**
   * Depth-first search in child order that returns the first TextureView found, including the root
   * itself.
   */
  private fun findTextureView(view: View): TextureView? {
    if (view is TextureView) {
      return view
    }
    if (view is ViewGroup) {
      for (index in 0 until view.childCount) {
        findTextureView(view.getChildAt(index))?.let { return it }
      }
    }
    return null
  }

  private fun findSurfaceView(view: View): SurfaceView? {
    if (view is SurfaceView) {
      return view
    }
    if (view is ViewGroup) {
      for (index in 0 until view.childCount) {
        findSurfaceView(view.getChildAt(index))?.let { return it }
      }
    }
    return null
  }

  private fun getSystemVolume(): Double {
    // Clamping the maximum to at least 1 keeps the division defined even if the stream reports a
    // maximum of 0.
    val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    return currentVolume.toDouble() / maxVolume.toDouble()
  }

  private fun setSystemVolume(value: Double): Double {
    val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    // With a maximum of 15 and a value of 0.5, 7.5 rounds to step 8, and the reported value reads
    // back as 8/15 ≈ 0.533, not 0.5.
    val targetVolume = (clamp01(value) * maxVolume.toDouble())
      .roundToInt()
      .coerceIn(0, maxVolume)
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0)
    // The event and the return value use the volume read back after the change, not the requested
    // fraction.
    val nextValue = getSystemVolume()
    sendEvent("onSystemVolumeChange", mapOf("volume" to nextValue))
    return nextValue
  }

  private fun getBrightness(): Double {
    val windowBrightness = currentActivity.window.attributes.screenBrightness
    // BRIGHTNESS_OVERRIDE_NONE means the window follows the system setting, so the system value is
    // read instead.
    if (windowBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
      return clamp01(getSystemBrightness())
    }
    return clamp01(windowBrightness.toDouble())
  }

  private fun setBrightness(value: Double): Double {
    val nextValue = clamp01(value)
    val attributes = currentActivity.window.attributes
    attributes.screenBrightness = nextValue.toFloat()
    // Changing the attributes object alone has no effect; assigning it back to the window applies
    // the brightness.
    currentActivity.window.attributes = attributes
    sendEvent("onBrightnessChange", mapOf("brightness" to nextValue))
    return nextValue
  }

  private fun restoreSystemBrightness(): Double {
    val attributes = currentActivity.window.attributes
    // Clears the window override so the system brightness applies again, and reports the system
    // value as the new brightness.
    attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
    currentActivity.window.attributes = attributes
    val nextBrightness = getSystemBrightness()
    sendEvent("onBrightnessChange", mapOf("brightness" to nextBrightness))
    return nextBrightness
  }

  private fun getSystemBrightness(): Double {
    return try {
      val systemBrightness = Settings.System.getInt(
        currentActivity.contentResolver,
        Settings.System.SCREEN_BRIGHTNESS
      )
      // The setting ranges from 0 to 255, so 128 becomes about 0.502. If the setting is missing,
      // 0.5 is used.
      systemBrightness / 255.0
    } catch (_: Settings.SettingNotFoundException) {
      0.5
    }
  }

  private fun registerVolumeReceiver() {
    if (volumeReceiver != null) {
      return
    }

    volumeReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != "android.media.VOLUME_CHANGED_ACTION") {
          return
        }

        // A missing stream-type extra yields -1 and is treated like the music stream, so the event
        // still fires.
        val streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
        if (streamType == -1 || streamType == AudioManager.STREAM_MUSIC) {
          sendEvent("onSystemVolumeChange", mapOf("volume" to getSystemVolume()))
        }
      }
    }

    val filter = IntentFilter("android.media.VOLUME_CHANGED_ACTION")
    // From API 33 a receiver for non-system broadcasts must declare whether it is exported, so it
    // is registered as not exported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(volumeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      context.registerReceiver(volumeReceiver, filter)
    }
  }

  private fun unregisterVolumeReceiver() {
    val receiver = volumeReceiver ?: return
    // Unregistering can throw if the receiver is already gone; the field is cleared either way so
    // a later start can register it again.
    runCatching {
      context.unregisterReceiver(receiver)
    }
    volumeReceiver = null
  }

  /**
   * Non-finite input such as NaN or infinity becomes 0.0, and finite input is bounded, so 1.3
   * becomes 1.0 and -0.2 becomes 0.0.
   */
  private fun clamp01(value: Double): Double {
    if (!value.isFinite()) {
      return 0.0
    }
    return value.coerceIn(0.0, 1.0)
  }
}
