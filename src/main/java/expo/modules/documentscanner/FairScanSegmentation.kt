/*
 * Exposes a flat row-major float probability map as a Mask, rebuilding it as a single-channel
 * float OpenCV Mat.
 */
package expo.modules.documentscanner

import org.fairscan.imageprocessing.Mask
import org.opencv.core.CvType
import org.opencv.core.Mat

internal class FairScanSegmentation(
    private val probmap: FloatArray,
    override val width: Int,
    override val height: Int,
) : Mask {
  override fun toProbabilityMat(): Mat {
    // Fills from a copy of probmap starting at row 0, column 0, one float per pixel.
    return Mat(height, width, CvType.CV_32FC1).apply { put(0, 0, probmap.copyOf()) }
  }
}
