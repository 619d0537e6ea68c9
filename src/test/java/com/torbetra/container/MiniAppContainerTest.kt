/*
 * Exercises the container end to end through the example host, which takes script lines for the
 * app and for the mini app's runtime modules and answers each with a resolve or reject line. Each
 * test opens sessions by mounting a view, reads the session id from the runtime's last surface,
 * and sends runtime signals with that id. It then checks the events dispatched to the view, the
 * host's printed output and the content descriptions in the window. setUp configures the artifacts
 * before each test, and tearDown closes every session because the runtime outlives a test.
 */
package com.torbetra.container

import android.content.ComponentCallbacks2
import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.common.LifecycleState
import com.torbetra.container.Fixtures.SHOP
import org.example.nativehost.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The container's functions through the example host, as the app and the mini app's JavaScript call
 * them. The mini-app runtime is shared by the process, so each test closes what it opened.
 */
@RunWith(RobolectricTestRunner::class)
class MiniAppContainerTest {
  /**
   * Every line the host prints, including settled host-method promises and timeouts.
   */
  private val output = mutableListOf<String>()
  private lateinit var host: Host

  @Before
  fun setUp() {
    host = Host(output::add)
    host.line(Fixtures.configure)
  }

  @After
  fun tearDown() {
    host.line("TorbeTraContainer.closeAll []")
  }

  /**
   * Mounts a view and returns the session id from the initial props of the runtime's last surface;
   * when admission refuses the mount, that is an earlier surface, and with none last() throws.
   */
  private fun open(appId: String = SHOP, capabilities: List<String> = Fixtures.capabilities): String {
    host.line("TorbeTraView.mount [${Fixtures.props(appId, capabilities)}]")
    return host.runtime!!.surfaces.last().initialProps!!.getString("sessionId")!!
  }

  /**
   * Strings are quoted and other values kept as they are; the list's toString supplies the
   * brackets and commas.
   */
  private fun signal(method: String, vararg args: Any) =
    host.line("TorbeTraRuntimeSignals.$method ${args.map { if (it is String) "\"$it\"" else it }}")

  /**
   * Payloads of every dispatched event with this name, in dispatch order, as maps.
   */
  private fun events(name: String) =
    host.reactContext.eventDispatcher.dispatchedEvents.filter { it.getEventName() == name }.map { it.getEventData()!!.toHashMap() }

  /**
   * Walks the whole view tree depth first and collects every content description, which the tests
   * use to find the loading and ready markers.
   */
  private fun descriptions(view: View = host.activity.window.decorView): List<String> =
    listOfNotNull(view.contentDescription?.toString()) +
      ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descriptions(group.getChildAt(it)) } } ?: emptyList())

  @Test
  fun `opens a mini app in the view, starts it once laid out and reports ready and first frame`() {
    val sessionId = open()
    val surface = host.runtime!!.surfaces.last()
    assertTrue(surface.isRunning)
    assertEquals(SHOP, surface.initialProps!!.getString("appId"))
    // Until the first frame, the loading marker is shown.
    assertTrue("miniapp-native-loading" in descriptions())

    signal("businessChunkLoaded", SHOP, sessionId)
    signal("businessFirstFrame", SHOP, sessionId)

    // Each signal produced exactly one event.
    assertEquals(SHOP, events("topMiniAppReady").single()["appId"])
    assertEquals(SHOP, events("topMiniAppFirstFrame").single()["appId"])
    assertFalse("miniapp-native-loading" in descriptions())
    // The ready marker names both the app and the session id.
    assertTrue("miniapp-content-ready:$SHOP:$sessionId" in descriptions())
  }

  @Test
  fun `runtime signals reach the view as navigation, exit, close and error events`() {
    val sessionId = open()
    // The padded title ' Cart ' arrives trimmed as 'Cart'.
    signal("navigationStateChanged", SHOP, sessionId, " Cart ", true)
    signal("hostExitRequested", SHOP, sessionId)
    signal("hostCloseRequested", SHOP, sessionId)
    // An unknown failure code reaches the view as RENDER_FAILED, with the message kept.
    signal("businessFailed", SHOP, sessionId, "NOT_A_CODE", "chunk 404")

    assertEquals(mapOf("appId" to SHOP, "title" to "Cart", "canGoBack" to true), events("topMiniAppNavigationStateChange").last())
    assertEquals(1, events("topMiniAppExitRequest").size)
    assertEquals(1, events("topMiniAppCloseRequest").size)
    val error = events("topMiniAppError").single()
    assertEquals("RENDER_FAILED", error["code"])
    assertEquals("chunk 404", error["message"])
    // After these signals no app is active any more.
    assertEquals("resolve []", host.line("TorbeTraContainer.getActiveAppIds []"))
  }

  @Test
  fun `a host method goes to the host app as an event and its completion answers the mini app`() {
    val sessionId = open()
    // The call stays pending until the host app completes it with the requestId from the event.
    assertEquals("pending", signal("invokeHostMethod", SHOP, sessionId, "network.getRequestContext@1", "{}"))
    val request = events("topMiniAppHostMethodRequest").single()
    assertEquals("network.getRequestContext@1", request["method"])

    val completion = """TorbeTraContainer.completeHostMethod ["$SHOP", "${request["requestId"]}", true, "{\"region\":\"eu\"}", null, null]"""
    // The first completion settles the mini app's promise, which the host prints; a second for the
    // same request answers false.
    assertEquals("resolve true", host.line(completion))
    assertTrue("""  MiniAppRuntimeSignalsModule.invokeHostMethod settled: resolve {"region":"eu"}""" in output)
    assertEquals("resolve false", host.line(completion))
  }

  @Test
  fun `lists sessions, active apps and the SDK metadata`() {
    open()
    val sessions = host.line("TorbeTraContainer.getSessions []")!!
    assertTrue(sessions, sessions.contains("\"appId\":\"$SHOP\"") && sessions.contains("\"state\":\"foreground\""))
    assertEquals("resolve [\"$SHOP\"]", host.line("TorbeTraContainer.getActiveAppIds []"))
    assertTrue(host.line("TorbeTraContainer.getSdkMetadata []")!!.contains("\"sdkLine\":\"1.4\""))
  }

  @Test
  fun `closes one mini app, then all`() {
    open()
    open("com.example.news", listOf("haptics@1"))
    // Closing one app leaves the other running.
    assertEquals("resolve null", host.line("TorbeTraContainer.close [\"com.example.news\"]"))
    assertEquals("resolve [\"$SHOP\"]", host.line("TorbeTraContainer.getActiveAppIds []"))
    assertEquals("resolve null", host.line("TorbeTraContainer.closeAll []"))
    assertEquals("resolve []", host.line("TorbeTraContainer.getSessions []"))
    // closeAll also removes every surface from the runtime.
    assertTrue(host.runtime!!.surfaces.isEmpty())
  }

  @Test
  fun `navigation back is asked of the mini app only when it can go back`() {
    val sessionId = open()
    // canGoBack starts false, so back is not forwarded.
    assertEquals("resolve false", host.line("TorbeTraContainer.requestNavigationBack [\"$SHOP\"]"))
    signal("navigationStateChanged", SHOP, sessionId, "Cart", true)
    assertEquals("resolve true", host.line("TorbeTraContainer.requestNavigationBack [\"$SHOP\"]"))
    val signals = host.module("TorbeTraRuntimeSignals") as ReactContextBaseJavaModule
    // The back request goes to the runtime module as an event carrying the session id as
    // generationToken.
    val (name, payload) = signals.emittedEvents.last()
    assertEquals("onNavigationBackRequested", name)
    assertEquals("{\"appId\":\"$SHOP\",\"generationToken\":\"$sessionId\"}", payload.toString())
  }

  @Test
  fun `device info and haptics answer only capabilities the mini app declared`() {
    open()
    // device.info@1 is in the shop's default capabilities, but haptics@1 is not.
    assertTrue(host.line("TorbeTraDevice.getInfo [\"$SHOP\"]")!!.startsWith("resolve {\"platform\":\"android\""))
    assertEquals(
      "reject CAPABILITY_NOT_GRANTED: Capability 'haptics@1' was not declared by '$SHOP'",
      host.line("TorbeTraHaptics.impact [\"light\", \"$SHOP\"]"),
    )
    open("com.example.news", listOf("haptics@1"))
    assertEquals("resolve null", host.line("TorbeTraHaptics.impact [\"heavy\", \"com.example.news\"]"))
    // With the capability granted, an unknown style is refused as an argument error.
    assertEquals(
      "reject INVALID_ARGUMENT: Unsupported haptic style 'soft'",
      host.line("TorbeTraHaptics.impact [\"soft\", \"com.example.news\"]"),
    )
    assertTrue(host.line("TorbeTraDevice.getInfo [\"com.example.news\"]")!!.startsWith("reject CAPABILITY_NOT_GRANTED"))
  }

  @Test
  fun `a hidden mini app is evicted on memory trim, and host lifecycle reaches the runtime`() {
    open()
    // Host pause and resume move the runtime's React context to BEFORE_RESUME and then RESUMED.
    host.line("host.pause []")
    assertEquals(LifecycleState.BEFORE_RESUME, host.runtime!!.reactContext.lifecycleState)
    host.line("host.resume []")
    assertEquals(LifecycleState.RESUMED, host.runtime!!.reactContext.lifecycleState)

    // A visible session survives a background trim and a hidden one survives UI_HIDDEN; only a
    // background trim evicts the hidden session.
    host.line("host.trimMemory [${ComponentCallbacks2.TRIM_MEMORY_BACKGROUND}]")
    assertEquals("resolve [\"$SHOP\"]", host.line("TorbeTraContainer.getActiveAppIds []"))
    host.line("TorbeTraView.props [{\"presentationPhase\":\"hidden\"}]")
    assertTrue(host.line("TorbeTraContainer.getSessions []")!!.contains("\"state\":\"background\""))
    host.line("host.trimMemory [${ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN}]")
    assertEquals("resolve [\"$SHOP\"]", host.line("TorbeTraContainer.getActiveAppIds []"))
    host.line("host.trimMemory [${ComponentCallbacks2.TRIM_MEMORY_BACKGROUND}]")
    assertEquals("resolve []", host.line("TorbeTraContainer.getSessions []"))
  }

  @Test
  fun `development sources are refused in this build`() {
    assertEquals(
      "reject MINIAPP_DEVELOPMENT_ERROR: Mini-app development sources are unavailable in Release builds",
      host.line("TorbeTraContainer.replaceDevelopmentSource [\"{}\"]"),
    )
  }

  @Test
  fun `the installed package provider feeds the runtime its app packages as views only, without the packages it owns`() {
    open()
    // The app's packages sit between the runtime's own, and the third package exposes only their
    // view managers: the module is absent while the view manager is present.
    assertEquals(
      listOf("MainReactPackage", "ScriptManagerPackage", "EagerViewOnlyReactPackage", "MiniAppRuntimePackage"),
      host.runtime!!.packages.map { it.javaClass.simpleName },
    )
    assertEquals(null, host.runtime!!.nativeModule("RaTeXModule"))
    assertEquals(listOf("RaTeXView"), host.runtime!!.packages[2].createViewManagers(host.reactContext).map { it.getName() })
    // Installing a provider again throws IllegalStateException.
    assertThrows(IllegalStateException::class.java) {
      MiniAppNativeDependencies.installReactPackageProvider { emptyList() }
    }
  }

  @Test
  fun `host methods keep to their capability, size limits, error codes and timeout`() {
    val sessionId = open()
    // Returns the host's answer line, either pending or a reject.
    fun invoke(method: String, payload: String) = signal("invokeHostMethod", SHOP, sessionId, method, payload)
    // The request id is written as the literal $requestId, and null parts as bare null.
    fun complete(success: Boolean, payload: String?, code: String?, message: String?) =
      host.line(
        "TorbeTraContainer.completeHostMethod [\"$SHOP\", \"\$requestId\", $success, " +
          listOf(payload, code, message).joinToString { it?.let { "\"$it\"" } ?: "null" } + "]",
      )

    // The escaped payload is longer than the 2-byte request limit, so the call is refused.
    assertEquals("reject INVALID_ARGUMENT: Host method request exceeds 2 bytes", invoke("network.getRequestContext@1", "{\\\"a\\\":1}"))
    invoke("network.refreshAccessToken@1", "{}")
    // '12345' is 5 bytes against a 4-byte response limit, so the mini app gets NATIVE_FAILURE
    // although the host reported success.
    assertEquals("resolve true", complete(true, "12345", null, null))
    invoke("network.refreshAccessToken@1", "{}")
    // A known code and message pass through, but an unknown code with a blank message becomes
    // NATIVE_FAILURE with a default message.
    assertEquals("resolve true", complete(false, null, "AUTH_REQUIRED", "sign in"))
    invoke("network.refreshAccessToken@1", "{}")
    assertEquals("resolve true", complete(false, null, "TEAPOT", " "))
    assertEquals(
      listOf(
        "reject NATIVE_FAILURE: Host method response exceeds 4 bytes",
        "reject AUTH_REQUIRED: sign in",
        "reject NATIVE_FAILURE: Host method failed",
      ),
      output.filter { it.contains("invokeHostMethod settled") }.map { it.substringAfter("settled: ") },
    )

    // At 2999 ms nothing has settled; at 3000 the call rejects with TIMEOUT, and a late completion
    // then answers false.
    invoke("network.getRequestContext@1", "{}")
    host.line("host.advance [2999]")
    assertFalse(output.last().contains("TIMEOUT"))
    host.line("host.advance [1]")
    assertTrue(output.last().endsWith("reject TIMEOUT: Host method 'network.getRequestContext@1' timed out after 3000ms"))
    assertEquals("resolve false", complete(true, "{}", null, null))

    // News declared only haptics@1, so the network method is refused.
    open("com.example.news", listOf("haptics@1"))
    assertTrue(
      signal("invokeHostMethod", "com.example.news", "\$sessionId", "network.getRequestContext@1", "{}")!!
        .startsWith("reject CAPABILITY_NOT_GRANTED"),
    )
  }

  @Test
  fun `sessions are admitted by appId, attachment and capacity, and time out without a first frame`() {
    // A second mount of the shop while it is attached is refused; with shop, news and maps open,
    // mail hits the capacity limit.
    open()
    open(SHOP)
    assertEquals("SESSION_ALREADY_ATTACHED", events("topMiniAppError").single()["code"])
    open("com.example.news", listOf("haptics@1"))
    open("com.example.maps", emptyList())
    open("com.example.mail", emptyList())
    assertEquals("SESSION_CAPACITY_REACHED", events("topMiniAppError").last()["code"])
    // A space in the appId is invalid, and declaring camera@1 fails as an unavailable capability.
    open("com.example.bad app", emptyList())
    assertEquals("INVALID_APP_ID", events("topMiniAppError").last()["code"])
    open("com.example.cam", listOf("camera@1"))
    assertEquals("CAPABILITY_UNAVAILABLE", events("topMiniAppError").last()["code"])

    host.line("TorbeTraContainer.closeAll []")
    open()
    // With no first frame by 10000 ms, the start times out, the error is marked recoverable and
    // the session is gone.
    host.line("host.advance [10000]")
    val timeout = events("topMiniAppError").last()
    assertEquals("START_TIMEOUT", timeout["code"])
    assertEquals(true, timeout["recoverable"])
    assertEquals("resolve []", host.line("TorbeTraContainer.getActiveAppIds []"))
  }
}
