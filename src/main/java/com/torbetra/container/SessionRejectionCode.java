package com.torbetra.container;

/** Reasons a session can be rejected by the registry. */
public enum SessionRejectionCode {
    INVALID_APP_ID,
    ALREADY_ATTACHED,
    CLOSING,
    /**
     * The registry holds no room for another session.
     */
    CAPACITY_REACHED
}
