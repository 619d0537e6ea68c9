/*
 * Builds VisionPreprocessException instances with fixed error codes, one factory per kind of
 * failure, and maps errors thrown by native inference onto those codes. A native error whose
 * message starts with a known code followed by a pipe keeps that code and the text after the pipe.
 * Any other native error becomes a generic preprocess failure.
 */
package expo.modules.visionpreprocess

internal fun visionPreprocessUnavailable(message: String, cause: Throwable? = null) =
    VisionPreprocessException("ERR_VISION_PREPROCESS_UNAVAILABLE", message, cause)

internal fun invalidVisionImageUri(message: String, cause: Throwable? = null) =
    VisionPreprocessException("ERR_VISION_PREPROCESS_INVALID_IMAGE_URI", message, cause)

internal fun invalidVisionModelUri(message: String, cause: Throwable? = null) =
    VisionPreprocessException("ERR_VISION_PREPROCESS_INVALID_MODEL_URI", message, cause)

internal fun visionImageDecodeFailed(message: String, cause: Throwable? = null) =
    VisionPreprocessException("ERR_VISION_PREPROCESS_DECODE_FAILED", message, cause)

internal fun visionPreprocessFailed(message: String, cause: Throwable?) =
    VisionPreprocessException("ERR_VISION_PREPROCESS_PREPROCESS_FAILED", message, cause)

internal fun visionModelLoadFailed(message: String, cause: Throwable?) =
    VisionPreprocessException("ERR_VISION_PREPROCESS_MODEL_LOAD_FAILED", message, cause)

internal fun visionModelRunFailed(message: String, cause: Throwable?) =
    VisionPreprocessException("ERR_VISION_PREPROCESS_MODEL_RUN_FAILED", message, cause)

internal fun visionModelOutputInvalid(message: String, cause: Throwable? = null) =
    VisionPreprocessException("ERR_VISION_PREPROCESS_MODEL_OUTPUT_INVALID", message, cause)

/**
 * For example, the message "ERR_VISION_PREPROCESS_MODEL_RUN_FAILED|out of memory" yields a
 * model-run exception whose message is "out of memory", with the original error kept as its cause.
 */
internal fun mapNativeInferenceError(error: Throwable): VisionPreprocessException {
    // A null message becomes empty, so it matches no prefix and falls through to the generic
    // failure, where a default text also replaces any blank message.
    val message = error.message.orEmpty()
    return when {
        message.startsWith("ERR_VISION_PREPROCESS_MODEL_LOAD_FAILED|") ->
            visionModelLoadFailed(message.substringAfter('|'), error)

        message.startsWith("ERR_VISION_PREPROCESS_MODEL_RUN_FAILED|") ->
            visionModelRunFailed(message.substringAfter('|'), error)

        message.startsWith("ERR_VISION_PREPROCESS_MODEL_OUTPUT_INVALID|") ->
            visionModelOutputInvalid(message.substringAfter('|'), error)

        else -> visionPreprocessFailed(message.ifBlank { "Native vision inference failed." }, error)
    }
}
