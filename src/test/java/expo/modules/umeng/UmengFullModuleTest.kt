/*
 * Runs the ExpoUmengFull module's functions through the Host and checks what they leave in the
 * Umeng, WeChat and QQ SDK classes, whose recorded reports, configuration and results the
 * assertions read. Everything the host prints is collected in a list. A promise that settles after
 * its call returned makes the call reply "pending", and its outcome is read later from a
 * "settled:" line. Host lines install apps, deliver pushes and links, tap the verify page and
 * advance time, which drives the callbacks. Two tests call the module's listeners directly to
 * check that each promise settles only once.
 */
package expo.modules.umeng

import android.view.ViewGroup
import android.widget.Button
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.umcrash.UMCrash
import com.umeng.umverify.UMVerifyHelper
import org.example.nativehost.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Umeng module's functions through the example host, on the Umeng and QQ stand-ins. */
@RunWith(RobolectricTestRunner::class)
class UmengFullModuleTest {
  /**
   * Every line the host prints is appended here in order. settled() and the WeChat share check
   * search these lines.
   */
  private val output = mutableListOf<String>()
  private lateinit var host: Host
  /**
   * Cast to UmengFullModule so tests can set its verify promises and build a share listener.
   */
  private val module get() = host.expoModules.getValue("ExpoUmengFull") as UmengFullModule
  /**
   * The verify helper for the host activity; tests read its page, uiConfig and lastTimeoutMs.
   */
  private val helper get() = UMVerifyHelper.getInstance(host.activity, null)

  @Before
  fun setUp() {
    host = Host(output::add)
  }

  /**
   * Lines the host prints when one of this function's promises settles after its call, cut down to
   * "resolve …" or "reject …".
   */
  private fun settled(function: String) = output.filter { it.startsWith("  ExpoUmengFull.$function settled: ") }.map { it.substringAfter("settled: ") }

  private fun call(line: String) = host.line("ExpoUmengFull.$line")

  private fun events(name: String) = module.sentEvents.filter { it.first == name }.map { it.second as Map<*, *> }

  /**
   * No channel is given here, unlike the init test below.
   */
  private fun init() = call("init [{\"appKey\": \"6ac4828eecfe96258c678aff\", \"pushSecret\": \"3c9e\"}]")

  private fun verifyPage() {
    // Sets up verification and a SIM, which the environment check and the login page in these
    // tests need.
    call("initVerify [\"c2VjcmV0\"]")
    host.line("host.sim [\"46001\", \"13812345678\"]")
  }

  @Test
  fun `analytics records events, pages and the signed-in user`() {
    call("onEventWithMap [\"purchase\", {\"sku\": \"vip-12\", \"price\": 68}]")
    call("onPageStart [\"Home\"]")
    call("onPageEnd [\"Home\"]")
    call("signIn [\"u1001\", \"wechat\"]")
    // The price arrives as a JSON number, a Double, so the recorded map shows 68.0.
    assertEquals(listOf("event: purchase {sku=vip-12, price=68.0}", "page start: Home", "page end: Home"), MobclickAgent.reports.takeLast(3))
    assertEquals("u1001" to "wechat", MobclickAgent.signedInUser)
    call("signOut []")
    assertNull(MobclickAgent.signedInUser)
  }

  @Test
  fun `init takes the app key and channel, and the native status reads the build and manifest`() {
    // getNativeStatus answers synchronously, so its reply starts with "return ".
    val status = JSONObject(call("getNativeStatus []")!!.removePrefix("return "))
    assertEquals("org.example.nativehost.umeng.fileprovider", status.getString("androidFileProviderAuthority"))
    assertEquals("YOUR_UMENG_MESSAGE_SECRET", status.getString("androidMessageSecret"))
    // Before init passes a channel, getChannel answers "example".
    assertEquals("resolve example", call("getChannel []"))
    call("init [{\"appKey\": \"6ac4828eecfe96258c678aff\", \"channel\": \"store\"}]")
    assertEquals("store", UMConfigure.channel)
    // The device id is 32 lowercase hex digits.
    assertTrue(call("getDeviceInfo []")!!.matches(Regex("""resolve \{"deviceId":"[0-9a-f]{32}"}""")))
  }

  @Test
  fun `push registers a token, keeps aliases, and forwards messages and taps`() {
    init()
    call("registerPush []")
    // Registering must send exactly one onPushToken event, whose token equals the push agent's
    // registration id.
    val token = events("onPushToken").single()["token"] as String
    assertEquals(PushAgent.getInstance(host.activity).registrationId, token)
    assertEquals("resolve {\"token\":\"$token\"}", call("getDeviceToken []"))
    assertEquals("resolve null", call("bindAlias [\"u1001\", \"userId\"]"))
    // Unbinding an alias that was never bound rejects, and the message names it as type:alias.
    assertEquals("reject UNBIND_ALIAS_FAILED: no alias userId:u2", call("unbindAlias [\"u2\", \"userId\"]"))

    host.line("host.push [{\"msg_id\": \"m1\", \"body\": {\"title\": \"Lesson\"}, \"extra\": {\"id\": \"42\"}}]")
    val message = events("onPushMessage").single()["payload"] as Map<*, *>
    assertEquals("Lesson" to mapOf("id" to "42"), message["title"] to message["extra"])
    host.line("host.tapNotification [{\"msg_id\": \"m1\", \"body\": {\"after_open\": \"go_url\"}}]")
    assertEquals("m1", (events("onNotificationClick").single()["payload"] as Map<*, *>)["msgId"])
    // The first read returns the tapped notification. The second returns null, so the initial
    // notification is given out once.
    assertTrue(call("getInitialNotification []")!!.contains("\"msgId\":\"m1\""))
    assertEquals("resolve null", call("getInitialNotification []"))
  }

  @Test
  fun `a share's result comes from the platform's configuration, its app and the content`() {
    call("initShare [{\"wxAppId\": \"wx5e0d2c9a7b4f1836\"}]")
    val web = "shareWeb [{\"platform\": \"weixin\", \"title\": \"T\", \"targetUrl\": \"https://example.org\"}]"
    // The same call fails while the app is missing and succeeds once it is installed.
    assertEquals("resolve {\"success\":false,\"error\":\"com.tencent.mm is not installed\",\"platform\":\"weixin\",\"stage\":\"shareWeb\"}", call(web))
    host.line("host.install [\"com.tencent.mm\"]")
    assertEquals("resolve {\"success\":true,\"platform\":\"weixin\",\"stage\":\"shareWeb\"}", call(web))
    // initShare gave only a WeChat id, so QQ is not configured.
    assertEquals("resolve {\"success\":false,\"error\":\"QQ is not configured\",\"platform\":\"qq\",\"stage\":\"shareText\"}", call("shareText [\"qq\", \"hi\"]"))
    // A missing image file fails before any platform is chosen, so the result has no platform or
    // stage.
    assertEquals("resolve {\"success\":false,\"error\":\"Image file not found\"}", call("shareImage [{\"imageUri\": \"/sdcard/none.png\"}]"))
  }

  @Test
  fun `links are parsed from their URI, and the install link is kept`() {
    host.line("host.installLink [\"https://example.u.umeng.com/join?campaign=spring\"]")
    call("initLink []")
    call("openLink [\"https://example.u.umeng.com/lesson/42?from=push\"]")
    call("openLink [\"lesson-42\"]")
    // Parameters come from each link's query: the install link gives campaign, the opened URL
    // gives from, and a string that is not a URL gives none.
    assertEquals(
      listOf(mapOf("campaign" to "spring"), mapOf("from" to "push"), emptyMap<String, String>()),
      events("onLinkReceived").map { it["params"] },
    )
    // The URL reported is the link's path only.
    assertEquals("/lesson/42", events("onLinkReceived")[1]["url"])
    assertEquals(false, events("onLinkReceived")[2]["success"])
    assertTrue(call("getInitialLink []")!!.contains("\"campaign\":\"spring\""))
  }

  @Test
  fun `one-click login shows the page and answers with a token once the user agrees`() {
    assertEquals("reject UMENG_VERIFY_NOT_INIT: Call initVerify first", call("getVerifyToken [{}]"))
    verifyPage()
    assertEquals("resolve true", call("checkEnvAvailable []"))
    // The promise stays open until the login page produces a result.
    assertEquals("pending", call("getVerifyToken [{\"buttonText\": \"Log in\"}]"))
    val page = host.activity.findViewById<ViewGroup>(com.umeng.umverify.R.id.mainRL)!!
    assertTrue((0 until page.childCount).any { (page.getChildAt(it) as? Button)?.text == "Log in" })
    // 700002 and 700003 do not settle the promise; only the final 700002 tap makes it resolve with
    // the token, once.
    host.line("host.tapVerifyPage [\"700002\"]")
    host.line("host.tapVerifyPage [\"700003\"]")
    host.line("host.tapVerifyPage [\"700002\"]")
    val token = JSONObject(settled("getVerifyToken").single().removePrefix("resolve "))
    assertEquals("CUCC" to 600000, token.getString("operator") to token.getInt("code"))
    assertTrue(token.getString("token").matches(Regex("[0-9a-f]{32}")))
    // Quitting also answers later. After advancing 280, the helper's page is gone.
    assertEquals("pending", call("quitLoginPage []"))
    host.line("host.advance [280]")
    assertNull(helper.page)
  }

  @Test
  fun `crash reporting kills the process after a crash, keeps custom logs and catches the test crash`() {
    init()
    call("initAPM []")
    // initAPM turns on killing the process after a crash.
    assertTrue(UMCrash.killProcessAfterCrash)
    call("reportError [\"network\", \"timeout\"]")
    assertEquals("log network: network: timeout", UMCrash.reports.last())
    // The call resolves before the crash is recorded, so the test sleeps before reading the last
    // report.
    assertEquals("resolve null", call("triggerTestCrash []"))
    host.line("host.sleep [100]")
    assertTrue(UMCrash.reports.last(), UMCrash.reports.last().contains("Umeng APM test crash (the process would be killed)"))
  }

  @Test
  fun `WeChat is asked through its real SDK, and QQ shares once installed`() {
    // Registering with empty ids still answers synchronously with success.
    assertEquals("return {\"success\":true}", call("registerWeChat [\"\", \"\"]"))
    host.line("host.install [\"com.tencent.mm\"]")
    assertEquals("resolve null", call("shareToWeChat [\"weblink\", \"T\", \"D\", \"\", \"https://example.org\"]"))
    // Once installed, a WeChat share starts that app's entry activity, which the host prints.
    assertTrue(output.any { it.startsWith("  started com.tencent.mm/.plugin.base.stub.WXEntryActivity ") })
    assertEquals("resolve null", call("shareToWeChat [\"image\", \"T\", \"D\", \"\", \"\"]"))
    // QQ failures reject with the SDK's UiError code and message; a missing app is -6.
    assertEquals("reject ERR_QQ_ERROR: UiError -6: QQ is not installed", call("shareToQq [\"weblink\", \"T\", \"D\", \"https://example.org\"]"))
    host.line("host.install [\"com.tencent.mobileqq\"]")
    assertEquals("resolve null", call("shareToQq [\"image\", \"\", \"\", \"\"]"))
    // An empty title is refused even with a valid https target.
    assertEquals(
      "reject ERR_QQ_ERROR: UiError -6: A share needs an http(s) target URL and a title",
      call("shareToQq [\"weblink\", \"\", \"D\", \"https://example.org\"]"),
    )
  }

  @Test
  fun `activity results go on to the share SDK`() {
    // -1 is Activity.RESULT_OK; the request code and result reach the share SDK unchanged.
    host.line("host.activityResult [10103, -1]")
    assertEquals(10103 to -1, UMShareAPI.get(host.activity).lastActivityResult)
  }

  @Test
  fun `verify results - intermediate codes wait, dismissals and cancels reject once, failures say their code`() {
    verifyPage()
    // Built on the module, so its failures settle the module's current verifyTokenPromise.
    val listener = VerifyTokenListener(module)
    fun failed(code: String, message: String = "m") = listener.onTokenFailed(JSONObject().put("code", code).put("msg", message).toString())

    call("getVerifyToken [{}]")
    // These intermediate codes leave the token promise open, even after time advances.
    failed("700002")
    failed("600001")
    host.line("host.advance [1]")
    assertEquals(emptyList<String>(), settled("getVerifyToken"))
    // 700010 rejects as dismissed, with the code added to the message.
    failed("700010", "page closed")
    host.line("host.advance [1]")

    call("getVerifyToken [{}]")
    host.line("host.tapVerifyPage [\"700001\"]")
    // The count is 1 because only the dismissal has settled. The cancel settles only after the
    // page has left, once time advances by 300.
    assertEquals("the cancel waits for the page to leave", 1, settled("getVerifyToken").size)
    host.line("host.advance [300]")

    call("getVerifyToken [{}]")
    failed("600011", "network down")
    host.line("host.advance [1]")
    assertEquals(
      listOf(
        "reject UMENG_VERIFY_DISMISSED: page closed (code=700010)",
        "reject UMENG_VERIFY_CANCELLED: User cancelled (code=700001)",
        "reject UMENG_VERIFY_FAILED: network down (code=600011)",
      ),
      settled("getVerifyToken"),
    )
  }

  @Test
  fun `the environment check takes a pending answer first, and each promise settles once`() {
    verifyPage()
    val env = Host.RecordingPromise()
    val token = Host.RecordingPromise()
    // Both promises are waiting at once. Code 700000 answers the environment check with false and
    // leaves the token promise unsettled.
    module.verifyEnvPromise = env
    module.verifyTokenPromise = token
    VerifyTokenListener(module).onTokenFailed("{\"code\":\"700000\"}")
    assertEquals("resolve false", env.outcome)
    assertNull(token.outcome)

    val share = Host.RecordingPromise()
    val shareListener = module.promiseShareListener(share, "qq", "shareText")
    // A result followed by a late error settles the promise once, with the result. The platform
    // comes from the result, qzone, not from the "qq" the listener was built with.
    shareListener.onResult(SHARE_MEDIA.QZONE)
    shareListener.onError(SHARE_MEDIA.QZONE, IllegalStateException("late"))
    assertEquals("resolve {\"success\":true,\"platform\":\"qzone\",\"stage\":\"shareText\"}", share.outcome)
  }

  @Test
  fun `the login page config falls back per key, and timeouts are clamped to 1 to 30 seconds`() {
    verifyPage()
    // Each key falls back on its own. The bad colour gets its default, 22.7 is cut to 22, "yes" is
    // not a Boolean and gives false, and privacyOne is left out of the values.
    call("setupVerifyLoginPage [{\"buttonColor\": \"not a colour\", \"numberSize\": 22.7, \"checkboxHidden\": \"yes\", \"privacyOne\": [\"Terms\"]}]")
    val values = helper.uiConfig.values
    assertEquals("本机号码一键登录", values["logBtnText"])
    assertEquals(22, values["numberSize"])
    assertEquals(false, values["checkboxHidden"])
    assertEquals(android.graphics.Color.WHITE, values["navColor"])
    assertTrue("privacyOne" !in values)

    // Timeouts are clamped to 1000–30000 ms: 500 becomes 1000, 60000 becomes 30000, and an absent
    // timeout is 12000.
    call("accelerateLoginPage [{\"timeoutMs\": 500}]")
    assertEquals(1000, helper.lastTimeoutMs)
    call("getVerifyToken [{\"timeoutMs\": 60000}]")
    assertEquals(30000, helper.lastTimeoutMs)
    call("getVerifyToken [{}]")
    assertEquals(12000, helper.lastTimeoutMs)
  }
}
