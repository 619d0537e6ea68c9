package expo.modules.documentscanner

/**
 * Accepts only a list of exactly four maps with numeric x and y. Any Number type is widened to
 * Double.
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
    // NaN and infinite values are rejected here, so they never become points.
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
  // Non-string values get the same error as unknown strings.
  val enhancement = value as? String
    ?: throw invalidDocumentScannerArgument("enhancement must be \"document\" or \"none\".")
  if (enhancement != "document" && enhancement != "none") {
    throw invalidDocumentScannerArgument("enhancement must be \"document\" or \"none\".")
  }
  return enhancement
}

/**
 * Uses the same x/y map shape that parseCorners reads, so returned corners can be passed back in
 * as input.
 */
private fun toMap(point: DocumentScannerPoint): Map<String, Double> =
  mapOf("x" to point.x, "y" to point.y)
