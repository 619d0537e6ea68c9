// Stand-in for Umeng one-click login (UMVerifyHelper). Its answers come from what it is given: the
// SDK secret, the device's SIM (operator and number, from TelephonyManager) and the page config.
// The auth page is a view laid over the activity it is shown in; tap plays the user on it. Results
// reach the listeners as JSON on the main thread.
package com.umeng.umverify

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.umeng.umverify.listener.UMAuthClickListener
import com.umeng.umverify.listener.UMAuthUIControlClickListener
import com.umeng.umverify.listener.UMPreLoginResultListener
import com.umeng.umverify.listener.UMTokenResultListener
import com.umeng.umverify.view.UMAuthRegisterViewConfig
import com.umeng.umverify.view.UMAuthUIConfig
import java.security.MessageDigest
import org.json.JSONObject

class UMVerifyHelper private constructor(private val context: Context) {
  private val mainHandler = Handler(Looper.getMainLooper())
  private var tokenListener: UMTokenResultListener? = null
  private var controlClickListener: UMAuthUIControlClickListener? = null
  private var clickListener: UMAuthClickListener? = null
  private var secret: String? = null
  var uiConfig = UMAuthUIConfig(emptyMap())
    private set
  val registeredViews = linkedMapOf<String, UMAuthRegisterViewConfig>()
  var page: ViewGroup? = null
    private set
  var lastTimeoutMs: Int? = null
    private set
  var loading = false
    private set
  private var checked = false

  fun setAuthSDKInfo(secret: String?) {
    this.secret = secret
  }

  fun setAuthListener(listener: UMTokenResultListener) {
    tokenListener = listener
  }

  fun setUIClickListener(listener: UMAuthUIControlClickListener) {
    controlClickListener = listener
  }

  fun setUIClickListener(listener: UMAuthClickListener) {
    clickListener = listener
  }

  fun setAuthUIConfig(config: UMAuthUIConfig) {
    uiConfig = config
  }

  fun addAuthRegistViewConfig(name: String, config: UMAuthRegisterViewConfig) {
    registeredViews[name] = config
  }

  fun removeAuthRegisterViewConfig() = registeredViews.clear()

  /**
   * Does nothing in this stub; in the Umeng SDK it removes the views registered on the auth page
   * from XML layouts.
   */
  fun removeAuthRegisterXmlConfig() = Unit

  fun hideLoginLoading() {
    loading = false
  }

  fun queryCheckBoxIsChecked(): Boolean = checked

  /** Checks that login can run here: a secret is set and a SIM gives an operator. */
  fun checkEnvAvailable(serviceType: Int) = answer { failure() ?: result("600024", "terminal supports authentication") }

  fun accelerateLoginPage(timeoutMs: Int, listener: UMPreLoginResultListener?) {
    lastTimeoutMs = timeoutMs
    val failure = failure()
    mainHandler.post { if (failure == null) listener?.onTokenSuccess(vendor()) else listener?.onTokenFailed(vendor(), failure.toString()) }
  }

  fun accelerateLoginPage(timeoutMs: Int, callback: (Boolean) -> Unit) {
    lastTimeoutMs = timeoutMs
    val ready = failure() == null
    mainHandler.post { callback(ready) }
  }

  /** Prefetches the number, as acceleration does, with nobody to tell. */
  fun login() {
    lastTimeoutMs = null
  }

  /** Shows the auth page over [context] when it is an activity, then waits for the user. */
  fun getLoginToken(context: Context, timeoutMs: Int) {
    lastTimeoutMs = timeoutMs
    failure()?.let { failure -> return answer { failure } }
    quitLoginPage()
    checked = uiConfig.values["privacyState"] as? Boolean ?: false
    loading = true
    // In this stub the page is a view added to the activity's content, and nothing is shown when
    // the context is not an activity; the Umeng SDK opens its own authorization activity instead.
    page = buildPage(context).also { page ->
      (context as? Activity)?.findViewById<ViewGroup>(android.R.id.content)?.addView(page)
    }
  }

  fun quitLoginPage() {
    page?.let { (it.parent as? ViewGroup)?.removeView(it) }
    page = null
    loading = false
  }

  /**
   * The user taps a control of the page: "700000" back, "700001" switch, "700002" login,
   * "700003" the checkbox, "700004" a privacy link; any other name is a registered view.
   */
  fun tap(control: String) {
    val page = page ?: return
    registeredViews[control]?.let { config ->
      config.customInterface?.onClick(page.context, config.view)
      return
    }
    if (control == "700003") checked = !checked
    val details = JSONObject().put("isChecked", checked).toString()
    controlClickListener?.onClick(control, page.context, details)
    clickListener?.onClick(control, details)
    when (control) {
      "700000" -> {
        quitLoginPage()
        answer { result("700000", "user cancelled login") }
      }
      "700001" -> answer { result("700001", "user switched to another login") }
      "700002" -> if (checked) {
        val number = number()
        // The token here is a SHA-256 digest of local values cut to 32 hex characters; the Umeng
        // SDK gets its token from the mobile operator, and the app's server exchanges it for the
        // number.
        val token = digest("$secret:$number:${uiConfig.values["logBtnText"]}:${vendor()}").take(32)
        answer { result("600000", "token acquired", success = true).put("token", token) }
      }
    }
  }

  private fun buildPage(context: Context): ViewGroup =
    LinearLayout(context).apply {
      id = R.id.mainRL
      orientation = LinearLayout.VERTICAL
      val values = uiConfig.values
      (values["logoImgPath"] as? String)?.takeUnless { values["logoHidden"] == true }?.let { name ->
        val logo = context.resources.getIdentifier(name, "drawable", context.packageName)
        if (logo != 0) addView(ImageView(context).apply { setImageResource(logo) })
      }
      addView(TextView(context).apply { text = number().replaceRange(3, 7, "****") })
      addView(Button(context).apply { text = values["logBtnText"] as? String ?: "Login" })
      if (values["checkboxHidden"] != true) addView(CheckBox(context).apply { isChecked = checked })
      addView(TextView(context).apply { text = values["switchAccText"] as? String ?: "" })
      registeredViews.values.mapNotNull(UMAuthRegisterViewConfig::view).filter { it.parent == null }.forEach(::addView)
    }

  private fun answer(result: () -> JSONObject) {
    val json = result()
    val listener = tokenListener
    mainHandler.post {
      if (json.optBoolean("success")) listener?.onTokenSuccess(json.toString()) else listener?.onTokenFailed(json.toString())
    }
  }

  private fun result(code: String, message: String, success: Boolean = code == "600024") =
    JSONObject().put("code", code).put("msg", message).put("vendorName", vendor()).put("success", success)

  private fun failure(): JSONObject? =
    when {
      secret.isNullOrBlank() -> result("600017", "SDK secret is not set")
      // This stub demands a SIM number of at least seven characters read from TelephonyManager;
      // the Umeng SDK needs no such number, since it learns the number through the operator over
      // mobile data.
      vendor().isEmpty() || number().length < 7 -> result("600008", "no SIM with a mobile number")
      else -> null
    }

  private fun telephony() = context.getSystemService(TelephonyManager::class.java)!!

  private fun number(): String = runCatching { telephony().line1Number }.getOrNull().orEmpty()

  private fun vendor(): String =
    when (telephony().simOperator.orEmpty()) {
      "46000", "46002", "46007" -> "CMCC"
      "46001", "46006" -> "CUCC"
      "46003", "46005", "46011" -> "CTCC"
      else -> ""
    }

  private fun digest(text: String) =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

  companion object {
    const val SERVICE_TYPE_LOGIN = 2
    private var instance: UMVerifyHelper? = null

    fun getInstance(context: Context, listener: UMTokenResultListener?): UMVerifyHelper =
      (instance?.takeIf { it.context === context.applicationContext } ?: UMVerifyHelper(context.applicationContext))
        .also { helper ->
          instance = helper
          listener?.let { helper.tokenListener = it }
        }
  }
}
