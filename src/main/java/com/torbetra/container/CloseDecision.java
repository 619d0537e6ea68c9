/*
 * Outcomes SurfaceSessionStateMachine.requestClose returns for a close request.
 */
package com.torbetra.container;

public enum CloseDecision {
    DISPOSE_WITHOUT_STOP,
    STOP_THEN_DISPOSE,
    WAIT_FOR_START,
    ALREADY_CLOSING_OR_CLOSED,
}
