/*
 * Paces direct probes along one shared slot timeline and stops them for a while after too many
 * failures. Callers first call reserve to learn how long to wait, or get null while paused, then
 * report each outcome through record. Both methods lock the same instance, and every time value
 * comes from clock in milliseconds.
 */
package com.melnevio.data

import kotlin.collections.ArrayDeque

/**
 * Rate-limits the direct (no-cookie) probe.
 *
 * Two layers, both keyed to [clock] (injectable for tests):
 *  - [reserve] — one global pacing lane: probe N launches no sooner than `minGap` after probe N-1
 *    launched. A burst drains over ~`(N-1)*minGap`.
 *  - [record] — rolling detector: a fail ratio ≥ [failRatio] over [window] outcomes arms a pause,
 *    during which [reserve] refuses all direct probes for [pauseMs].
 */
class DirectProbeGate(
    private val minGapMs: Long = 300,
    private val window: Int = 30,
    private val failRatio: Double = 0.3,
    private val pauseMs: Long = 5 * 60_000,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    // Launch time for the next reserve; each reservation pushes it forward by minGapMs.
    private var nextSlotAt = Long.MIN_VALUE
    private val recent = ArrayDeque<Boolean>()   // true = decided
    private var pausedUntil = Long.MIN_VALUE

    /**
     * Reserve a launch slot. Returns the wait before this probe may spawn, or `null` while paused.
     */
    @Synchronized
    fun reserve(): Long? {
        val now = clock()
        if (now < pausedUntil) return null
        // If the next slot lies far ahead of now, re-anchor the lane at now.
        if (nextSlotAt - now > minGapMs * 64) nextSlotAt = now
        // Example at now=1000 with a 300 ms gap: three calls return 0, 300 and 600 and leave
        // nextSlotAt at 1900.
        val slot = maxOf(now, nextSlotAt)
        nextSlotAt = slot + minGapMs
        return slot - now
    }

    /** Feed a direct probe's outcome back; arms the pause when the window's fail ratio trips. */
    @Synchronized
    fun record(decided: Boolean): Boolean {
        recent.addLast(decided)
        if (recent.size > window) recent.removeFirst()
        if (recent.size >= window) {
            val fails = recent.count { !it }
            // With the defaults, the window is full at 30 outcomes and trips at 9 or more
            // failures. Clearing it means 30 fresh outcomes are needed before it can trip again.
            if (fails >= window * failRatio) {
                recent.clear()
                pausedUntil = clock() + pauseMs
                return true   // just tripped
            }
        }
        return false
    }

    companion object {
        /** Shared across every probe in the process. */
        val shared = DirectProbeGate()
    }
}
