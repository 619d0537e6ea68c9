/*
 * Outcomes SurfaceSessionStateMachine.requestStart and layoutReady return for a start request.
 */
package com.torbetra.container;

public enum StartRequestDecision {
    WAIT_FOR_LAYOUT,
    START,
    ALREADY_REQUESTED,
    CLOSED,
}
