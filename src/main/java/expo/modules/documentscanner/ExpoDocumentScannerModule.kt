/*
 * Exposes the scanner to JavaScript as three async functions backed by one FairScanProcessor that
 * is built on first use. isAvailable reports whether OpenCvRuntime and the model can be loaded.
 * detectDocument reads and decodes an image URI and returns suggested corners. processDocument
 * checks the caller's corners and options before decoding anything, crops the image through the
 * processor and writes a JPEG to the cache directory, returning its file URI. Processor failures
 * other than DocumentScannerException are wrapped as processing failures.
 */
package expo.modules.documentscanner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.UUID

/**
 * Finds a document's corners in a picture and cuts the document out of it, straightened and
 * optionally enhanced, into a JPEG in the cache directory.
 */
class ExpoDocumentScannerModule : Module() {
  /**
   * Resolved on each access, and throws ReactContextLost once the React context is gone.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /** Created on first use, which loads OpenCV; the model loads on the first detection. */
  private val processor by lazy { FairScanProcessor(context) }

  override fun definition() = ModuleDefinition {
    Name("ExpoDocumentScanner")

    // Tests the model by loading it fully on every call, without touching the shared processor.
    AsyncFunction("isAvailable") {
      OpenCvRuntime.isAvailable() && FairScanProcessor.isModelAvailable(context)
    }

    // Uses the Coroutine form because detect suspends on the inference lock. width and height come
    // from the decoded bitmap, so the corners are in its pixel space.
    AsyncFunction("detectDocument") Coroutine { imageUri: String ->
      val document = processor.detect(decodeImage(imageUri))
      mapOf(
        "corners" to document.corners.map(::toMap),
        "width" to document.width,
        "height" to document.height,
        "usedDefaultCorners" to document.usedDefaultCorners,
      )
    }

    AsyncFunction("processDocument") { imageUri: String, options: Map<String, Any?> ->
      val corners = parseCorners(options["corners"])
      val enhancement = parseEnhancement(options["enhancement"])
      // toInt truncates numbers: jpegQuality 85.9 becomes 85, and maxDimension 0.5 becomes 0,
      // which the check below rejects.
      val maxDimension = (options["maxDimension"] as? Number)?.toInt() ?: 2000
      val jpegQuality = (options["jpegQuality"] as? Number)?.toInt() ?: 85
      // Null keeps the processor's default pixel cap.
      val maxPixels = (options["maxPixels"] as? Number)?.toDouble()
      if (maxDimension <= 0 || jpegQuality !in 1..100 || (maxPixels != null && maxPixels < 1.0)) {
        throw invalidDocumentScannerArgument("maxDimension and maxPixels must be positive, jpegQuality 1 to 100.")
      }
      val image = try {
        processor.processDocument(decodeImage(imageUri), corners, enhancement, maxDimension, jpegQuality, maxPixels)
      } catch (error: DocumentScannerException) {
        throw error
      } catch (error: Throwable) {
        throw documentScannerProcessingFailed("Unable to process the document.", error)
      }
      // The random UUID name keeps results from overwriting one another. Write failures here are
      // not wrapped.
      val file = File(context.cacheDir, "document-scan-${UUID.randomUUID()}.jpg").apply { writeBytes(image.bytes) }
      mapOf(
        "uri" to Uri.fromFile(file).toString(),
        "width" to image.width,
        "height" to image.height,
        "corners" to image.corners.map(::toMap),
      )
    }
  }

  /**
   * Reads the whole stream into memory first. A null stream fails checkNotNull and is reported as
   * a read failure. Bytes that BitmapFactory cannot decode give null, which becomes a decode
   * failure with no cause.
   */
  private fun decodeImage(imageUri: String): Bitmap {
    val bytes = try {
      checkNotNull(context.contentResolver.openInputStream(Uri.parse(imageUri))).use { it.readBytes() }
    } catch (error: Exception) {
      throw documentScannerImageReadFailed("Unable to read the image at $imageUri.", error)
    }
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
      ?: throw documentScannerImageDecodeFailed("Unable to decode the image at $imageUri.")
  }
}

/**
 * A non-list and a list of the wrong size get the same message. Coordinates become doubles, and
 * NaN or infinity is rejected. No bounds check against the image is made.
 */
private fun parseCorners(value: Any?): List<DocumentScannerPoint> {
  val list = value as? List<*>
    ?: throw invalidDocumentScannerArgument("corners must contain exactly four points.")
  if (list.size != 4) {
    throw invalidDocumentScannerArgument("corners must contain exactly four points.")
  }
  return list.map { corner ->
    val map = corner as? Map<*, *>
      ?: throw invalidDocumentScannerArgument("Each corner must be an object with x and y.")
    val x = map["x"] as? Number
      ?: throw invalidDocumentScannerArgument("Each corner must include x.")
    val y = map["y"] as? Number
      ?: throw invalidDocumentScannerArgument("Each corner must include y.")
    val xValue = x.toDouble()
    val yValue = y.toDouble()
    if (!xValue.isFinite() || !yValue.isFinite()) {
      throw invalidDocumentScannerArgument("Each corner must include finite x and y.")
    }
    DocumentScannerPoint(xValue, yValue)
  }
}

// Missing enhancement defaults to "document".
private fun parseEnhancement(value: Any?): String {
  if (value == null) {
    return "document"
  }
  // Non-strings and unknown strings share one message, and only the two literal values pass.
  val enhancement = value as? String
    ?: throw invalidDocumentScannerArgument("enhancement must be \"document\" or \"none\".")
  if (enhancement != "document" && enhancement != "none") {
    throw invalidDocumentScannerArgument("enhancement must be \"document\" or \"none\".")
  }
  return enhancement
}

/**
 * Produces the same x and y shape that parseCorners accepts, so detected corners can be passed
 * straight back.
 */
private fun toMap(point: DocumentScannerPoint): Map<String, Double> =
  mapOf("x" to point.x, "y" to point.y)
