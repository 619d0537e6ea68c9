// Stand-in for Umeng push (PushAgent): registration gives a device token derived from the app key
// and push secret UMConfigure holds; aliases are kept per type; a message the push server sends
// (see receive and click) goes to the handlers the app set. Callbacks come on the main thread.
package com.umeng.message

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.api.UPushAliasCallback
import com.umeng.message.api.UPushRegisterCallback
import com.umeng.message.entity.UMessage

class PushAgent private constructor(private val context: Context) {
  private val mainHandler = Handler(Looper.getMainLooper())
  private var messageHandler: UmengMessageHandler? = null
  private var clickHandler: UmengNotificationClickHandler? = null
  val aliases = linkedMapOf<String, MutableSet<String>>()
  var registrationId: String? = null
    private set
  var started = false
    private set

  fun setMessageHandler(handler: UmengMessageHandler) {
    messageHandler = handler
  }

  fun setNotificationClickHandler(handler: UmengNotificationClickHandler) {
    clickHandler = handler
  }

  fun register(callback: UPushRegisterCallback) {
    val appKey = UMConfigure.appKey
    mainHandler.post {
      if (appKey.isNullOrBlank() || !UMConfigure.initialized) {
        callback.onFailure("-1", "UMConfigure.init has not been called with an app key")
      } else {
        val token = UMConfigure.digest("push:$appKey:${UMConfigure.pushSecret}:${context.packageName}").take(44)
        registrationId = token
        callback.onSuccess(token)
      }
    }
  }

  fun onAppStart() {
    started = true
  }

  fun addAlias(alias: String, type: String, callback: UPushAliasCallback? = null) {
    val accepted = alias.isNotBlank() && type.isNotBlank()
    if (accepted) aliases.getOrPut(type) { linkedSetOf() } += alias
    mainHandler.post { callback?.onMessage(accepted, if (accepted) "alias $type:$alias added" else "alias and type must not be blank") }
  }

  fun deleteAlias(alias: String, type: String, callback: UPushAliasCallback? = null) {
    val removed = aliases[type]?.remove(alias) == true
    mainHandler.post { callback?.onMessage(removed, if (removed) "alias $type:$alias deleted" else "no alias $type:$alias") }
  }

  /** The push server delivers a message: a custom message, or a notification. */
  fun receive(message: UMessage) {
    val handler = messageHandler ?: UmengMessageHandler()
    if (message.display_type == "custom") handler.dealWithCustomMessage(context, message) else handler.dealWithNotificationMessage(context, message)
  }

  /** The user taps a notification: its after_open action picks the handler's method. */
  fun click(message: UMessage) {
    val handler = clickHandler ?: return
    when (message.after_open) {
      "go_activity" -> handler.openActivity(context, message)
      "go_url" -> handler.openUrl(context, message)
      "go_custom" -> handler.dealWithCustomAction(context, message)
      else -> handler.launchApp(context, message)
    }
  }

  companion object {
    private var instance: PushAgent? = null

    @JvmStatic
    fun getInstance(context: Context): PushAgent =
      instance?.takeIf { it.context === context.applicationContext }
        ?: PushAgent(context.applicationContext).also { instance = it }
  }
}
