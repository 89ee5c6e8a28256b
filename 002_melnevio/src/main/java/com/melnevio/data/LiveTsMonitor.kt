/*
 * Polls a growing MPEG-TS file and turns each batch of new bytes into a TsScan of video and audio
 * PES counts and PTS bounds. Each check reads from the saved offset to the current length through
 * a reused buffer and walks PES packets with forEachPes. It advances the offset only by whole
 * 188-byte packets and hands the scan to the detector, whose streak and stall state are exposed
 * here. The first and last PTS seen across all checks feed videoSeconds and audioSeconds.
 */
package com.melnevio.data

import java.io.File
import java.io.RandomAccessFile

/**
 * Incremental liveness probe for a still-growing MPEG-TS file: scans only newly appended bytes
 * (bounded by [maxReadBytes]), tracks the video and audio PTS seen, and feeds each scan to a
 * [VideoStallDetector], which decides whether the stream is stalled.
 */
class LiveTsMonitor(
    private val file: File,
    private val detector: VideoStallDetector = VideoStallDetector(),
    private val maxReadBytes: Int = 4 * 1024 * 1024,
    // TS-aligned (188-byte packets): the carry must stay < this so an aligned read can always make progress.
    private val chunkBytes: Int = LIVE_MONITOR_CHUNK_BYTES,
) {
    /**
     * File position up to which bytes count as consumed; check moves it forward only by whole
     * 188-byte packets.
     */
    private var offset = 0L
    // Read buffer, allocated on the first check and reused afterwards.
    private var buf: ByteArray? = null

    /**
     * First values are set once and never replaced; last values follow the most recent scan that
     * saw a PTS.
     */
    var firstVideoPts: Long? = null
        private set
    var lastVideoPts: Long? = null
        private set
    var firstAudioPts: Long? = null
        private set
    var lastAudioPts: Long? = null
        private set
    var lastScan = TsScan()
        private set

    val audioOnlyStreak get() = detector.audioOnlyStreak
    val videoOnlyStreak get() = detector.videoOnlyStreak

    val stallStreak get() = detector.streak
    val stalledStream get() = detector.stalled

    /**
     * Scans newly appended bytes. Returns true when THIS check indicates the stream is
     * broken; on false the [stallStreak] counter shows how close it is.
     */
    fun check(): Boolean {
        // A missing or unreadable file reads as length 0, so the offset never moves.
        val size = try { file.length() } catch (e: Throwable) { 0L }
        if (size <= offset) return false
        var from = offset
        // Bounded catch-up: backlog beyond the window is skipped, not read.
        if (size - from > maxReadBytes) from = size - maxReadBytes
        // Read in a bounded loop: RandomAccessFile.read may return short. Bytes of an incomplete
        // PES at the end of a chunk are carried over to the start of the next one.
        val n = (size - from).toInt()
        var b = buf
        // At least four 188-byte TS packets.
        if (b == null) { b = ByteArray(minOf(chunkBytes, maxReadBytes).coerceAtLeast(752)); buf = b }
        var total = 0
        var v = 0; var a = 0
        var firstV: Long? = null; var lastV: Long? = null
        var firstA: Long? = null; var lastA: Long? = null
        try {
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(from)
                var carry = 0
                while (total < n) {
                    // The carry stays at or below 564 and the buffer holds at least 752 bytes, so
                    // want is positive while bytes remain.
                    val want = minOf(b.size - carry, n - total)
                    var got = 0
                    while (got < want) {
                        val r = raf.read(b, carry + got, want - got)
                        if (r < 0) break
                        got += r
                    }
                    if (got == 0) break
                    total += got
                    val len = carry + got
                    val end = forEachPes(b, len) { sid, pts ->
                        when {
                            isVideoSid(sid) -> { v++; if (pts != null) { if (firstV == null) firstV = pts; lastV = pts } }
                            isAudioSid(sid) -> { a++; if (pts != null) { if (firstA == null) firstA = pts; lastA = pts } }
                        }
                    }
                    // Carry at most three 188-byte TS packets.
                    carry = (if (end >= 0) len - end else len).coerceAtMost(564)
                    System.arraycopy(b, len - carry, b, 0, carry)
                    // A short fill means the file has ended for now, so the outer loop stops.
                    if (got < want) break
                }
            }
        } catch (e: Exception) {
            // Offset and PTS state stay unchanged, so the same bytes are read again on the next
            // check.
            return false
        }
        // 188 = TS packet size.
        if (total < 188) return false
        // Under 188 bytes read, nothing is recorded and the bytes are retried later. Otherwise,
        // for example, a total of 1000 gives 940 consumed (five whole packets), and the 60
        // trailing bytes are read again next time.
        val consumed = total - total % 188
        offset = from + consumed
        val scan = TsScan(v, a, firstV, lastV, firstA, lastA)
        lastScan = scan
        scan.firstVideoPts?.let { if (firstVideoPts == null) firstVideoPts = it }
        scan.lastVideoPts?.let { lastVideoPts = it }
        scan.firstAudioPts?.let { if (firstAudioPts == null) firstAudioPts = it }
        scan.lastAudioPts?.let { lastAudioPts = it }
        // Only this call feeds the detector, so a check that returns early adds nothing to the
        // streaks.
        return detector.observe(scan)
    }

    /** Presented media duration measured from the video PTS span seen so far. */
    fun videoSeconds(): Double? = ptsSpanSeconds(firstVideoPts, lastVideoPts)

    /** Same, for audio. */
    fun audioSeconds(): Double? = ptsSpanSeconds(firstAudioPts, lastAudioPts)
}
