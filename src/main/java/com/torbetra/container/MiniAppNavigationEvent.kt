/*
 * Sends a mini-app's navigation state, its title and whether it can go back, to a view as
 * topMiniAppNavigationStateChange.
 */
package com.torbetra.container

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class MiniAppNavigationEvent(
    surfaceId: Int,
    viewTag: Int,
    private val state: MiniAppRuntimeManager.NavigationState,
) : Event<MiniAppNavigationEvent>(surfaceId, viewTag) {
    override fun getEventName(): String = "topMiniAppNavigationStateChange"

    override fun getEventData(): WritableMap =
        Arguments.createMap().apply {
            putString("appId", state.appId)
            putString("title", state.title)
            putBoolean("canGoBack", state.canGoBack)
        }

    /**
     * With coalescing on and a fixed key of 0, a newer state for the same view replaces one not
     * yet delivered, so the receiver sees the latest title and back flag.
     */
    override fun canCoalesce(): Boolean = true

    override fun getCoalescingKey(): Short = 0

    companion object
}
