/*
 * Outcomes for an artifact change: apply now or defer it.
 */
package com.torbetra.container;

public enum ArtifactMutationDecision {
    APPLY,
    DEFER_SESSION_ACTIVE,
    DEFER_RUNTIME_MODULE_CACHED
}
