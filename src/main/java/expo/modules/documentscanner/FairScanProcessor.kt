/*
 * Runs a TensorFlow Lite segmentation model over a bitmap to find a document outline, then uses
 * OpenCV-based helpers to cut the document out and straighten it. detect resizes the bitmap into a
 * padded model input and gets a per-pixel probability mask. It asks detectDocumentQuad for a
 * quadrilateral in mask space and maps that back to bitmap pixels, falling back to the full frame.
 * processDocument skips the model: it converts the bitmap to a BGR Mat, extracts the region under
 * the given corners and encodes it as JPEG. One interpreter is created lazily and shared under a
 * mutex.
 */
package expo.modules.documentscanner

import android.content.Context
import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.fairscan.imageprocessing.ColorMode
import org.fairscan.imageprocessing.ImageSize
import org.fairscan.imageprocessing.Mask
import org.fairscan.imageprocessing.Point
import org.fairscan.imageprocessing.Quad
import org.fairscan.imageprocessing.detectDocumentQuad
import org.fairscan.imageprocessing.encodeJpeg
import org.fairscan.imageprocessing.extractDocument
import org.fairscan.imageprocessing.scaledTo
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.common.FileUtil
import org.tensorflow.lite.support.common.ops.NormalizeOp
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import org.tensorflow.lite.support.image.ops.ResizeWithCropOrPadOp

private const val MODEL_NAME = "fairscan-segmentation-model.tflite"
/**
 * Each side gets a five percent margin in the model input, which gives a resize ratio of 1.1 in
 * runSegmentation.
 */
private const val SEGMENTATION_PADDING_RATIO = 0.05
/**
 * Pixel cap passed to extractDocument when the caller gives no maxPixels.
 */
private const val MAX_OUTPUT_PIXELS = 2_000_000.0

internal class FairScanProcessor(context: Context) {
  private val appContext = context.applicationContext
  /**
   * Serializes every use of the interpreter, including its lazy creation, so concurrent detect
   * calls do not run it at once or build two interpreters.
   */
  private val inferenceLock = Mutex()
  /**
   * Null until the first segmentation, then reused for every later run.
   */
  private var interpreter: Interpreter? = null

  init {
    OpenCvRuntime.ensureLoaded()
  }

  suspend fun detect(bitmap: Bitmap): FairScanDetectedDocument {
    // If segmentation or quad detection yields null, quad stays null and the whole-image quad is
    // used instead.
    val quad = runSegmentation(bitmap, SEGMENTATION_PADDING_RATIO)?.let { segmentation ->
      detectDocumentQuad(
        segmentation,
        detectionImageSize(bitmap, SEGMENTATION_PADDING_RATIO),
        false,
      )?.let { detectedQuad ->
        scaleDetectedQuadToBitmap(detectedQuad, segmentation, bitmap, SEGMENTATION_PADDING_RATIO)
      }
    }
    val usedDefaultCorners = quad == null
    return FairScanDetectedDocument(
      corners = (quad ?: defaultQuad(bitmap)).toCorners(),
      height = bitmap.height,
      usedDefaultCorners = usedDefaultCorners,
      width = bitmap.width,
    )
  }

  fun processDocument(
    bitmap: Bitmap,
    corners: List<DocumentScannerPoint>,
    enhancement: String,
    maxDimension: Int,
    jpegQuality: Int,
    maxPixels: Double?,
  ): FairScanProcessedImage {
    // Repeats the caller's count check because toQuad indexes the list directly.
    if (corners.size != 4) {
      throw invalidDocumentScannerArgument("Document corners must contain exactly four points.")
    }

    // bgr and output are native OpenCV matrices. The finally block frees both whether extraction
    // and encoding succeed or throw, and output stays null if extractDocument throws.
    val bgr = bitmapToBgr(bitmap)
    var output: Mat? = null
    try {
      val quad = corners.toQuad()
      // The boolean argument is true only for "document". maxPixels is truncated by toLong, so 1.9
      // becomes 1.
      output = extractDocument(
        bgr,
        quad,
        maxDimension,
        ColorMode.COLOR,
        (maxPixels ?: MAX_OUTPUT_PIXELS).toLong(),
        enhancement == "document",
        null,
      )
      // Encoding happens before finally releases output. The caller's corners are returned
      // unchanged, and usedDefaultCorners is always false here.
      return FairScanProcessedImage(
        bytes = encodeJpeg(output, jpegQuality),
        corners = corners,
        height = output.height(),
        usedDefaultCorners = false,
        width = output.width(),
      )
    } finally {
      bgr.release()
      output?.release()
    }
  }

  private suspend fun runSegmentation(bitmap: Bitmap, paddingRatio: Double): FairScanSegmentation? =
    inferenceLock.withLock {
      val tflite = interpreter ?: initializeInterpreter()
      val outputTensor = tflite.getOutputTensor(0)
      val modelShape = outputTensor.shape()
      // Shape indices 1 and 2 are taken as height and width. The output buffer below assumes one
      // float per mask pixel.
      val modelHeight = modelShape[1]
      val modelWidth = modelShape[2]
      // With paddingRatio 0.05 the ratio is 1.1. A 256-pixel model side, for example, gets a
      // 233-pixel image (256 / 1.1 = 232.7, rounded), and the crop-or-pad step adds the remaining
      // margin, in proportion with detectionImageSize.
      val resizeRatio = 1.0 + 2.0 * paddingRatio

      val imageProcessorBuilder = ImageProcessor.Builder()
        .add(ResizeOp((modelHeight / resizeRatio).roundToInt(), (modelWidth / resizeRatio).roundToInt(), ResizeOp.ResizeMethod.BILINEAR))
      // With no padding the resize already reaches the model size, so the pad step is skipped.
      if (paddingRatio > 0.0) {
        imageProcessorBuilder.add(ResizeWithCropOrPadOp(modelHeight, modelWidth))
      }
      // A mean and stddev of 127.5 map pixel values 0 to 255 onto -1 to 1.
      val imageProcessor = imageProcessorBuilder
        .add(NormalizeOp(127.5f, 127.5f))
        .build()

      val input = TensorImage(DataType.FLOAT32)
      input.load(bitmap)
      val processedInput = imageProcessor.process(input)

      // Four bytes per float and one float per mask pixel, in native order so that asFloatBuffer
      // reads the values correctly.
      val outputBuffer = ByteBuffer.allocateDirect(modelHeight * 4 * modelWidth).apply {
        order(ByteOrder.nativeOrder())
        rewind()
      }
      tflite.run(processedInput.tensorBuffer.buffer, outputBuffer)
      // Rewound after run so the float view starts at the first value.
      outputBuffer.rewind()
      val probabilities = FloatArray(modelHeight * modelWidth)
      outputBuffer.asFloatBuffer().get(probabilities)
      // Each value is clamped to 0..1 before the mask is built.
      for (i in probabilities.indices) {
        probabilities[i] = probabilities[i].coerceIn(0.0f, 1.0f)
      }

      FairScanSegmentation(probabilities, modelWidth, modelHeight)
    }

  /**
   * Runs only while inferenceLock is held. Any failure to load or construct becomes
   * ERR_DOCUMENT_SCANNER_UNAVAILABLE.
   */
  private fun initializeInterpreter(): Interpreter {
    val modelBuffer = try {
      FileUtil.loadMappedFile(appContext, MODEL_NAME)
    } catch (throwable: Throwable) {
      throw documentScannerUnavailable("Unable to load document scanner model.", throwable)
    }

    val tflite = try {
      Interpreter(
        modelBuffer,
        Interpreter.Options().apply {
          setNumThreads(2)
        }
      )
    } catch (throwable: Throwable) {
      throw documentScannerUnavailable("Unable to initialize document scanner model.", throwable)
    }
    // Cached so later runs skip loading.
    interpreter = tflite
    return tflite
  }

  companion object {
    /**
     * Loads the model and builds a throwaway interpreter on every call, closing it at once. Any
     * throwable yields false instead of propagating.
     */
    fun isModelAvailable(context: Context): Boolean = runCatching {
      val modelBuffer = FileUtil.loadMappedFile(context.applicationContext, MODEL_NAME)
      Interpreter(
        modelBuffer,
        Interpreter.Options().apply {
          setNumThreads(2)
        }
      ).close()
    }.isSuccess
  }
}

/**
 * Converts the bitmap's RGBA pixels to a three-channel BGR Mat that the caller must release. The
 * intermediate RGBA Mat is freed here.
 */
internal fun bitmapToBgr(bitmap: Bitmap): Mat {
  val rgba = Mat()
  Utils.bitmapToMat(bitmap, rgba)
  val bgr = Mat()
  Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_RGBA2BGR)
  rgba.release()
  return bgr
}

/**
 * Full-frame fallback, with its corners on the bitmap's edges in top-left, top-right,
 * bottom-right, bottom-left order.
 */
internal fun defaultQuad(bitmap: Bitmap): Quad {
  return Quad(
      Point(0.0, 0.0),
      Point(bitmap.width.toDouble(), 0.0),
      Point(bitmap.width.toDouble(), bitmap.height.toDouble()),
      Point(0.0, bitmap.height.toDouble())
  )
}

/**
 * The detector sees a padded view of the original bitmap, so the quad is first scaled to the
 * padded size and then the padding offset is removed to express it in the original bitmap
 * coordinate system.
 */
fun scaleDetectedQuadToBitmap(
    quadInMask: Quad,
    mask: Mask,
    bitmap: Bitmap,
    paddingFactor: Double,
): Quad {
  // For example, a 1000x800 bitmap with factor 0.05 gets padding of 50 and 40 and a 1100x880
  // padded frame. A mask x of 128 in a 256-wide mask scales to 550, and subtracting 50 gives 500.
  val paddingX = detectionPadding(bitmap.width, paddingFactor)
  val paddingY = detectionPadding(bitmap.height, paddingFactor)
  val paddedWidth = bitmap.width + paddingX * 2
  val paddedHeight = bitmap.height + paddingY * 2
  val quadInPadded = quadInMask.scaledTo(mask.width, mask.height, paddedWidth, paddedHeight)

  // Clamped into the bitmap, since a corner found in the margin would otherwise fall outside it.
  fun Point.toBitmapPoint() =
      Point(
          (x - paddingX).coerceIn(0.0, bitmap.width.toDouble()),
          (y - paddingY).coerceIn(0.0, bitmap.height.toDouble()),
      )

  return Quad(
      quadInPadded.topLeft.toBitmapPoint(),
      quadInPadded.topRight.toBitmapPoint(),
      quadInPadded.bottomRight.toBitmapPoint(),
      quadInPadded.bottomLeft.toBitmapPoint(),
  )
}

/**
 * Rounded to whole pixels: 0.05 of 1013 is 50.65, which gives 51.
 */
private fun detectionPadding(size: Int, paddingFactor: Double): Int {
  return (size * paddingFactor).roundToInt()
}

/**
 * Gives detectDocumentQuad the padded frame size, using the same padding as
 * scaleDetectedQuadToBitmap so that both agree.
 */
internal fun detectionImageSize(bitmap: Bitmap, paddingFactor: Double): ImageSize {
  val paddingX = detectionPadding(bitmap.width, paddingFactor)
  val paddingY = detectionPadding(bitmap.height, paddingFactor)
  return ImageSize(
      width = bitmap.width + paddingX * 2,
      height = bitmap.height + paddingY * 2,
  )
}

/**
 * Fixes the corner order as top-left, top-right, bottom-right, bottom-left, which toQuad reads
 * back by index.
 */
internal fun Quad.toCorners(): List<DocumentScannerPoint> =
    listOf(
        topLeft.toScannerPoint(),
        topRight.toScannerPoint(),
        bottomRight.toScannerPoint(),
        bottomLeft.toScannerPoint(),
    )

/**
 * Indices 0 to 3 must follow the order of toCorners, and the list must hold at least four points.
 */
internal fun List<DocumentScannerPoint>.toQuad(): Quad {
  return Quad(
      this[0].toPoint(),
      this[1].toPoint(),
      this[2].toPoint(),
      this[3].toPoint(),
  )
}

/**
 * These two converters copy x and y unchanged between the library Point and DocumentScannerPoint.
 */
private fun Point.toScannerPoint() = DocumentScannerPoint(x = x, y = y)

private fun DocumentScannerPoint.toPoint() = Point(x = x, y = y)
