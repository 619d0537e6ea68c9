/*
 * Accepts a host-method completion only if its appId and request id match the pending call and the
 * pending session is still the current one; a response for a replaced session is refused.
 */
package com.torbetra.container

object HostMethodSessionPolicy {

    fun acceptsCompletion(
        pendingAppId: String,
        pendingSessionId: String,
        pendingRequestId: String,
        responseAppId: String,
        currentSessionId: String,
        responseRequestId: String,
    ): Boolean =
        pendingAppId == responseAppId &&
            pendingSessionId == currentSessionId &&
            pendingRequestId == responseRequestId
}
