/*
 * Sends a parse or render failure message to JavaScript as a native event for the given surface
 * and view.
 */
package io.ratex

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/**
 * [Event] for parse/render errors → JS receives native event with { error }.
 */
internal class RaTeXErrorEvent(
    surfaceId: Int,
    viewId: Int,
    private val errorMessage: String,
) : Event<RaTeXErrorEvent>(surfaceId, viewId) {
    override fun getEventName(): String = "topError"
    /**
     * The payload is a single-key map, and the message passes through as given.
     */
    override fun getEventData(): WritableMap {
        return Arguments.createMap().apply {
            putString("error", errorMessage)
        }
    }
}
