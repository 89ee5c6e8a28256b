/*
 * Results of the transport-stream checks in TsStreamScan: what one scan of TS bytes found, and
 * whether a split recording's parts should be remuxed, with the reason for the log.
 */
package com.melnevio.data

/**
 * PES starts counted per stream type and the first and last PTS of each, in 90 kHz ticks; a null
 * PTS means the scan saw none. `TsScan()` is the empty scan.
 */
data class TsScan(
    val videoPes: Int = 0,
    val audioPes: Int = 0,
    val firstVideoPts: Long? = null,
    val lastVideoPts: Long? = null,
    val firstAudioPts: Long? = null,
    val lastAudioPts: Long? = null,
)

/** Whether decidePartsRemux concatenates the parts, and a short reason for the log. */
data class PartsDecision(val remux: Boolean, val reason: String)
