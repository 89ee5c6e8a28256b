/*
 * Decides which recorded part files of a watch may be deleted and folds the deletion outcome back
 * into the watch. watchTrimPlan relies on isBroadcastEndConfirmed, which distrusts OFFLINE probes
 * from one host family. The caller deletes the planned paths, then passes the removed and missing
 * ones to applyWatchTrimResult.
 */
package com.melnevio.data

import com.melnevio.domain.LiveProbeStatus
import com.melnevio.domain.RecordedPart
import com.melnevio.domain.WatchStatus
import com.melnevio.domain.WatchTrimRecord
import com.melnevio.domain.WatchedChannel
import java.net.URI

/** cam4's public OFFLINE answer is not trusted; every other host is.
 *  Unparsable URLs and URLs without a host fall through to trust. */
private fun offlineProbeIsReliable(url: String): Boolean = runCatching {
    // A parse failure or a null host makes the chain yield null, which the elvis turns into true.
    URI(url).host?.lowercase()
}.getOrNull()?.let { it != "cam4.com" && !it.endsWith(".cam4.com") } ?: true

/**
 * Whether the broadcast behind a watch has been confirmed ENDED. GAVE_UP always
 * counts. WATCHING qualifies when the session ended, or when real parts were
 * recorded and a reliable probe answers OFFLINE. RECORDING and PAUSED never do.
 */
fun isBroadcastEndConfirmed(w: WatchedChannel): Boolean = when (w.status) {
    WatchStatus.GAVE_UP -> true
    WatchStatus.WATCHING -> isSessionEnded(w) || (
        w.partCount > 0 && w.lastProbeStatus == LiveProbeStatus.OFFLINE && offlineProbeIsReliable(w.url))
    WatchStatus.RECORDING, WatchStatus.PAUSED -> false
}

/**
 * The parts a watch may trim: nothing until the broadcast end is confirmed,
 * newest `keepLastParts` existing parts kept, and busy parts never touched.
 */
fun watchTrimPlan(
    w: WatchedChannel,
    busyPaths: Set<String>,
    exists: (String) -> Boolean,
): List<RecordedPart> {
    // A null keepLastParts turns trimming off.
    val keep = w.keepLastParts ?: return emptyList()
    if (!isBroadcastEndConfirmed(w)) return emptyList()   // never trim a possibly-live session
    // Missing files are filtered out before drop, so they never take keep slots. For example, with
    // keep 2, parts A, B, C, D newest first and B missing, A and C are kept, and D is returned
    // unless it is busy.
    return w.recordedParts
        .sortedByDescending { it.completedAtEpochMs }
        .filter { exists(it.path) }
        .drop(keep)
        .filter { it.path !in busyPaths }
}

/** Drop deleted and already-missing parts from the logical list and stamp the
 *  trim record only when something was removed. */
fun applyWatchTrimResult(
    w: WatchedChannel,
    removedPaths: Set<String>,
    missingPaths: Set<String>,
    nowMs: Long,
): WatchedChannel = w.copy(
    recordedParts = w.recordedParts.filter { it.path !in removedPaths && it.path !in missingPaths },
    lastTrim = if (removedPaths.isEmpty()) w.lastTrim
        else WatchTrimRecord(removedPaths.size, nowMs, w.trimMode),
)
