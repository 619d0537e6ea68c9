/*
 * Carries one mini-app timing measurement as a React Native view event under a caller-chosen name.
 * The payload always holds appId, framework and timestampMs, while each duration field appears
 * only when its value is non-null.
 */
package com.torbetra.container

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

class MiniAppTimingEvent(
    surfaceId: Int,
    viewTag: Int,
    private val nativeEventName: String,
    private val appId: String,
    private val occurredAtMs: Long,
    private val warmAdoptionDurationMs: Double?,
    private val warmVisibleFirstFrameMs: Double?,
) : Event<MiniAppTimingEvent>(surfaceId, viewTag) {
    override fun getEventName(): String = nativeEventName

    override fun getEventData(): WritableMap = Arguments.createMap().apply {
        putString("appId", appId)
        putString("framework", "react-native")
        putDouble("timestampMs", occurredAtMs.toDouble())
        warmAdoptionDurationMs?.let { putDouble("warmAdoptionDurationMs", it) }
        warmVisibleFirstFrameMs?.let { putDouble("warmVisibleFirstFrameMs", it) }
    }

    /**
     * Disabling coalescing delivers every timing event instead of merging events for the same
     * view.
     */
    override fun canCoalesce() = false

    companion object
}
