/*
 * Tracks one surface session along two independent axes, a runtime state and an attachment state.
 * It turns each host event into a decision value; it only updates its fields and never performs
 * the work itself. A start is granted only while the runtime is CREATED and layout is ready.
 * Closing coordinates with a start in flight: requestClose during STARTING answers WAIT_FOR_START,
 * and the later completeStart picks stop-then-dispose or dispose-only. Typical order: attach,
 * layoutReady (START), completeStart(true), requestClose (STOP_THEN_DISPOSE), completeDispose.
 */
package com.torbetra.container;

import kotlin.NoWhenBranchMatchedException;

public final class SurfaceSessionStateMachine {

  private SurfaceRuntimeState runtimeState = SurfaceRuntimeState.CREATED;
  private SurfaceAttachmentState attachmentState = SurfaceAttachmentState.DETACHED;
  private boolean hasContentAppeared;

  public SurfaceRuntimeState getRuntimeState() {
    return runtimeState;
  }

  public boolean getHasContentAppeared() {
    return hasContentAppeared;
  }

  /**
   * Refuses once closing has begun. A surface that is already ATTACHED or LAYOUT_READY is left as
   * is, so repeat calls return true without losing layout readiness.
   */
  public boolean attach() {
    if (runtimeState == SurfaceRuntimeState.CLOSING || runtimeState == SurfaceRuntimeState.CLOSED) {
      return false;
    }
    if (attachmentState == SurfaceAttachmentState.DETACHED) {
      attachmentState = SurfaceAttachmentState.ATTACHED;
    }
    return true;
  }

  public StartRequestDecision layoutReady() {
    if (attachmentState == SurfaceAttachmentState.DETACHED) {
      return StartRequestDecision.WAIT_FOR_LAYOUT;
    }
    attachmentState = SurfaceAttachmentState.LAYOUT_READY;
    return requestStart();
  }

  public void detach() {
    attachmentState = SurfaceAttachmentState.DETACHED;
  }

  public StartRequestDecision requestStart() {
    switch (runtimeState) {
      case CREATED:
        if (attachmentState != SurfaceAttachmentState.LAYOUT_READY) {
          return StartRequestDecision.WAIT_FOR_LAYOUT;
        }
        runtimeState = SurfaceRuntimeState.STARTING;
        return StartRequestDecision.START;
      case STARTING:
      case STARTED:
        return StartRequestDecision.ALREADY_REQUESTED;
      case CLOSING:
      case CLOSED:
        return StartRequestDecision.CLOSED;
    }
    // Every current constant is handled, so this throw is reached only if a new constant is added.
    throw new NoWhenBranchMatchedException();
  }

  public StartCompletionDecision completeStart(boolean succeeded) {
    switch (runtimeState) {
      case CREATED:
      case STARTED:
      case CLOSED:
        return StartCompletionDecision.NONE;
      case STARTING:
        if (succeeded) {
          runtimeState = SurfaceRuntimeState.STARTED;
          return StartCompletionDecision.NONE;
        }
        // A failed start goes back to CREATED while attachment stays LAYOUT_READY, so the next
        // requestStart answers START again.
        runtimeState = SurfaceRuntimeState.CREATED;
        return StartCompletionDecision.REPORT_FAILURE;
      case CLOSING:
        // The start finished after a close was requested. The state stays CLOSING until
        // completeDispose.
        return succeeded
          ? StartCompletionDecision.STOP_THEN_DISPOSE
          : StartCompletionDecision.DISPOSE_WITHOUT_STOP;
    }
    throw new NoWhenBranchMatchedException();
  }

  public boolean contentAppeared() {
    if (runtimeState == SurfaceRuntimeState.CLOSING ||
      runtimeState == SurfaceRuntimeState.CLOSED ||
      hasContentAppeared) {
      return false;
    }
    hasContentAppeared = true;
    return true;
  }

  public CloseDecision requestClose() {
    switch (runtimeState) {
      case CREATED:
        runtimeState = SurfaceRuntimeState.CLOSING;
        return CloseDecision.DISPOSE_WITHOUT_STOP;
      case STARTING:
        runtimeState = SurfaceRuntimeState.CLOSING;
        return CloseDecision.WAIT_FOR_START;
      case STARTED:
        runtimeState = SurfaceRuntimeState.CLOSING;
        return CloseDecision.STOP_THEN_DISPOSE;
      case CLOSING:
      case CLOSED:
        return CloseDecision.ALREADY_CLOSING_OR_CLOSED;
    }
    throw new NoWhenBranchMatchedException();
  }

  public void completeDispose() {
    runtimeState = SurfaceRuntimeState.CLOSED;
    attachmentState = SurfaceAttachmentState.DETACHED;
  }
}
