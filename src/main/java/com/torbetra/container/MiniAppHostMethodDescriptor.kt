/*
 * Immutable record of one host method's required capability, timeout, request and response byte
 * limits, and allowed error codes.
 */
package com.torbetra.container

internal data class MiniAppHostMethodDescriptor(
    val capability: String,
    val timeoutMs: Long,
    val maxRequestBytes: Int,
    val maxResponseBytes: Int,
    val errorCodes: Set<String>,
)
