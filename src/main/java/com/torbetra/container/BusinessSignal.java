package com.torbetra.container;

/** Business lifecycle signals reported by a loaded mini-app. */
public enum BusinessSignal {
    CHUNK_LOADED,
    FIRST_FRAME,
    /**
     * Only the failure signal carries a code and a message from the mini-app.
     */
    FAILED
}
