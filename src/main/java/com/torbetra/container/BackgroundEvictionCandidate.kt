/*
 * Holds one app's creation time and optional last-background time, which are the inputs to
 * eviction ordering.
 */
package com.torbetra.container

data class BackgroundEvictionCandidate(
    val appId: String,
    val createdAtMs: Long,
    val lastBackgroundAtMs: Long?
)
