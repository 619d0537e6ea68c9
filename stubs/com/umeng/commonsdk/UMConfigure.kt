// Stand-in for Umeng's common SDK (UMConfigure): it keeps the app key, channel and push secret it
// is given, or reads them from the manifest, and starts the crash stand-in on init.
package com.umeng.commonsdk

import android.content.Context
import android.content.pm.PackageManager
import com.umeng.umcrash.UMCrash
import java.security.MessageDigest

object UMConfigure {
  const val DEVICE_TYPE_PHONE = 1

  var appKey: String? = null
    private set
  var channel: String? = null
    private set
  var pushSecret: String? = null
    private set
  var logEnabled = false
    private set
  var policyGranted: Boolean? = null
    private set
  var initialized = false
    private set

  fun preInit(context: Context, appKey: String, channel: String) {
    this.appKey = appKey
    this.channel = channel
  }

  fun init(context: Context, appKey: String?, channel: String?, deviceType: Int, pushSecret: String?) {
    this.appKey = appKey?.takeIf { it.isNotBlank() } ?: this.appKey
    this.channel = channel?.takeIf { it.isNotBlank() } ?: this.channel
    this.pushSecret = pushSecret
    initialized = true
    UMCrash.install()
  }

  /** Takes the app key and channel from the manifest's meta-data. */
  fun init(context: Context, deviceType: Int, pushSecret: String?) {
    val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
    init(context, metaData?.getString("UMENG_APP_KEY"), metaData?.getString("UMENG_CHANNEL"), deviceType, pushSecret)
  }

  fun setLogEnabled(enabled: Boolean) {
    logEnabled = enabled
  }

  fun submitPolicyGrantResult(context: Context, granted: Boolean) {
    policyGranted = granted
  }

  /** The device's id for the app key: none until the SDK is initialized with one. */
  fun getUMIDString(context: Context): String? =
    appKey?.takeIf { initialized }?.let { digest("$it:${context.packageName}").take(32) }

  internal fun digest(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
