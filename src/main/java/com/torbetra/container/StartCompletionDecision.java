/*
 * Follow-up actions SurfaceSessionStateMachine.completeStart returns once a start attempt
 * finishes.
 */
package com.torbetra.container;

public enum StartCompletionDecision {
    NONE,
    REPORT_FAILURE,
    DISPOSE_WITHOUT_STOP,
    STOP_THEN_DISPOSE,
}
