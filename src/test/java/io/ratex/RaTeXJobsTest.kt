package io.ratex

import org.example.nativehost.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LaTeX to display lists through the registered RaTeX module, and the fonts a renderer draws with. */
@RunWith(RobolectricTestRunner::class)
class RaTeXJobsTest {
  private lateinit var host: Host

  @Before
  fun setUp() {
    host = Host {}
  }

  private fun parse(latex: String, color: Long = 0xFF000000) =
    host.line("RaTeXModule.parse [\"$latex\", false, \"xiaozhu-handwriting\", $color]")!!.removePrefix("return ")

  @Test
  fun `R1 LaTeX becomes a display list that follows it, and a broken one nothing`() {
    val list = JSONObject(parse("x^2"))
    val items = list.getJSONArray("items")
    assertEquals(2, items.length())
    val (base, exponent) = (0..1).map(items::getJSONObject)
    assertEquals('x'.code to '2'.code, base.getInt("codepoint") to exponent.getInt("codepoint"))
    assertTrue(exponent.getDouble("y") < 0 && exponent.getDouble("size") < base.getDouble("size"))
    assertEquals(list.getDouble("width"), exponent.getDouble("x") + 0.6 * exponent.getDouble("size"), 1e-9)
    assertTrue(parse("\\\\frac{1}{2}").contains("\"type\":\"rule\""))
    assertEquals("", parse("\\\\frac{1}{2"))
    assertEquals("", parse("\\\\unknown"))
  }

  @Test
  fun `colours convert both ways, clamped to the channel's range`() {
    assertEquals(0xFF7FFF00.toInt(), RaTeXColor(0.5f, 1.2f, -0.1f, 1f).toArgb())
    val glyph = JSONObject(parse("1", 0x80336699)).getJSONArray("items").getJSONObject(0).getJSONObject("color")
    assertEquals(0x80336699.toInt(), RaTeXColor(glyph.getDouble("r").toFloat(), glyph.getDouble("g").toFloat(), glyph.getDouble("b").toFloat(), glyph.getDouble("a").toFloat()).toArgb())
  }

  @Test
  fun `R2 the fonts load from the assets, and covered symbols go to the handwriting faces`() {
    RaTeXFontLoader.ensureLoaded(host.activity)
    val main = RaTeXFontLoader.getTypeface("Main-Regular")
    val math = RaTeXFontLoader.handwritingTypeface
    assertNotNull(main)
    assertNotNull(math)
    assertNotNull(RaTeXFontLoader.handwritingTextTypeface)
    fun face(codepoint: Int, preset: String = "xiaozhu-handwriting") = RaTeXMathFontResolver.getTypeface(host.activity, "Main-Regular", codepoint, preset)
    assertSame(math, face('2'.code))
    assertSame(RaTeXFontLoader.handwritingTextTypeface, face('中'.code))
    assertSame(main, face('∫'.code))
    assertSame(main, face('2'.code, "katex"))
  }
}
