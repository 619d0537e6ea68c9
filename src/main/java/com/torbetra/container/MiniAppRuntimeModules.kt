/*
 * Turns a capability check for a mini-app into either a generation token or a rejected promise.
 */
package com.torbetra.container

import com.facebook.react.bridge.Promise

private fun rejectSessionClosed(
    promise: Promise,
    appId: String,
) {
    promise.reject("SESSION_CLOSED", "No active mini-app Session for '$appId'")
}

/** Returns the generation token when the capability is granted; otherwise rejects the promise and returns null. */
internal fun authorize(
    appId: String,
    capability: String,
    promise: Promise,
): String? =
    when (val authorization = MiniAppRuntimeManager.authorizeCapability(appId, capability)) {
        is CapabilityAuthorization.Granted -> authorization.generationToken
        // The two failures reject with distinct codes, CAPABILITY_NOT_GRANTED or SESSION_CLOSED,
        // and both return null, so a caller must stop on null and not settle the promise again.
        CapabilityAuthorization.NotGranted -> {
            promise.reject("CAPABILITY_NOT_GRANTED", "Capability '$capability' was not declared by '$appId'")
            null
        }
        CapabilityAuthorization.SessionClosed -> {
            rejectSessionClosed(promise, appId)
            null
        }
    }
