/*
 * Lists the container's error codes, each with a wireValue string equal to its constant name. It
 * also classifies wire values received from outside as recoverable or not.
 */
package com.torbetra.container

/**
 * SDK 错误的稳定机器码。
 */
enum class MiniAppContainerErrorCode(val wireValue: String) {
    INVALID_APP_ID("INVALID_APP_ID"),
    ARTIFACT_INCOMPATIBLE("ARTIFACT_INCOMPATIBLE"),
    ARTIFACT_MISSING("ARTIFACT_MISSING"),
    CAPABILITY_UNAVAILABLE("CAPABILITY_UNAVAILABLE"),
    RUNTIME_CIRCUIT_OPEN("RUNTIME_CIRCUIT_OPEN"),
    RUNTIME_IDENTITY_CONFLICT("RUNTIME_IDENTITY_CONFLICT"),
    RUNTIME_RECOVERING("RUNTIME_RECOVERING"),
    SESSION_ALREADY_ATTACHED("SESSION_ALREADY_ATTACHED"),
    SESSION_CAPACITY_REACHED("SESSION_CAPACITY_REACHED"),
    SESSION_CLOSING("SESSION_CLOSING"),
    START_FAILED("START_FAILED"),
    START_TIMEOUT("START_TIMEOUT"),
    RENDER_FAILED("RENDER_FAILED"),
    CLOSE_TIMEOUT("CLOSE_TIMEOUT"),
    CLOSE_FAILED("CLOSE_FAILED"),
    UNKNOWN("UNKNOWN");

    companion object {
        /**
         * Only these three codes are non-recoverable. Every other code, including UNKNOWN and any
         * string that matches no constant, is treated as recoverable.
         */
        private val nonRecoverableWireValues = setOf(
            INVALID_APP_ID.wireValue,
            ARTIFACT_INCOMPATIBLE.wireValue,
            RUNTIME_IDENTITY_CONFLICT.wireValue,
        )

        /** 判断外部 wire value 是否表示可恢复错误；未知未来错误保守按可恢复处理。 */
        fun isRecoverable(wireValue: String): Boolean =
            wireValue !in nonRecoverableWireValues
    }
}
