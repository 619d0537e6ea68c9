/*
 * Carries a rendered view's width, height and below-baseline extent in dp to JavaScript as a
 * native event, putting the values into the payload unchanged.
 */
package io.ratex

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/**
 * [Event] notifying JS of the rendered content size (dp) and metrics.
 */
internal class RaTeXContentSizeEvent(
    surfaceId: Int,
    viewId: Int,
    private val widthDp: Double,
    private val heightDp: Double,
    private val belowBaselineDp: Double,
) : Event<RaTeXContentSizeEvent>(surfaceId, viewId) {
    override fun getEventName(): String = "topContentSizeChange"

    /**
     * Builds a new map on each call, keyed width, height and belowBaseline.
     */
    override fun getEventData(): WritableMap {
        return Arguments.createMap().apply {
            putDouble("width", widthDp)
            putDouble("height", heightDp)
            putDouble("belowBaseline", belowBaselineDp)
        }
    }
}
