// Stand-in for OpenCV's Android-only classes, on top of the real OpenCV for Java (org.openpnp):
// the loader loads its native library, and Utils copies a bitmap's pixels into a Mat.
package org.opencv.android

import android.graphics.Bitmap
import nu.pattern.OpenCV
import org.opencv.core.CvType
import org.opencv.core.Mat

object OpenCVLoader {
  fun initLocal(): Boolean = runCatching { OpenCV.loadLocally() }.isSuccess
}

object Utils {
  /** The bitmap as an 8-bit RGBA Mat of its size. */
  fun bitmapToMat(bitmap: Bitmap, mat: Mat) {
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val bytes = ByteArray(pixels.size * 4)
    pixels.forEachIndexed { index, argb ->
      bytes[index * 4] = (argb shr 16).toByte()
      bytes[index * 4 + 1] = (argb shr 8).toByte()
      bytes[index * 4 + 2] = argb.toByte()
      bytes[index * 4 + 3] = (argb ushr 24).toByte()
    }
    mat.create(bitmap.height, bitmap.width, CvType.CV_8UC4)
    mat.put(0, 0, bytes)
  }
}
