/*
 * Pins down the keyboard start event's value semantics: equality, hashing and the printed form all
 * follow its four constructor fields, in order.
 */
package com.rennevik.listeners

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** The keyboard start event is a value: equal when all four fields are. */
class PendingKeyboardStartEventTest {
  @Test
  fun `events with the same fields are equal and hash alike`() {
    val event = PendingKeyboardStartEvent(336.0, 0.25, 250, 12)
    assertEquals(PendingKeyboardStartEvent(336.0, 0.25, 250, 12), event)
    assertEquals(PendingKeyboardStartEvent(336.0, 0.25, 250, 12).hashCode(), event.hashCode())
    assertNotEquals(PendingKeyboardStartEvent(336.0, 0.25, 250, 13), event)
    assertEquals("PendingKeyboardStartEvent(keyboardHeight=336.0, progress=0.25, duration=250, target=12)", event.toString())
  }

  @Test
  fun `doubles compare as Double compare does`() {
    // NaN equals NaN and 0.0 differs from -0.0 here, as with Double's equals and unlike == on
    // primitive doubles.
    assertEquals(PendingKeyboardStartEvent(Double.NaN, 0.0, 0, 0), PendingKeyboardStartEvent(Double.NaN, 0.0, 0, 0))
    assertNotEquals(PendingKeyboardStartEvent(0.0, 0.0, 0, 0), PendingKeyboardStartEvent(-0.0, 0.0, 0, 0))
  }
}
