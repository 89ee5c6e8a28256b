/*
 * Scans MPEG transport stream bytes for PES headers, counting video and audio PES starts and
 * keeping their PTS values, then uses those scans to decide whether a recording split at byte
 * boundaries should be remuxed by concatenating its parts. forEachPes is the core walker:
 * findTsSync finds packet alignment and readPts extracts each timestamp. scanTs and partHasPtsJump
 * both build on forEachPes. decidePartsRemux cuts the file into parts and checks each part's tail
 * with partEndMismatch. It learns which streams the session has from lazily scanned part heads,
 * then rejects the remux if any part has a PTS jump inside it.
 */
package com.melnevio.data

import java.io.File
import java.io.RandomAccessFile
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

private const val TS_PACKET = 188

/** 5577 whole TS packets, just under 1 MiB per monitor chunk. */
const val LIVE_MONITOR_CHUNK_BYTES = 5577 * TS_PACKET

private const val TS_SYNC: Byte = 0x47

/**
 * Caps how often forEachPes re-searches for alignment after a lost sync byte in one buffer,
 * bounding the time spent scanning garbage.
 */
private const val MAX_RESYNCS = 64

/** Stream spans differing by at least this many seconds are flagged as MISMATCH. */
const val STREAM_SPAN_MISMATCH_SECONDS = 10.0

/** At the end of a part, video and audio PTS this far apart count as a mismatch. */
const val PART_END_MISMATCH_SECONDS = 10.0

// 10 s in 90 kHz ticks.
private const val PTS_FORWARD_JUMP = 90_000L * 10
// 5 s in 90 kHz ticks.
private const val PTS_BACKWARD_JUMP = 90_000L * 5

/**
 * 2 MiB read from the start of each part to learn which streams it carries.
 */
private const val HEAD_BYTES = 2 shl 20

/**
 * 128 MiB, the widest tail window partEndMismatch grows to.
 */
private const val MAX_TAIL_BYTES = 128L shl 20

/**
 * Returns the first offset at or after from where three consecutive packet starts all hold the
 * sync byte, so a stray 0x47 in a payload is not taken as alignment. When no such triple exists,
 * it accepts from itself only if one whole packet fits there and starts with sync; otherwise it
 * returns -1.
 */
private fun findTsSync(buf: ByteArray, len: Int, from: Int = 0): Int {
    var i = from
    while (i + 2 * TS_PACKET < len) {
        if (buf[i] == TS_SYNC && buf[i + TS_PACKET] == TS_SYNC && buf[i + 2 * TS_PACKET] == TS_SYNC) return i
        i++
    }
    return if (len - from >= TS_PACKET && buf[from] == TS_SYNC) from else -1
}

/**
 * Needs 14 bytes from the PES start to reach all five PTS bytes, and returns null unless the top
 * PTS_DTS_flags bit is set. It builds the 33-bit value from 3+15+15 bits, dropping the marker
 * bits.
 */
private fun readPts(buf: ByteArray, pes: Int, end: Int): Long? {
    if (pes + 14 > end) return null
    val flags = (buf[pes + 7].toInt() and 0xC0) shr 6
    if ((flags and 0x2) == 0) return null
    val p = pes + 9
    val b0 = buf[p].toLong() and 0xFF
    val b1 = buf[p + 1].toLong() and 0xFF
    val b2 = buf[p + 2].toLong() and 0xFF
    val b3 = buf[p + 3].toLong() and 0xFF
    val b4 = buf[p + 4].toLong() and 0xFF
    return (((b0 shr 1) and 0x07L) shl 30) or (b1 shl 22) or ((b2 shr 1) shl 15) or (b3 shl 7) or (b4 shr 1)
}

/**
 * Calls `onPes(sid, pts)` for each PES start found in the whole TS packets of buf[0..len); pts is null when absent.
 * Returns the offset where scanning stopped, or -1 when no sync is found.
 */
fun forEachPes(
    buf: ByteArray,
    len: Int,
    onPes: (sid: Int, pts: Long?) -> Unit,
): Int {
    val first = findTsSync(buf, len)
    if (first < 0) return -1
    var i = first
    var resyncs = 0
    while (i + TS_PACKET <= len) {
        // A non-sync byte at a packet start means alignment was lost, so the search restarts from
        // the next byte. It gives up after MAX_RESYNCS attempts or when no alignment remains.
        if (buf[i] != TS_SYNC) {
            if (++resyncs > MAX_RESYNCS) break
            val next = findTsSync(buf, len, i + 1)
            if (next < 0) break
            i = next
            continue
        }
        // PUSI marks a packet whose payload begins a new PES; adaptation field control 1 is
        // payload only, 3 is adaptation field then payload, and 0 and 2 carry no payload.
        val pusi = (buf[i + 1].toInt() and 0x40) != 0
        val afc = (buf[i + 3].toInt() shr 4) and 0x3
        if (pusi && afc != 0 && afc != 2) {
            var p = i + 4
            // Skips the adaptation field's length byte plus that many bytes to reach the payload.
            if (afc == 3) p += 1 + (buf[p].toInt() and 0xFF)
            val end = i + TS_PACKET
            // 00 00 01 is the PES start code prefix; the byte after it is the stream id.
            if (p + 4 <= end && buf[p].toInt() == 0 && buf[p + 1].toInt() == 0 && buf[p + 2].toInt() == 1) {
                onPes(buf[p + 3].toInt() and 0xFF, readPts(buf, p, end))
            }
        }
        i += TS_PACKET
    }
    // Returns where the next chunk should resume: with len 1000 and sync at 0, packets start at 0
    // through 752, and 940 is returned.
    return i
}

internal fun isVideoSid(sid: Int) = sid in 0xE0..0xEF

internal fun isAudioSid(sid: Int) = sid in 0xC0..0xDF

/**
 * PES starts without a PTS still count; first and last PTS follow packet order per stream type.
 */
fun scanTs(buf: ByteArray, len: Int = buf.size): TsScan {
    var v = 0
    var a = 0
    var fv: Long? = null
    var lv: Long? = null
    var fa: Long? = null
    var la: Long? = null
    val resume = forEachPes(buf, len) { sid, pts ->
        if (isVideoSid(sid)) {
            v++
            if (pts != null) {
                if (fv == null) fv = pts
                lv = pts
            }
        } else if (isAudioSid(sid)) {
            a++
            if (pts != null) {
                if (fa == null) fa = pts
                la = pts
            }
        }
    }
    if (resume < 0) return TsScan()
    return TsScan(v, a, fv, lv, fa, la)
}

/** Formats both spans, adding MISMATCH when they differ by STREAM_SPAN_MISMATCH_SECONDS or more, or only audio spans that long. */
fun formatStreamSpans(video: Double?, audio: Double?): String {
    // Video present without audio never flags. Example: video 12.0 and audio 1.5 differ by 10.5,
    // so the result is MISMATCH.
    val mismatch = when {
        audio != null && video == null -> audio >= STREAM_SPAN_MISMATCH_SECONDS
        video != null && audio != null -> abs(video - audio) >= STREAM_SPAN_MISMATCH_SECONDS
        else -> false
    }
    // Locale.ROOT keeps a decimal point regardless of device locale.
    fun Double?.fmt() = this?.let { "%.1fs".format(Locale.ROOT, it) } ?: "none"
    return "video=${video.fmt()} audio=${audio.fmt()}${if (mismatch) " MISMATCH" else ""}"
}

fun ptsSpanSeconds(first: Long?, last: Long?): Double? {
    if (first == null || last == null) return null
    val d = last - first
    // PTS wraps at 2^33, so a negative difference gets 2^33 added. Example: first = 2^33 - 90000
    // and last = 90000 give 180000 ticks, which is 2.0 s.
    return (if (d < 0) d + (1L shl 33) else d) / 90_000.0
}

/**
 * Counts a zero exit code, or a stop by the stall detector rather than the user, as normal.
 */
fun liveEndedNormally(exitCode: Int, videoStallStopped: Boolean, userStopped: Boolean): Boolean =
    exitCode == 0 || (videoStallStopped && !userStopped)

/** Reads up to `len` bytes from `from`; shorter at end of file. */
private fun readRange(f: File, from: Long, len: Int): ByteArray =
    RandomAccessFile(f, "r").use { raf ->
        val buf = ByteArray(len)
        // Keeps reading until the buffer is full or end of file, then trims to what was read.
        raf.seek(from)
        var got = 0
        while (got < len) {
            val r = raf.read(buf, got, len - got)
            if (r < 0) break
            got += r
        }
        if (got == len) buf else buf.copyOf(got)
    }

/** Scan of the first `headBytes` of part [start, end); empty scan on read error. */
private fun partHead(f: File, start: Long, end: Long, headBytes: Int): TsScan {
    // Parts of zero or negative length give an empty scan.
    val n = min(headBytes.toLong(), end - start).toInt()
    if (n <= 0) return TsScan()
    val buf = runCatching { readRange(f, start, n) }.getOrNull() ?: return TsScan()
    return scanTs(buf, buf.size)
}

/** Per-stream end-of-part check: one stream's PTS ahead of the other's by >= PART_END_MISMATCH_SECONDS. */
private fun partEndMismatch(
    f: File, start: Long, end: Long, tailBytes: Int,
    sessionVideo: () -> Boolean, sessionAudio: () -> Boolean,
): Boolean {
    val limit = (PART_END_MISMATCH_SECONDS * 90_000).toLong()
    var size = tailBytes.toLong()
    while (true) {
        // The window ends at the part's end and never starts before its beginning.
        val from = maxOf(start, end - size)
        val buf = runCatching { readRange(f, from, (end - from).toInt()) }.getOrNull() ?: return false
        val s = scanTs(buf, buf.size)
        val lv = s.lastVideoPts
        val la = s.lastAudioPts
        // Both streams present in the tail: compare their last PTS.
        if (lv != null && la != null) return abs(lv - la) >= limit
        // Neither stream in the tail.
        if (lv == null && la == null) return false
        // Only one stream in the tail: a mismatch only if the other one exists in the session.
        val video = lv != null
        val otherInSession = if (video) sessionAudio() else sessionVideo()
        if (!otherInSession) return false
        // With only one stream in the tail, that stream's own PTS span there measures how long the
        // other has been absent. Example: 12 s of video and no audio, while the session has audio,
        // returns true.
        val d = if (video) ptsSpanSeconds(s.firstVideoPts, lv) else ptsSpanSeconds(s.firstAudioPts, la)
        // A missing span counts as 0.
        if ((d ?: 0.0) >= PART_END_MISMATCH_SECONDS) return true
        // Stops once the window covers the whole part or has reached the cap; 8 MiB grows to 32
        // MiB, then 128 MiB.
        if (from == start || size >= MAX_TAIL_BYTES) return false
        size = (size * 4).coerceAtMost(MAX_TAIL_BYTES) // widen the tail, up to MAX_TAIL_BYTES
    }
}

/**
 * Walks the whole part in 4 MiB chunks, comparing each PTS with the previous one of the same type.
 * A forward step over 10 s or a backward step over 5 s sets jump and ends the walk early.
 */
private fun partHasPtsJump(f: File, start: Long, end: Long): Boolean {
    val chunk = 4 shl 20
    var lastVideo: Long? = null
    var lastAudio: Long? = null
    var jump = false
    // Bytes after the last whole packet carry over into the next chunk.
    var carry = ByteArray(0)
    var pos = start
    RandomAccessFile(f, "r").use { raf ->
        val buf = ByteArray(chunk)
        while (pos < end && !jump) {
            val want = min(chunk.toLong(), end - pos).toInt()
            raf.seek(pos)
            var got = 0
            while (got < want) {
                val r = raf.read(buf, got, want - got)
                if (r < 0) break
                got += r
            }
            if (got <= 0) break
            pos += got
            // Prepending the carry lets a packet split across chunks be scanned whole.
            val data = if (carry.isEmpty()) buf.copyOf(got) else carry + buf.copyOf(got)
            val consumed = forEachPes(data, data.size) { sid, pts ->
                if (pts != null && !jump) {
                    val prev: Long?
                    when {
                        isVideoSid(sid) -> prev = lastVideo
                        isAudioSid(sid) -> prev = lastAudio
                        else -> return@forEachPes
                    }
                    if (prev != null && (pts - prev > PTS_FORWARD_JUMP || prev - pts > PTS_BACKWARD_JUMP))
                        jump = true
                    if (isVideoSid(sid)) lastVideo = pts else lastAudio = pts
                }
            }
            // Keeps the bytes after the last whole packet; -1 (no sync) keeps nothing.
            carry = if (consumed in 0..<data.size) data.copyOfRange(consumed, data.size) else ByteArray(0)
            // A normal remainder is under one packet; a larger one follows an aborted resync and
            // is dropped so the carry stays bounded.
            if (carry.size > 4 * TS_PACKET) carry = ByteArray(0)
        }
    }
    return jump
}

/**
 * Decides whether a multi-part remux concatenates the parts: only when some part
 * ends with video and audio apart, the first part carries every stream seen in
 * the session, and no part has a PTS jump inside it.
 */
fun decidePartsRemux(
    ts: File,
    boundaries: List<Long>,
    tailBytes: Int = 8 shl 20,
): PartsDecision {
    if (boundaries.isEmpty()) return PartsDecision(false, "no seams")
    val size = ts.length()
    // Example: boundaries [100, 300] with size 500 give parts (0,100), (100,300), (300,500).
    val segs = (listOf(0L) + boundaries + size).zipWithNext()
    // Heads are only read when a tail check needs session streams or a mismatch is found.
    val heads by lazy { segs.map { (s, e) -> partHead(ts, s, e, HEAD_BYTES) } }
    val sessionVideo by lazy { heads.any { it.videoPes > 0 } }
    val sessionAudio by lazy { heads.any { it.audioPes > 0 } }
    // The last part is skipped because its end is the file's end, not a seam.
    val mismatchIdx = segs.dropLast(1).indexOfFirst { (s, e) ->
        partEndMismatch(ts, s, e, tailBytes, { sessionVideo }, { sessionAudio })
    }
    if (mismatchIdx < 0) return PartsDecision(false, "seams aligned")
    val first = heads.first()
    if (sessionVideo && first.videoPes == 0 || sessionAudio && first.audioPes == 0) {
        return PartsDecision(false, "first part lacks a stream")
    }
    // Any part with a PTS jump rejects the remux; otherwise the reason names the 1-based index of
    // the first mismatching part.
    return segs.forEachIndexed { idx, (s, e) ->
        if (partHasPtsJump(ts, s, e)) return PartsDecision(false, "pts jump inside part ${idx + 1}")
    }.let { PartsDecision(true, "part ${mismatchIdx + 1} ends with video/audio apart") }
}
