package expo.modules.visionpreprocess

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.example.nativehost.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tensors and model answers from the native stand-in, through the example host. */
@RunWith(RobolectricTestRunner::class)
class ExpoVisionPreprocessModuleTest {
  private lateinit var host: Host
  /**
   * A JSON fragment rather than an object: call wraps its options in braces, so "$page,
   * ${model(...)}" forms one object holding both keys.
   */
  private val page = "\"imageUri\": \"file://${File("example/page.jpg").absolutePath}\""

  @Before
  fun setUp() {
    // A fresh host for each test, so a module destroyed in one test does not carry into another.
    host = Host {}
  }

  private fun call(function: String, options: String) = host.line("ExpoVisionPreprocess.$function [{$options}]")

  private fun model(name: String) = "\"modelUri\": \"file://${File("example/models/$name.model").absolutePath}\""

  @Test
  fun `a tensor is the picture's pixels, resized and normalised`() {
    call("prepareQuestionTensor", page)
    val result = host.lastResult as Map<*, *>
    assertEquals(640 to 480, result["originalWidth"] to result["originalHeight"])
    val floats = ByteBuffer.wrap(result["tensor"] as ByteArray).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
    assertEquals(320 * 320 * 3, floats.remaining())
    // Index 0 is the first channel of the top-left pixel, scaled to 0..1: 0x2b / 255 ≈ 0.169, with
    // 0.02 of slack for resizing.
    assertEquals(0x2b / 255f, floats.get(0), 0.02f)
    // (160 × 320 + 160) × 3 = 51680, the first channel of the pixel at row 160, column 160.
    val centre = (160 * 320 + 160) * 3
    assertTrue("the page is light", floats.get(centre) > 0.9f)
    call("prepareOrientationTensor", page)
    // 224 × 224 × 3 floats × 4 bytes = 602112 bytes.
    assertEquals(224 * 224 * 3 * 4, ((host.lastResult as Map<*, *>)["tensor"] as ByteArray).size)
  }

  @Test
  fun `the models answer from the picture`() {
    assertTrue(call("runOrientationModel", "$page, ${model("orientation")}")!!.startsWith("resolve {\"rotation\":0,"))
    call("runQuestionLayoutModel", "$page, ${model("question-layout")}")
    val layout = host.lastResult as Map<*, *>
    assertEquals(4.0, layout["questionCount"])
    assertEquals(listOf(140.0, 190.0, 241.0, 290.0), (layout["boxes"] as List<*>).map { (it as Map<*, *>)["y"] })
    assertTrue(call("runDocumentScannerModel", "$page, ${model("document")}")!!.contains("\"pageFound\":true"))
    val empty = "\"imageUri\": \"file://${File("example/nopage.jpg").absolutePath}\""
    assertTrue(call("runDocumentScannerModel", "$empty, ${model("document")}")!!.contains("\"pageFound\":false"))
  }

  @Test
  fun `the module is available, and releases its model when destroyed`() {
    assertEquals("resolve true", host.line("ExpoVisionPreprocess.isAvailable []"))
    assertTrue(call("prewarmQuestionModel", model("question-layout"))!!.startsWith("resolve {\"loaded\":true"))
    host.line("host.destroy [\"ExpoVisionPreprocess\"]")
    // The same call still answers after destroy, so the model is loaded again on demand.
    assertTrue(call("runQuestionLayoutModel", "$page, ${model("question-layout")}")!!.contains("\"questionCount\":4"))
  }

  @Test
  fun `bad pictures and models are refused with their codes, and native errors map by their code`() {
    // Keeps the text between "reject " and the first colon of a "reject CODE: message" line.
    fun code(outcome: String?) = outcome!!.substringAfter("reject ").substringBefore(':')
    assertEquals("ERR_VISION_PREPROCESS_INVALID_IMAGE_URI", code(call("prepareQuestionTensor", "")))
    assertEquals("ERR_VISION_PREPROCESS_INVALID_IMAGE_URI", code(call("prepareQuestionTensor", "\"imageUri\": \"file:///nowhere.jpg\"")))
    assertEquals(
      "ERR_VISION_PREPROCESS_DECODE_FAILED",
      code(call("prepareQuestionTensor", "\"imageUri\": \"file://${File("example/speech.wav").absolutePath}\"")),
    )
    assertEquals("ERR_VISION_PREPROCESS_INVALID_MODEL_URI", code(call("runOrientationModel", "$page, \"modelUri\": \"/models/o.model\"")))
    assertEquals("ERR_VISION_PREPROCESS_MODEL_LOAD_FAILED", code(call("runOrientationModel", "$page, ${model("document")}")))

    // The message splits at its first '|' only, so "bad|shape" stays whole as the message.
    val mapped = mapNativeInferenceError(RuntimeException("ERR_VISION_PREPROCESS_MODEL_RUN_FAILED|bad|shape"))
    assertEquals("ERR_VISION_PREPROCESS_MODEL_RUN_FAILED" to "bad|shape", mapped.code to mapped.message)
    val unknown = mapNativeInferenceError(RuntimeException("ERR_OTHER|detail"))
    // An unknown code falls back to PREPROCESS_FAILED and keeps the whole message, and a null
    // message gets the default text.
    assertEquals("ERR_VISION_PREPROCESS_PREPROCESS_FAILED" to "ERR_OTHER|detail", unknown.code to unknown.message)
    assertEquals("Native vision inference failed.", mapNativeInferenceError(RuntimeException()).message)
  }
}
