/*
 * Carries one host-method request from a mini-app to a view as the React Native event
 * topMiniAppHostMethodRequest, with appId, requestId, method name and JSON payload as string
 * fields.
 */
package com.torbetra.container

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class MiniAppHostMethodEvent(
    surfaceId: Int,
    viewTag: Int,
    private val appId: String,
    private val requestId: String,
    private val method: String,
    private val payloadJson: String,
) : Event<MiniAppHostMethodEvent>(surfaceId, viewTag) {
    override fun getEventName(): String = "topMiniAppHostMethodRequest"
    override fun getEventData(): WritableMap =
        Arguments.createMap().apply {
            putString("appId", appId)
            putString("requestId", requestId)
            putString("method", method)
            putString("payloadJson", payloadJson)
        }

    /**
     * Coalescing is off, so every request is delivered with its own requestId and is never
     * replaced by a later request to the same view.
     */
    override fun canCoalesce(): Boolean = false

    companion object
}
