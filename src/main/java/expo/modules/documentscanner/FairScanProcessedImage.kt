/*
 * Holds a cropped document's JPEG bytes, its output size and the corners used.
 */
package expo.modules.documentscanner

internal data class FairScanProcessedImage(
  val bytes: ByteArray,
  val corners: List<DocumentScannerPoint>,
  val height: Int,
  val usedDefaultCorners: Boolean,
  val width: Int,
)
