/*
 * Helpers for building MiniAppContainerException: a plain factory, a converter that keeps existing
 * container exceptions and wraps any other throwable, and a mapping from session rejection codes
 * to container error codes.
 */
package com.torbetra.container

fun miniAppContainerException(
    errorCode: MiniAppContainerErrorCode,
    message: String,
    cause: Throwable? = null,
): MiniAppContainerException =
    MiniAppContainerException(errorCode = errorCode, message = message, cause = cause)

/**
 * An existing MiniAppContainerException is returned unchanged and both fallbacks are ignored. Any
 * other throwable becomes the cause of a new exception with fallbackCode. Its message is kept
 * unless null or blank; for example, a message of "  " is replaced by fallbackMessage.
 */
fun Throwable.asMiniAppContainerException(
    fallbackCode: MiniAppContainerErrorCode,
    fallbackMessage: String,
): MiniAppContainerException =
    this as? MiniAppContainerException
        ?: miniAppContainerException(fallbackCode, message?.takeIf(String::isNotBlank) ?: fallbackMessage, this)

/**
 * This when has no else branch, so a new SessionRejectionCode will not compile until it is mapped
 * here.
 */
fun SessionRejectionCode.toContainerErrorCode(): MiniAppContainerErrorCode =
    when (this) {
        SessionRejectionCode.INVALID_APP_ID -> MiniAppContainerErrorCode.INVALID_APP_ID
        SessionRejectionCode.ALREADY_ATTACHED -> MiniAppContainerErrorCode.SESSION_ALREADY_ATTACHED
        SessionRejectionCode.CLOSING -> MiniAppContainerErrorCode.SESSION_CLOSING
        SessionRejectionCode.CAPACITY_REACHED -> MiniAppContainerErrorCode.SESSION_CAPACITY_REACHED
    }
