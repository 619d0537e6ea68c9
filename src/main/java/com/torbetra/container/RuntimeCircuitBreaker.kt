/*
 * Counts failures in a sliding window and, once the count reaches maxFailures, blocks until the
 * current time plus cooldownMs. blockedUntil clears the block and the history after the cooldown
 * has passed.
 */
package com.torbetra.container

/**
 * Opens after [maxFailures] failures within [failureWindowMs] and then blocks for [cooldownMs].
 */
class RuntimeCircuitBreaker(
    private val maxFailures: Int = 3,
    private val failureWindowMs: Long = 60_000L,
    private val cooldownMs: Long = 30_000L,
) {
    private val failures = ArrayDeque<Long>()
    private var openUntilMs = 0L

    fun blockedUntil(nowMs: Long): Long? {
        if (openUntilMs == 0L) return null
        if (nowMs < openUntilMs) return openUntilMs
        // Clearing failures means a full maxFailures new failures are needed to open again.
        openUntilMs = 0L
        failures.clear()
        return null
    }

    fun recordFailure(nowMs: Long): Long? {
        // With the defaults, failures at 0, 10000 and 50000 open the breaker until 80000; a
        // failure at 70000 first drops the one at 0.
        while (failures.firstOrNull()?.let { nowMs - it > failureWindowMs } == true) {
            failures.removeFirst()
        }
        failures.addLast(nowMs)
        if (failures.size < maxFailures) return null
        openUntilMs = nowMs + cooldownMs
        return openUntilMs
    }
}
