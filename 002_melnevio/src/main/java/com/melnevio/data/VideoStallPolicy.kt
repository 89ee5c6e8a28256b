/*
 * Throttles repeated worker stops per key: callers check allowStop, then recordStop, and
 * recordPartEnded wipes a key's history once a part proves healthy. All three methods share one
 * map under the instance lock, and shared is the single process-wide instance.
 */
package com.melnevio.data

/**
 * Tracks recent worker stops per key inside a rolling window. A key may stop
 * again while fewer than [maxStops] stops fall inside [windowMs]; a committed
 * part whose shortest stream reaches [healthySeconds] clears the key's history.
 */
class VideoStallPolicy(
    private val maxStops: Int = 2,
    private val windowMs: Long = 15 * 60 * 1000L,
    private val healthySeconds: Double = 300.0,
) {
    private val stops = HashMap<String, MutableList<Long>>()

    /** False once this key has stopped [maxStops]+ times inside the window. */
    @Synchronized fun allowStop(key: String, nowMs: Long): Boolean {
        // This only reads the list and never prunes it, and a stop exactly windowMs old no longer
        // counts. For example, with maxStops 2, stops at 0 and 10 min, and now at 12 min, two
        // stops are recent, so the result is false.
        val recent = stops[key]?.filter { nowMs - it < windowMs } ?: emptyList()
        return recent.size < maxStops
    }

    /** Record a stop, discarding stops that have aged out of the window. */
    @Synchronized fun recordStop(key: String, nowMs: Long) {
        val stopTimes = stops.getOrPut(key) { mutableListOf() }
        // Only this call removes timestamps, using the same cutoff as allowStop, so the list stays
        // bounded.
        stopTimes.removeAll { nowMs - it >= windowMs }
        stopTimes.add(nowMs)
    }

    /** A part committed data: only a capture whose SHORTEST produced stream
     *  reaches the healthy floor clears the stop history. min(), not avg(). */
    @Synchronized fun recordPartEnded(key: String, videoSeconds: Double?, audioSeconds: Double? = null) {
        val streams = listOfNotNull(videoSeconds, audioSeconds)
        // With no streams the value is 0.0, so a call with only nulls never clears the history.
        // For example, video 400 and audio 120 give 120, which is below 300, so the stops stay.
        val shortest = streams.minOrNull() ?: 0.0
        if (shortest >= healthySeconds) {
            stops.remove(key)
        }
    }

    companion object {
        val shared = VideoStallPolicy()
    }
}
