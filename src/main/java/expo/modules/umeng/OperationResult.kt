package expo.modules.umeng

/**
 * What a synchronous function hands JS: success, or failure with its error text.
 */
object OperationResult {
    fun success(): Map<String, Any?> = mapOf("success" to true)

    fun failure(message: String): Map<String, Any?> = mapOf("success" to false, "error" to message)
}
