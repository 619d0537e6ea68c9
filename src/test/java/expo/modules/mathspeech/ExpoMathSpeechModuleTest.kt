/*
 * Sends MathML to ExpoMathSpeech.compileMathSpeech through the Host and compares whole reply
 * lines, then reads getMathSpeechInfo. It also checks the rule files the module copies into
 * filesDir. The last test edits that copy and deletes its marker to show when a copy is reused and
 * when it is made again.
 */
package expo.modules.mathspeech

import java.io.File
import org.example.nativehost.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MathML to zh-CN speech on the native stand-in, with the rules the module copies from the assets. */
@RunWith(RobolectricTestRunner::class)
class ExpoMathSpeechModuleTest {
  private lateinit var host: Host
  private val formula = "<math><mfrac><mn>1</mn><mn>2</mn></mfrac><mo>+</mo><msup><mi>x</mi><mn>2</mn></msup></math>"

  @Before
  fun setUp() {
    host = Host {}
  }

  /**
   * The MathML is placed inside a JSON string without escaping, so it must contain no double
   * quotes.
   */
  private fun compile(mathml: String, options: String) = host.line("ExpoMathSpeech.compileMathSpeech [\"$mathml\", $options]")

  @Test
  fun `speaks MathML in the classroom and accessible styles`() {
    // The requested style "lecture" comes back in the reply as "classroom".
    assertEquals(
      "resolve {\"speech\":\"2分之1 加 x的平方\",\"style\":\"classroom\",\"locale\":\"zh-CN\"}",
      compile(formula, "{\"locale\": \"zh-CN\", \"style\": \"lecture\"}"),
    )
    assertEquals(
      "resolve {\"speech\":\"分数，分子 1，分母 2，分数结束 加 x，上标 2，上标结束\",\"style\":\"accessible\",\"locale\":\"zh-CN\"}",
      compile(formula, "{\"locale\": \"zh-CN\", \"style\": \"accessible\"}"),
    )
  }

  @Test
  fun `reports the engine and the rules it read`() {
    compile("<math><mn>1</mn></math>", "{\"locale\": \"zh-CN\"}")
    val info = host.line("ExpoMathSpeech.getMathSpeechInfo []")!!
    // The rule counts the reply reports for what it loaded; the whole reply is the assertion's
    // message, so a failure shows it.
    assertTrue(info, info.contains("\"symbolRules\":22,\"structureRules\":10"))
    assertTrue(info.contains("zh-cn-mathcat-956789ad-0.4.0\\/Rules"))
  }

  @Test
  fun `the rules are copied once, again when the marker is missing, and bad input is refused`() {
    compile("<math><mn>1</mn></math>", "{\"locale\": \"zh-CN\"}")
    val copy = File(host.activity.filesDir, "math-speech/zh-cn-mathcat-956789ad-0.4.0")
    val symbols = File(copy, "Rules/zh-CN/symbols.tsv")
    // Overwrites the copied symbol table. The next call speaking "plus" shows the existing copy is
    // reused instead of being copied from the assets again.
    symbols.writeText("+\tplus\n")
    assertTrue(compile("<math><mo>+</mo></math>", "{\"locale\": \"zh-CN\"}")!!.contains("\"speech\":\"plus\""))
    // With the .complete marker gone, the next call copies the rules again, so + is spoken from
    // the asset's table once more.
    File(copy, ".complete").delete()
    assertTrue(compile("<math><mo>+</mo></math>", "{\"locale\": \"zh-CN\"}")!!.contains("\"speech\":\"加\""))

    assertEquals("reject ERR_UNEXPECTED: Only locale zh-CN is supported.", compile(formula, "{\"locale\": \"en-US\"}"))
    assertEquals(
      "reject ERR_UNEXPECTED: Unsupported MathML element <mtable>",
      compile("<math><mtable></mtable></math>", "{\"locale\": \"zh-CN\"}"),
    )
    // An unclosed <math> is refused; only the start of the message is compared.
    assertTrue(compile("<math><mfrac><mn>1</mn></math>", "{\"locale\": \"zh-CN\"}")!!.startsWith("reject ERR_UNEXPECTED: Malformed MathML"))
  }
}
