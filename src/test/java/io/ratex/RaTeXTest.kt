/*
 * Parses LaTeX through RaTeXModule.parse on the host, whose outcome line is "return " plus a JSON
 * display list, or an empty string for broken input. RaTeXColor is checked against the colours in
 * that list. The view tests mount RaTeXView through the package's only view manager, read the last
 * event from the context's eventDispatcher and compare rendered pixels between font presets.
 */
package io.ratex

import android.graphics.Bitmap
import android.graphics.Canvas
import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.ThemedReactContext
import org.example.nativehost.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LaTeX to display lists through the registered RaTeX module, and the view that draws them in its fonts. */
@RunWith(RobolectricTestRunner::class)
class RaTeXTest {
  private lateinit var host: Host

  @Before
  fun setUp() {
    host = Host {}
  }

  /**
   * The arguments are the LaTeX, false, the font preset and the colour as an ARGB long, opaque
   * black by default. Backslashes are written four-fold because the command text escapes them once
   * more than the view props do.
   */
  private fun parse(latex: String, color: Long = 0xFF000000) =
    host.line("RaTeXModule.parse [\"$latex\", false, \"xiaozhu-handwriting\", $color]")!!.removePrefix("return ")

  @Test
  fun `LaTeX becomes a display list that follows it, and a broken one nothing`() {
    val list = JSONObject(parse("x^2"))
    val items = list.getJSONArray("items")
    assertEquals(2, items.length())
    val (base, exponent) = (0..1).map(items::getJSONObject)
    assertEquals('x'.code to '2'.code, base.getInt("codepoint") to exponent.getInt("codepoint"))
    assertTrue(exponent.getDouble("y") < 0 && exponent.getDouble("size") < base.getDouble("size"))
    assertEquals(list.getDouble("width"), exponent.getDouble("x") + 0.6 * exponent.getDouble("size"), 1e-9)
    assertTrue(parse("\\\\frac{1}{2}").contains("\"type\":\"rule\""))
    // A missing brace and an unknown command both give an empty string rather than an error text.
    assertEquals("", parse("\\\\frac{1}{2"))
    assertEquals("", parse("\\\\unknown"))
  }

  @Test
  fun `colours convert both ways, clamped to the channel's range`() {
    // Channels scale by 255 and clamp: 0.5 gives 0x7F, 1.2 gives 0xFF, -0.1 gives 0 and alpha 1
    // gives 0xFF.
    assertEquals(0xFF7FFF00.toInt(), RaTeXColor(0.5f, 1.2f, -0.1f, 1f).toArgb())
    val glyph = JSONObject(parse("1", 0x80336699)).getJSONArray("items").getJSONObject(0).getJSONObject("color")
    // Round trip: the ARGB colour passed to parse comes back as r, g, b, a floats that convert to
    // the same int, the 0x80 alpha included.
    assertEquals(0x80336699.toInt(), RaTeXColor(glyph.getDouble("r").toFloat(), glyph.getDouble("g").toFloat(), glyph.getDouble("b").toFloat(), glyph.getDouble("a").toFloat()).toArgb())
  }

  private val manager by lazy { RaTeXPackage().createViewManagers(host.reactContext).single() as RaTeXViewManager }

  /**
   * Props go through makeNativeMap, so a fontSize of 20 arrives as a double.
   */
  private fun mount(props: Map<String, Any?>): RaTeXView =
    manager.createView(7, ThemedReactContext(host.reactContext, host.activity)).also { manager.updateProperties(it, Arguments.makeNativeMap(props)) }

  private fun lastEvent() = host.reactContext.eventDispatcher.dispatchedEvents.last().let { it.getEventName() to it.getEventData()!!.toHashMap() }

  @Test
  fun `the view takes the display list's size at its font size, and reports broken LaTeX`() {
    val view = mount(mapOf("latex" to "x^2", "fontSize" to 20))
    val list = JSONObject(parse("x^2"))
    val (name, size) = lastEvent()
    assertEquals("topContentSizeChange", name)
    // Sizes are the list's units times fontSize: width × 20, (height + depth) × 20, and depth × 20
    // below the baseline.
    assertEquals(list.getDouble("width") * 20, size["width"] as Double, 1e-9)
    assertEquals((list.getDouble("height") + list.getDouble("depth")) * 20, size["height"] as Double, 1e-9)
    assertEquals(list.getDouble("depth") * 20, size["belowBaseline"] as Double, 1e-9)
    manager.updateProperties(view, Arguments.makeNativeMap(mapOf("latex" to "\\frac{1}{2")))
    // Unlike parse, the view reports broken LaTeX as a topError event that carries the parser's
    // message.
    assertEquals("topError" to "Missing '}'", lastEvent().let { (name, data) -> name to data["error"] })
  }

  /** The view's pixels for the LaTeX in the font preset. */
  private fun drawn(latex: String, preset: String): IntArray {
    val view = mount(mapOf("latex" to latex, "fontPreset" to preset, "fontSize" to 40))
    // Zero specs mean unspecified with no size, so the view measures itself.
    view.measure(0, 0)
    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return IntArray(view.width * view.height).also { bitmap.getPixels(it, 0, view.width, 0, 0, view.width, view.height) }
  }

  @Test
  fun `the view draws what the symbol map covers and CJK in the handwriting faces, the rest in KaTeX's`() {
    assertFalse(drawn("2", "xiaozhu-handwriting").contentEquals(drawn("2", "katex")))
    assertFalse(drawn("中", "xiaozhu-handwriting").contentEquals(drawn("中", "katex")))
    assertTrue(drawn("\\int", "xiaozhu-handwriting").contentEquals(drawn("\\int", "katex")))
  }
}
