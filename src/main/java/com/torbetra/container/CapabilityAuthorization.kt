/*
 * Outcome of a capability check: granted with a generation token, not granted, or the session is
 * closed.
 */
package com.torbetra.container

sealed interface CapabilityAuthorization {
    data class Granted(val generationToken: String) : CapabilityAuthorization
    data object NotGranted : CapabilityAuthorization
    data object SessionClosed : CapabilityAuthorization
}
