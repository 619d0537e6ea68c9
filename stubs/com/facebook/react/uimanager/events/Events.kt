// Stand-in for React Native's view events and their dispatcher; the dispatcher keeps what it is
// given so the example host can print it.
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CopyOnWriteArrayList

abstract class Event<T : Event<T>>(val surfaceId: Int, val viewTag: Int) {
  abstract fun getEventName(): String

  open fun getEventData(): WritableMap? = null

  open fun canCoalesce(): Boolean = true

  open fun getCoalescingKey(): Short = 0
}

class EventDispatcher {
  val dispatchedEvents = CopyOnWriteArrayList<Event<*>>()

  fun dispatchEvent(event: Event<*>) {
    dispatchedEvents += event
  }
}
