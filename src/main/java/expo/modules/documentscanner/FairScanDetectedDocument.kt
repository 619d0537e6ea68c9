/*
 * Holds the result of detect: suggested corners and the source bitmap's pixel size.
 */
package expo.modules.documentscanner

internal data class FairScanDetectedDocument(
  val corners: List<DocumentScannerPoint>,
  val height: Int,
  val usedDefaultCorners: Boolean,
  val width: Int,
)
