// Stand-in for React Native's TaskInterface: the members this app reads, and a completed task.
package com.facebook.react.interfaces

interface TaskInterface {
  val isCompleted: Boolean
  val isCancelled: Boolean
  val isFaulted: Boolean
  val error: Exception?

  @Throws(InterruptedException::class)
  fun waitForCompletion()
}

/** A task that has already finished, with [error] when it failed. */
class CompletedTask(override val error: Exception? = null) : TaskInterface {
  override val isCompleted = true
  override val isCancelled = false
  override val isFaulted = error != null

  override fun waitForCompletion() = Unit
}
