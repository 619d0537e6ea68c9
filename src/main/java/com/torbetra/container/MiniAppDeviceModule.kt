/*
 * Answers the device-info query for a mini app with platform, OS version, model and a best-guess
 * emulator flag. The call first passes the app ID and the capability string device.info@1 to
 * authorize; a null result stops the method, which then leaves the promise to that check.
 */
package com.torbetra.container

import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = MiniAppDeviceModule.NAME)
class MiniAppDeviceModule(context: ReactApplicationContext) : NativeTorbeTraDeviceSpec(context) {
  override fun getName(): String = NAME

  @ReactMethod
  override fun getInfo(appId: String, promise: Promise) {
    if (authorize(appId, "device.info@1", promise) == null) return
    val response = Arguments.createMap().apply {
      putString("platform", "android")
      putString("systemName", "Android")
      putString("systemVersion", Build.VERSION.RELEASE)
      putString("model", Build.MODEL)
      putBoolean("isEmulator", isProbablyEmulator())
    }
    promise.resolve(response)
  }

  /**
   * Uses simple string tests on the build fingerprint and model, so a real device with matching
   * strings reads as an emulator, and an emulator with other strings does not.
   */
  private fun isProbablyEmulator(): Boolean {
    return Build.FINGERPRINT.startsWith("generic") ||
      Build.FINGERPRINT.startsWith("unknown") ||
      Build.MODEL.contains("Emulator") ||
      Build.MODEL.contains("sdk_gphone")
  }

  companion object {
    const val NAME = "TorbeTraDevice"
  }
}
