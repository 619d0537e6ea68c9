/*
 * Stateless checks for a staged artifact. Cleanup and release both require the candidate to be the
 * active artifact, so a null active id never passes.
 */
package com.torbetra.container

object ArtifactStagingLeasePolicy {
    fun shouldCleanup(activeArtifactId: String?, candidateArtifactId: String, inUse: Boolean): Boolean {
        return !inUse && activeArtifactId == candidateArtifactId
    }

    fun shouldRelease(activeArtifactId: String?, candidateArtifactId: String, isBackground: Boolean, isReleaseTimeout: Boolean): Boolean {
        return activeArtifactId == candidateArtifactId && (isBackground || isReleaseTimeout)
    }
}
