/*
 * Checks that convertValue turns plain maps, shaped like the JavaScript objects a module function
 * receives, into the option records of the clipboard, crypto and image-manipulator modules. Every
 * conversion goes through one reified helper that passes the record's full Kotlin type. The first
 * test compares fields that are given with fields left to their defaults. The second covers the
 * key a property reads, which side of an Either a value matches, and the coded errors raised for
 * values of the wrong kind or an explicit null.
 */
package expo.modules.clipboard

import expo.modules.crypto.aes.enums.DataFormat
import expo.modules.crypto.aes.records.DecryptOptions
import expo.modules.imagemanipulator.CropRect
import expo.modules.imagemanipulator.ManipulateOptions
import expo.modules.imagemanipulator.ResizeOptions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.convertValue
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.reflect.typeOf

/** Option records built from JavaScript objects, as a module function's argument is converted. */
@RunWith(RobolectricTestRunner::class)
class OptionRecordsTest {
  /**
   * Built with a null argument and passed as the context to every conversion below.
   */
  private val appContext = AppContext(null)

  /**
   * typeOf<T>() carries nullability and type arguments, such as an Either's two sides, into
   * convertValue. Each Pair becomes one key of the incoming object, and the result is cast to the
   * record named by T.
   */
  private inline fun <reified T> record(vararg fields: Pair<String, Any?>): T = convertValue(appContext, mapOf(*fields), typeOf<T>()) as T

  @Test
  fun `records take the given fields and keep their defaults for the rest`() {
    record<GetImageOptions>("format" to "png", "jpegQuality" to 0.4).let {
      assertEquals(ImageFormat.PNG, it.imageFormat)
      assertEquals(0.4, it.jpegQuality, 0.0)
    }
    // An empty map leaves every field at its default, so each default here is checked against the
    // values set just above.
    record<GetImageOptions>().let {
      assertEquals(ImageFormat.JPG, it.imageFormat)
      assertEquals(1.0, it.jpegQuality, 0.0)
    }
    assertEquals(StringFormat.HTML, record<GetStringOptions>("preferredFormat" to "html").preferredFormat)
    assertEquals(StringFormat.PLAIN, record<GetStringOptions>().preferredFormat)
    record<DecryptOptions>("output" to "base64", "additionalData" to "header").let {
      assertEquals(DataFormat.BASE64, it.output)
      // additionalData is an Either, and .value returns whichever side matched, a String here.
      assertEquals("header", it.additionalData!!.value)
    }
    record<DecryptOptions>().let {
      assertEquals(DataFormat.BYTES, it.output)
      assertNull(it.additionalData)
    }
    record<ManipulateOptions>("base64" to true, "format" to "png").let {
      assertEquals(true, it.base64)
      // compress was not given, so it keeps its default of 1.0 while the given fields change.
      assertEquals(1.0, it.compress, 0.0)
      assertEquals(expo.modules.imagemanipulator.ImageFormat.PNG, it.format)
    }
    record<ResizeOptions>("width" to 320.0).let {
      // The Double 320.0 converts to the Int 320, and the absent height stays null.
      assertEquals(320, it.width)
      assertNull(it.height)
    }
    assertEquals(200.0, record<CropRect>("height" to 200.0).height, 0.0)
    // originX keeps its default of 0.0 when only height is set.
    assertEquals(0.0, record<CropRect>("height" to 200.0).originX, 0.0)
  }

  @Test
  fun `keys, union members and wrong values convert as the records declare`() {
    // The property's key is "format": its own name is not read.
    assertEquals(ImageFormat.JPG, record<GetImageOptions>("imageFormat" to "png").imageFormat)
    // Bytes are the first type of additionalData's Either, a string the second.
    assertArrayEquals(byteArrayOf(1, 2, 3), record<DecryptOptions>("additionalData" to listOf(1.0, 2.0, 3.0)).additionalData!!.value as ByteArray)
    // A string outside the enum's values fails as a cast error rather than falling back to the
    // default.
    assertEquals(
      "ERR_ARGUMENT_CAST",
      runCatching { record<GetImageOptions>("format" to "gif") }.exceptionOrNull().let { (it as CodedException).code },
    )
    // An explicit null for output is refused, even though an absent output falls back to BYTES.
    assertEquals(
      "ERR_NULL_ARGUMENT",
      runCatching { record<DecryptOptions>("output" to null) }.exceptionOrNull().let { (it as CodedException).code },
    )
    // A Boolean matches neither side of the Either, so the conversion fails as a cast.
    assertEquals(
      "ERR_ARGUMENT_CAST",
      runCatching { record<DecryptOptions>("additionalData" to true) }.exceptionOrNull().let { (it as CodedException).code },
    )
  }
}
