/*
 * Gives an authorized mini app a short vibration in one of three named strengths. The style is
 * checked on the calling thread, and the vibration itself runs on the UI thread.
 */
package com.torbetra.container

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = MiniAppHapticsModule.NAME)
class MiniAppHapticsModule(context: ReactApplicationContext) : NativeTorbeTraHapticsSpec(context) {
  override fun getName(): String = NAME

  @ReactMethod
  override fun impact(style: String, appId: String, promise: Promise) {
    // The value authorize returns is kept as a generation token, so the check on the UI thread can
    // tell whether the same session is still the active one.
    val token = authorize(appId, "haptics@1", promise) ?: return
    // Durations are in milliseconds, so "medium" gives a 35 ms one-shot. An unknown style rejects
    // before anything is posted to the UI thread.
    val duration = when (style) {
      "light" -> 18L
      "medium" -> 35L
      "heavy" -> 55L
      else -> null
    }
    if (duration == null) {
      promise.reject("INVALID_ARGUMENT", "Unsupported haptic style '$style'")
      return
    }
    UiThreadUtil.runOnUiThread {
      // The session may close or be replaced between the call and this posted block. If the active
      // token no longer matches, the call is rejected and no vibration happens.
      if (MiniAppRuntimeManager.activeGenerationToken(appId) != token) {
        promise.reject(
          "SESSION_CLOSED",
          "Mini-app Session closed before haptic execution: '$appId'"
        )
        return@runOnUiThread
      }
      val vibrator = reactApplicationContext.getSystemService(Vibrator::class.java)
      if (vibrator == null || !vibrator.hasVibrator()) {
        promise.reject("CAPABILITY_UNAVAILABLE", "Haptics are unavailable on this device")
        return@runOnUiThread
      }
      // On API 26 and later a one-shot VibrationEffect at the default amplitude is used; older
      // versions fall back to the deprecated vibrate(long).
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
      } else {
        @Suppress("DEPRECATION")
        vibrator.vibrate(duration)
      }
      promise.resolve(null)
    }
  }

  companion object {
    const val NAME = "TorbeTraHaptics"
  }
}
