package expo.modules.documentscanner

import android.graphics.Bitmap
import kotlin.math.roundToInt
import org.fairscan.imageprocessing.ImageSize
import org.fairscan.imageprocessing.Mask
import org.fairscan.imageprocessing.Point
import org.fairscan.imageprocessing.Quad
import org.fairscan.imageprocessing.scaledTo
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

/**
 * bitmapToMat yields RGBA, while the OpenCV code downstream works on BGR. The temporary RGBA Mat
 * is released here; the caller owns and must release the returned Mat.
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
 * Covers the whole bitmap, with corners in Quad order: top-left, top-right, bottom-right,
 * bottom-left.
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
  // Example: width 1000 and factor 0.1 give 100 padding per side, so the padded width is 1200.
  val paddingX = detectionPadding(bitmap.width, paddingFactor)
  val paddingY = detectionPadding(bitmap.height, paddingFactor)
  val paddedWidth = bitmap.width + paddingX * 2
  val paddedHeight = bitmap.height + paddingY * 2
  val quadInPadded = quadInMask.scaledTo(mask.width, mask.height, paddedWidth, paddedHeight)

  // Corners detected inside the padding are clamped onto the bitmap edge.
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

private fun detectionPadding(size: Int, paddingFactor: Double): Int {
  return (size * paddingFactor).roundToInt()
}

/**
 * Uses the same rounding as scaleDetectedQuadToBitmap, so both agree on the padded size.
 */
internal fun detectionImageSize(bitmap: Bitmap, paddingFactor: Double): ImageSize {
  val paddingX = detectionPadding(bitmap.width, paddingFactor)
  val paddingY = detectionPadding(bitmap.height, paddingFactor)
  return ImageSize(
      width = bitmap.width + paddingX * 2,
      height = bitmap.height + paddingY * 2,
  )
}

internal fun Quad.toCorners(): List<DocumentScannerPoint> =
    listOf(
        topLeft.toScannerPoint(),
        topRight.toScannerPoint(),
        bottomRight.toScannerPoint(),
        bottomLeft.toScannerPoint(),
    )

/**
 * Needs at least four points in toCorners order. Extra points are ignored, and fewer throw
 * IndexOutOfBoundsException.
 */
internal fun List<DocumentScannerPoint>.toQuad(): Quad {
  return Quad(
      this[0].toPoint(),
      this[1].toPoint(),
      this[2].toPoint(),
      this[3].toPoint(),
  )
}

private fun Point.toScannerPoint() = DocumentScannerPoint(x = x, y = y)

private fun DocumentScannerPoint.toPoint() = Point(x = x, y = y)
