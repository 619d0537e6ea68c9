/*
 * Builds DocumentScannerException instances with one factory per error code, so each kind of
 * failure has a fixed code string and a message from the caller. Unavailable, argument, read and
 * decode errors may leave out the cause. Processing and PDF failures must pass one, even if it is
 * null.
 */
package expo.modules.documentscanner

internal fun documentScannerUnavailable(message: String, cause: Throwable? = null) =
  DocumentScannerException("ERR_DOCUMENT_SCANNER_UNAVAILABLE", message, cause)

internal fun invalidDocumentScannerArgument(message: String, cause: Throwable? = null) =
  DocumentScannerException("ERR_DOCUMENT_SCANNER_INVALID_ARGUMENT", message, cause)

internal fun documentScannerImageReadFailed(message: String, cause: Throwable? = null) =
  DocumentScannerException("ERR_DOCUMENT_SCANNER_IMAGE_READ_FAILED", message, cause)

internal fun documentScannerImageDecodeFailed(message: String, cause: Throwable? = null) =
  DocumentScannerException("ERR_DOCUMENT_SCANNER_IMAGE_DECODE_FAILED", message, cause)

internal fun documentScannerProcessingFailed(message: String, cause: Throwable?) =
  DocumentScannerException("ERR_DOCUMENT_SCANNER_PROCESSING_FAILED", message, cause)

internal fun documentScannerPdfFailed(message: String, cause: Throwable?) =
  DocumentScannerException("ERR_DOCUMENT_SCANNER_PDF_FAILED", message, cause)
