/*
 * Condenses the output lines of an ffmpeg remux into a few counts and the last error lines, so
 * that a long run of timestamp warnings fits on one log line.
 */
package com.melnevio.data

/** What a remux printed: all lines, timestamp (DTS/PTS) warnings, corrupt packets and errors. */
data class RemuxOutputSummary(
    val lines: Int,
    val timestampWarnings: Int,
    val corruptPackets: Int,
    val errors: Int,
    /** The last [RemuxOutputCounter.KEEP_ERROR_LINES] error lines, oldest first. */
    val lastErrors: List<String>,
) {
    override fun toString(): String =
        "lines=$lines tsWarnings=$timestampWarnings corrupt=$corruptPackets errors=$errors" +
            if (lastErrors.isEmpty()) "" else " last=${lastErrors.joinToString(" | ")}"
}

/** Counts remux output one line at a time; only the last few error lines are kept. */
class RemuxOutputCounter {
    private var lines = 0
    private var timestampWarnings = 0
    private var corruptPackets = 0
    private var errors = 0
    private val lastErrors = ArrayDeque<String>()

    fun add(line: String) {
        lines++
        val lower = line.lowercase()
        when {
            // "Non-monotonous DTS in output stream 0:1", "non monotonically increasing dts",
            // "Timestamps are unset in a packet": seams and gaps in the source.
            "monoton" in lower || "timestamp" in lower -> timestampWarnings++
            "corrupt" in lower -> corruptPackets++
            "error" in lower || "invalid" in lower -> {
                errors++
                lastErrors.addLast(DebugLog.brief(line.trim(), 200))
                if (lastErrors.size > KEEP_ERROR_LINES) lastErrors.removeFirst()
            }
        }
    }

    fun summary(): RemuxOutputSummary =
        RemuxOutputSummary(lines, timestampWarnings, corruptPackets, errors, lastErrors.toList())

    companion object {
        const val KEEP_ERROR_LINES = 3
    }
}
