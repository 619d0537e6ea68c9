package expo.modules.documentscanner

/**
 * A point in the source image's pixel coordinates.
 */
data class DocumentScannerPoint(val x: Double, val y: Double)
