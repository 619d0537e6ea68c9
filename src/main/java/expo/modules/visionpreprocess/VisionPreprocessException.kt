/*
 * Defines a coded exception carrying an error code, a message and an optional cause.
 */
package expo.modules.visionpreprocess

import expo.modules.kotlin.exception.CodedException

class VisionPreprocessException(code: String, message: String, cause: Throwable?) :
    CodedException(code, message, cause)
