/*
 * Carries a mini-app error to JavaScript as the topMiniAppError event, tagged with the app ID and
 * a fixed framework value of react-native.
 */
package com.torbetra.container

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

class MiniAppErrorEvent(
  surfaceId: Int,
  viewId: Int,
  private val appId: String,
  private val code: String,
  private val message: String,
  private val recoverable: Boolean
) : Event<MiniAppErrorEvent>(surfaceId, viewId) {
  override fun getEventName(): String = "topMiniAppError"

  override fun getEventData(): WritableMap = Arguments.createMap().apply {
    putString("appId", appId)
    putString("framework", "react-native")
    putString("code", code)
    putString("message", message)
    putBoolean("recoverable", recoverable)
  }

  /**
   * Coalescing is off, so every error is delivered instead of being merged with a later one for
   * the same view.
   */
  override fun canCoalesce(): Boolean = false
}
