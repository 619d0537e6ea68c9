// Stand-in for the FairScan image-processing library, done with OpenCV: a document quad from a
// page-probability mask, the document cut out of an image by a perspective warp, an optional
// enhancement that evens out the paper's light, and JPEG encoding.
package org.fairscan.imageprocessing

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfInt
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

interface Mask {
  val width: Int
  val height: Int

  /** Probabilities 0..1, one float a pixel. */
  fun toProbabilityMat(): Mat
}

data class Point(val x: Double, val y: Double)

data class ImageSize(val width: Int, val height: Int)

data class Quad(val topLeft: Point, val topRight: Point, val bottomRight: Point, val bottomLeft: Point)

enum class ColorMode { COLOR }

fun Quad.scaledTo(fromWidth: Int, fromHeight: Int, toWidth: Int, toHeight: Int): Quad {
  val sx = toWidth.toDouble() / fromWidth
  val sy = toHeight.toDouble() / fromHeight
  fun Point.scaled() = Point(x * sx, y * sy)
  return Quad(topLeft.scaled(), topRight.scaled(), bottomRight.scaled(), bottomLeft.scaled())
}

/**
 * The largest region the mask holds likely to be paper, as a four-cornered outline in mask
 * coordinates; null when there is none, or its shortest side would be under 32 pixels of the image.
 * Live analysis takes the outline as it is; otherwise a convex hull first smooths it.
 */
fun detectDocumentQuad(mask: Mask, imageSize: ImageSize, isLiveAnalysis: Boolean): Quad? {
  val probabilities = mask.toProbabilityMat()
  val binary = Mat()
  Imgproc.threshold(probabilities, binary, 0.5, 255.0, Imgproc.THRESH_BINARY)
  binary.convertTo(binary, CvType.CV_8UC1)
  val contours = mutableListOf<MatOfPoint>()
  Imgproc.findContours(binary, contours, Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
  probabilities.release()
  binary.release()
  val largest = contours.maxByOrNull(Imgproc::contourArea) ?: return null
  val outline = if (isLiveAnalysis) {
    MatOfPoint2f(*largest.toArray())
  } else {
    val hull = MatOfInt()
    Imgproc.convexHull(largest, hull)
    val points = largest.toArray()
    MatOfPoint2f(*hull.toArray().map { points[it] }.toTypedArray())
  }
  val approx = MatOfPoint2f()
  Imgproc.approxPolyDP(outline, approx, 0.02 * Imgproc.arcLength(outline, true), true)
  val corners = approx.toArray().takeIf { it.size == 4 } ?: return null
  // Top-left has the smallest x + y, bottom-right the largest; top-right the smallest y - x.
  val byScale = corners.map { Point(it.x, it.y) }
  val quad = Quad(
    byScale.minBy { it.x + it.y },
    byScale.minBy { it.y - it.x },
    byScale.maxBy { it.x + it.y },
    byScale.maxBy { it.y - it.x },
  )
  val inImage = quad.scaledTo(mask.width, mask.height, imageSize.width, imageSize.height)
  return quad.takeIf { inImage.sides().min() >= 32.0 }
}

private fun Quad.sides() = listOf(
  distance(topLeft, topRight),
  distance(topRight, bottomRight),
  distance(bottomRight, bottomLeft),
  distance(bottomLeft, topLeft),
)

private fun distance(a: Point, b: Point) = hypot(a.x - b.x, a.y - b.y)

/**
 * Warps the quad of [source] (BGR) to a rectangle as long as its longer opposite sides, scaled down
 * to fit [maxDimension] and [maxPixels]; [rotation] turns it by that many degrees (a multiple of 90).
 */
fun extractDocument(
  source: Mat,
  quad: Quad,
  maxDimension: Int,
  colorMode: ColorMode,
  maxPixels: Long,
  enhance: Boolean,
  rotation: Int?,
): Mat {
  require(maxDimension > 0 && maxPixels > 0) { "maxDimension and maxPixels must be positive" }
  val width = max(distance(quad.topLeft, quad.topRight), distance(quad.bottomLeft, quad.bottomRight))
  val height = max(distance(quad.topLeft, quad.bottomLeft), distance(quad.topRight, quad.bottomRight))
  require(width >= 1 && height >= 1) { "The quad has no area" }
  val scale = min(1.0, min(maxDimension / max(width, height), sqrt(maxPixels / (width * height))))
  val outWidth = max(1.0, Math.floor(width * scale))
  val outHeight = max(1.0, Math.floor(height * scale))
  val from = MatOfPoint2f(*listOf(quad.topLeft, quad.topRight, quad.bottomRight, quad.bottomLeft).map { org.opencv.core.Point(it.x, it.y) }.toTypedArray())
  val to = MatOfPoint2f(
    org.opencv.core.Point(0.0, 0.0),
    org.opencv.core.Point(outWidth, 0.0),
    org.opencv.core.Point(outWidth, outHeight),
    org.opencv.core.Point(0.0, outHeight),
  )
  val output = Mat()
  Imgproc.warpPerspective(source, output, Imgproc.getPerspectiveTransform(from, to), Size(outWidth, outHeight), Imgproc.INTER_AREA)
  if (enhance) {
    // Divides out a heavily blurred copy, so uneven light on the paper becomes an even white.
    val background = Mat()
    val kernel = (max(outWidth, outHeight) / 8).toInt() or 1
    Imgproc.GaussianBlur(output, background, Size(kernel.toDouble(), kernel.toDouble()), 0.0)
    Core.divide(output, background, output, 255.0)
    background.release()
  }
  rotation?.let { degrees ->
    when (Math.floorMod(degrees, 360)) {
      90 -> Core.rotate(output, output, Core.ROTATE_90_CLOCKWISE)
      180 -> Core.rotate(output, output, Core.ROTATE_180)
      270 -> Core.rotate(output, output, Core.ROTATE_90_COUNTERCLOCKWISE)
    }
  }
  return output
}

fun encodeJpeg(image: Mat, quality: Int): ByteArray {
  val bytes = MatOfByte()
  check(Imgcodecs.imencode(".jpg", image, bytes, MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, quality))) { "JPEG encoding failed" }
  return bytes.toArray()
}
