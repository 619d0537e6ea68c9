/*
 * Wraps a string error code, message and optional cause as an Expo CodedException.
 */
package expo.modules.documentscanner

import expo.modules.kotlin.exception.CodedException

internal class DocumentScannerException(
  code: String,
  message: String,
  cause: Throwable?,
) : CodedException(code, message, cause)
