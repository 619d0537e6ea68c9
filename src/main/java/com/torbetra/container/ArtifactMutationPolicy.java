package com.torbetra.container;

/** Decides whether an artifact change can be applied now or has to be deferred. */
public final class ArtifactMutationPolicy {
    public static final ArtifactMutationPolicy INSTANCE = new ArtifactMutationPolicy();

    private ArtifactMutationPolicy() {}

    public ArtifactMutationDecision evaluate(boolean sessionActive, boolean runtimeModuleCached) {
        // An active session takes precedence. If both flags are set, the result is
        // DEFER_SESSION_ACTIVE.
        if (sessionActive) return ArtifactMutationDecision.DEFER_SESSION_ACTIVE;
        if (runtimeModuleCached) return ArtifactMutationDecision.DEFER_RUNTIME_MODULE_CACHED;
        return ArtifactMutationDecision.APPLY;
    }
}
