/*
 * Dispatches a mini-app host request to a view under an event name chosen per instance, with the
 * app id as its only payload field.
 */
package com.torbetra.container

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/** Surface-bound host request event sent on behalf of a mini-app. */
internal class MiniAppHostRequestEvent(
    surfaceId: Int,
    viewTag: Int,
    private val requestEventName: String,
    private val appId: String,
) : Event<MiniAppHostRequestEvent>(surfaceId, viewTag) {
    /**
     * The name comes from the constructor, so one class covers request kinds that differ only in
     * event name.
     */
    override fun getEventName(): String = requestEventName

    override fun getEventData(): WritableMap =
        Arguments.createMap().apply {
            putString("appId", appId)
        }

    /**
     * Not coalesced, so repeated requests to the same view each arrive.
     */
    override fun canCoalesce(): Boolean = false

    companion object
}
