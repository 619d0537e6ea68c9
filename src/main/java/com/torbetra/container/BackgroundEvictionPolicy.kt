/*
 * Chooses up to limit app ids to evict, earliest background time first.
 */
package com.torbetra.container

import kotlin.comparisons.compareBy
import kotlin.comparisons.thenBy

object BackgroundEvictionPolicy {
    fun select(candidates: Collection<BackgroundEvictionCandidate>, limit: Int): List<String> {
        // This guard also keeps take from being called with a negative count, which would throw.
        if (limit <= 0) {
            return emptyList()
        }
        // An app never backgrounded sorts by its creation time, and ties break on createdAtMs. For
        // example, A(created 5, bg 20) and B(created 10, bg null) get keys 20 and 10, so B is
        // taken first.
        return candidates
            .sortedWith(
                compareBy<BackgroundEvictionCandidate> { candidate ->
                    candidate.lastBackgroundAtMs ?: candidate.createdAtMs
                }.thenBy { candidate ->
                    candidate.createdAtMs
                }
            )
            .take(limit)
            .map { candidate -> candidate.appId }
    }
}
