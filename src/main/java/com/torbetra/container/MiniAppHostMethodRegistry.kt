/*
 * Looks up host methods by exact versioned name and returns their descriptor, or null for any name
 * not in the map, including another version such as network.getRequestContext@2.
 */
package com.torbetra.container

internal object MiniAppHostMethodRegistry {
    private val HOST_ERROR_CODES = setOf(
        "AUTH_REQUIRED",
        "CAPABILITY_UNAVAILABLE",
        "HOST_FAILURE",
        "NATIVE_FAILURE",
        "NETWORK_ERROR",
        "SESSION_CHANGED",
        "TIMEOUT",
    )
    /**
     * Both methods need the host.network@1 capability and share one error-code set, but differ in
     * timeout, 3 s versus 20 s; a 2-byte request cap admits nothing larger than an empty JSON
     * object.
     */
    private val descriptors =
        mapOf(
            "network.getRequestContext@1" to
                MiniAppHostMethodDescriptor(
                    capability = "host.network@1",
                    timeoutMs = 3_000,
                    maxRequestBytes = 2,
                    maxResponseBytes = 8192,
                    errorCodes = HOST_ERROR_CODES,
                ),
            "network.refreshAccessToken@1" to
                MiniAppHostMethodDescriptor(
                    capability = "host.network@1",
                    timeoutMs = 20_000,
                    maxRequestBytes = 2,
                    maxResponseBytes = 4,
                    errorCodes = HOST_ERROR_CODES,
                ),
        )

    fun descriptor(method: String): MiniAppHostMethodDescriptor? = descriptors[method]
}
