/*
 * Drives the ExpoDocumentScanner module through the Host's line protocol, where each call is a
 * line "Module.function [args]" and the reply starts with "resolve " or "reject CODE".
 * detectDocument reads a file URI and returns the image size and four corners. processDocument
 * cuts out the quad given in its options and writes a JPEG, which the test decodes from the
 * returned uri. The last test calls the top-level helpers directly: they pad the bitmap for
 * detection and map a quad found in mask coordinates back onto the bitmap.
 */
package expo.modules.documentscanner

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import java.net.URI
import org.example.nativehost.Host
import org.fairscan.imageprocessing.Mask
import org.fairscan.imageprocessing.Point
import org.fairscan.imageprocessing.Quad
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Mat
import org.robolectric.RobolectricTestRunner

/** Corner detection and document cut-out through the example host, and the maths under them. */
@RunWith(RobolectricTestRunner::class)
class ExpoDocumentScannerModuleTest {
  /**
   * A new Host is built before each test, so files and module state from one test are not seen by
   * the next.
   */
  private lateinit var host: Host
  private val page = "file://${File("example/page.jpg").absolutePath}"

  @Before
  fun setUp() {
    host = Host {}
  }

  /**
   * Parses only the first reply line, after its "resolve " prefix. A reject reply would fail to
   * parse as JSON, so use this only for calls expected to succeed.
   */
  private fun call(line: String) = JSONObject(host.line("ExpoDocumentScanner.$line")!!.lines().first().removePrefix("resolve "))

  private fun process(options: String): Pair<JSONObject, Bitmap> {
    val result = call("processDocument [\"$page\", $options]")
    // The returned uri is a file URI, and going URI to File to path gives the path BitmapFactory
    // decodes, so the bitmap checked is the file the module wrote.
    return result to BitmapFactory.decodeFile(File(URI(result.getString("uri"))).path)
  }

  /**
   * The drawn page's corners in example/page.jpg, clockwise from top-left, in pixels of its
   * 640x480 frame.
   */
  private val pageCorners = listOf(140 to 70, 520 to 105, 490 to 420, 110 to 385)

  @Test
  fun `finds the drawn page's corners`() {
    val document = call("detectDocument [\"$page\"]")
    assertEquals(640 to 480, document.getInt("width") to document.getInt("height"))
    assertEquals(false, document.getBoolean("usedDefaultCorners"))
    val corners = document.getJSONArray("corners")
    pageCorners.forEachIndexed { index, (x, y) ->
      val corner = corners.getJSONObject(index)
      // Each coordinate may be off by up to 6 pixels.
      assertEquals(x.toDouble(), corner.getDouble("x"), 6.0)
      assertEquals(y.toDouble(), corner.getDouble("y"), 6.0)
    }
  }

  @Test
  fun `cuts the page out straight into a JPEG in the cache, within the size asked`() {
    val corners = JSONArray(pageCorners.map { (x, y) -> mapOf("x" to x, "y" to y) }).toString()
    val (document, image) = process("{\"corners\": $corners, \"enhancement\": \"document\"}")
    assertEquals(host.activity.cacheDir.path, File(URI(document.getString("uri"))).parent)
    assertEquals(document.getInt("width") to document.getInt("height"), image.width to image.height)
    // The expected size agrees with the quad's edges. Top and bottom are both √(380²+35²) ≈ 381.6,
    // and left and right are √(30²+315²) ≈ 316.4, hence 381 and 316 within 3.
    assertEquals(381.0, image.width.toDouble(), 3.0)
    assertEquals(316.0, image.height.toDouble(), 3.0)
    // Samples the pixel at mid-width, a third of the way down. After the document enhancement the
    // page must read as light, with red and blue above 200.
    val centre = image.getPixel(image.width / 2, image.height / 3)
    assertTrue("the page is light: ${Integer.toHexString(centre)}", Color.red(centre) > 200 && Color.blue(centre) > 200)

    // maxDimension bounds the longer side of the output.
    val (_, small) = process("{\"corners\": $corners, \"maxDimension\": 200}")
    assertTrue(maxOf(small.width, small.height) <= 200)
    // maxPixels bounds the output's area, width times height.
    val (_, capped) = process("{\"corners\": $corners, \"maxPixels\": 20000}")
    assertTrue(capped.width * capped.height <= 20000)
  }

  @Test
  fun `reports OpenCV and the model available`() {
    assertEquals("resolve true", host.line("ExpoDocumentScanner.isAvailable []"))
  }

  @Test
  fun `a picture with no page gives the whole picture, and bad corners, enhancements and files are refused`() {
    val empty = call("detectDocument [\"file://${File("example/nopage.jpg").absolutePath}\"]")
    assertEquals(true, empty.getBoolean("usedDefaultCorners"))
    // With no page found, the corners are the whole picture's rectangle, 480x360 for this file,
    // clockwise from the origin.
    assertEquals("[{\"x\":0,\"y\":0},{\"x\":480,\"y\":0},{\"x\":480,\"y\":360},{\"x\":0,\"y\":360}]", empty.getJSONArray("corners").toString())

    // Keeps the reply up to the first colon, which is "reject CODE", so the error message is not
    // compared.
    fun refused(line: String) = host.line("ExpoDocumentScanner.$line")!!.substringBefore(':')
    val three = "[{\"x\": 0, \"y\": 0}, {\"x\": 9, \"y\": 0}, {\"x\": 9, \"y\": 9}]"
    // Here the fourth y is a string, so this list is refused for its type. Swapping "9" for 9
    // below gives a valid four-corner list, so each later call fails only on the option it varies.
    val four = "[{\"x\": 0, \"y\": 0}, {\"x\": 9, \"y\": 0}, {\"x\": 9, \"y\": 9}, {\"x\": 0, \"y\": \"9\"}]"
    val invalid = "reject ERR_DOCUMENT_SCANNER_INVALID_ARGUMENT"
    assertEquals(invalid, refused("processDocument [\"$page\", {\"corners\": $three}]"))
    assertTrue(host.line("ExpoDocumentScanner.processDocument [\"$page\", {\"corners\": $four}]")!!.endsWith("Each corner must include y."))
    assertEquals(invalid, refused("processDocument [\"$page\", {\"corners\": ${four.replace("\"9\"", "9")}, \"enhancement\": 1}]"))
    assertEquals(invalid, refused("processDocument [\"$page\", {\"corners\": ${four.replace("\"9\"", "9")}, \"jpegQuality\": 101}]"))
    // A missing file fails at reading, and a file that exists but is not an image fails at
    // decoding.
    assertEquals("reject ERR_DOCUMENT_SCANNER_IMAGE_READ_FAILED", refused("detectDocument [\"file:///nowhere.jpg\"]"))
    assertEquals("reject ERR_DOCUMENT_SCANNER_IMAGE_DECODE_FAILED", refused("detectDocument [\"file://${File("example/speech.wav").absolutePath}\"]"))
  }

  @Test
  fun `the detection pads the picture, and a quad found in the padding is clamped onto the picture`() {
    val bitmap = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888)
    // A 0.05 margin adds 5% of each dimension on both sides: 50 pixels per side of the 1000 width
    // and 25 of the 500 height, giving 1100x550.
    val padded = detectionImageSize(bitmap, 0.05)
    assertEquals(1100 to 550, padded.width to padded.height)
    // A mask at a tenth of the padded size, 110x55. Its probability Mat is empty, and the scaling
    // below is given only this mask's size and the bitmap.
    val mask = object : Mask {
      override val width = 110
      override val height = 55
      override fun toProbabilityMat() = Mat()
    }
    // The expected quad follows from scaling by 10, subtracting the 50 and 25 of padding, then
    // clamping to the bitmap. (5, 2.5) becomes (50, 25) and then (0, 0). (106, 2.5) becomes (1060,
    // 25), then (1010, 0), clamped to (1000, 0). (2, 52.5) becomes (20, 525), then (-30, 500),
    // clamped to (0, 500).
    val inMask = Quad(Point(5.0, 2.5), Point(106.0, 2.5), Point(105.0, 52.5), Point(2.0, 52.5))
    assertEquals(
      Quad(Point(0.0, 0.0), Point(1000.0, 0.0), Point(1000.0, 500.0), Point(0.0, 500.0)),
      scaleDetectedQuadToBitmap(inMask, mask, bitmap, 0.05),
    )
    assertEquals(Quad(Point(0.0, 0.0), Point(1000.0, 0.0), Point(1000.0, 500.0), Point(0.0, 500.0)), defaultQuad(bitmap))
    val corners = listOf(DocumentScannerPoint(1.0, 2.0), DocumentScannerPoint(3.0, 4.0), DocumentScannerPoint(5.0, 6.0), DocumentScannerPoint(7.0, 8.0))
    // A list of four corners converted to a Quad and back must come out unchanged and in the same
    // order.
    assertEquals(corners, corners.toQuad().toCorners())
  }
}
