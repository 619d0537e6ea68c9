/*
 * Screens signals reported by a mini-app session. Failure codes are narrowed to a fixed allowlist.
 * A signal applies only when it comes from the active session, and chunk-loaded and first-frame
 * apply at most once each.
 */
package com.torbetra.container

object BusinessSignalPolicy {
    private val allowedFailureCodes = setOf(
        MiniAppContainerErrorCode.ARTIFACT_MISSING.wireValue,
        MiniAppContainerErrorCode.ARTIFACT_INCOMPATIBLE.wireValue,
        MiniAppContainerErrorCode.START_TIMEOUT.wireValue,
        MiniAppContainerErrorCode.RENDER_FAILED.wireValue
    )

    /**
     * Any code outside the four allowed wire values is reported as RENDER_FAILED.
     */
    fun normalizeFailureCode(code: String): String {
        return code.takeIf(allowedFailureCodes::contains)
            ?: MiniAppContainerErrorCode.RENDER_FAILED.wireValue
    }

    fun shouldApply(
        activeSessionId: String?,
        reportedSessionId: String,
        signal: BusinessSignal,
        currentChunkLoadedEmitted: Boolean,
        currentFirstFrameShown: Boolean
    ): Boolean {
        // A null active id rejects every report, whatever id is reported.
        val sessionMatchesActiveSession = activeSessionId != null && activeSessionId == reportedSessionId
        if (!sessionMatchesActiveSession) {
            return false
        }
        // Only these two signals are deduplicated here; any other signal from the active session
        // always applies.
        if (signal == BusinessSignal.CHUNK_LOADED && currentChunkLoadedEmitted) {
            return false
        }
        if (signal == BusinessSignal.FIRST_FRAME && currentFirstFrameShown) {
            return false
        }
        return true
    }
}
