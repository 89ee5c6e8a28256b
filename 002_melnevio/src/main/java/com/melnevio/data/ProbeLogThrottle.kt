/*
 * Decides for each probe poll whether to log it, keyed by URL and that URL's last status. Every
 * poll also rolls into counters, which record flushes as one summary string once summaryIntervalMs
 * has passed. The window starts at the first call and restarts at each summary. Only the counts,
 * path tallies and skip total reset; the last status per URL persists.
 */
package com.melnevio.data

/**
 * Throttles the per-poll watcher probe log lines.
 *
 * [record] returns whether this poll's line should be logged at all: a poll whose
 * status is unchanged since the last one for that URL is suppressed (it was
 * already logged once). A suppressed poll still rolls into the counts of a
 * periodic summary line ([summaryIntervalMs] apart, default 10 min):
 * "probe summary …s: checks=N … unchanged(not logged)=M watched=W…".
 *
 * Counter updates synchronize on the instance.
 */
class ProbeLogThrottle(private val summaryIntervalMs: Long = 10 * 60_000L) {

    /**
     * @property logLine whether to emit this poll's line (first poll for the URL
     *   or a status transition).
     * @property summary a rolled-up summary line when the interval has
     *   elapsed; emitted regardless of whether the current poll logs.
     */
    data class Decision(val logLine: Boolean, val summary: String?)

    private val lastStatus = HashMap<String, String>()
    private val counts = LinkedHashMap<String, Int>()
    private val via = LinkedHashMap<String, Int>()
    private var skipped = 0
    private var windowStartMs: Long? = null

    @Synchronized
    fun record(url: String, status: String, nowMs: Long, path: String? = null): Decision {
        val start = windowStartMs ?: nowMs.also { windowStartMs = it }
        counts[status] = (counts[status] ?: 0) + 1
        if (path != null) via[path] = (via[path] ?: 0) + 1
        // put returns the previous status, which is null on a URL's first poll, so the first poll
        // always counts as changed.
        val changed = lastStatus.put(url, status) != status
        if (!changed) skipped += 1

        var summary: String? = null
        // The poll that crosses the interval is already counted in its summary. Example: with the
        // default 600000 ms, calls at 0 and 600000 give a summary reading 600s and checks=2.
        if (nowMs - start >= summaryIntervalMs) {
            val total = counts.values.sum()
            // Holds whole elapsed seconds, which the summary prints with an s suffix.
            val elapsedSeconds = (nowMs - start) / 1000
            val breakdown = counts.entries.joinToString(" ") { "${it.key}=${it.value}" }
            // watched counts every URL seen since creation, because lastStatus is never cleared.
            val watched = lastStatus.size
            val viaBreakdown = if (via.isEmpty()) "" else
                " via:" + via.entries.joinToString(",") { "${it.key}=${it.value}" }
            summary = "probe summary ${elapsedSeconds}s: checks=$total $breakdown " +
                "unchanged(not logged)=$skipped watched=$watched$viaBreakdown"
            counts.clear()
            via.clear()
            skipped = 0
            windowStartMs = nowMs
        }
        return Decision(logLine = changed, summary = summary)
    }

    companion object {
        /** Shared instance so one summary line covers every caller. */
        val shared = ProbeLogThrottle()
    }
}
