/*
 * One-shot completion latch: callbacks added before complete are queued and run once with its
 * error. Later callbacks run at once with the stored error, and repeat completes are ignored.
 */
package com.torbetra.container

internal class SurfaceCloseCompletion {
  private val callbacks = mutableListOf<(Throwable?) -> Unit>()
  private var completed = false
  private var completionError: Throwable? = null

  fun add(callback: (Throwable?) -> Unit) {
    if (completed) {
      callback(completionError)
      return
    }

    callbacks.add(callback)
  }

  fun complete(completionError: Throwable?) {
    if (completed) {
      return
    }

    completed = true
    this.completionError = completionError
    // Copies then clears the list before invoking, so a callback that calls add is not iterating
    // the live list.
    callbacks.toList().apply { callbacks.clear() }.forEach { callback ->
      callback(completionError)
    }
  }
}
