/*
 * Pure helpers that validate, schedule and advance watched channels, always returning changed
 * copies of WatchedChannel values. A scheduler can size its tick with nextWatchTickDelayMs, pick a
 * per-watch step with computeWatchActions, and fold a probe's text through classifyLiveProbeOutput
 * and applyProbeResult. Recording state moves through markRecordingStarted, then
 * markRecordingEnded or applyLinkedRecordingFinished. shouldFinalizeSession and
 * claimSessionForFinalize then hand out sessionFilePath, and claiming clears it. New watches flow
 * from parseWatchUrls into planWatchBatch, which reuses validateWatch, while
 * reconcileWatchesOnLoad normalizes stored state.
 */
package com.melnevio.data

import com.melnevio.domain.LiveProbeStatus
import com.melnevio.domain.RecordedPart
import com.melnevio.domain.WatchPauseReason
import com.melnevio.domain.WatchStatus
import com.melnevio.domain.WatchedChannel
import java.util.Locale

/**
 * Allowed rescan interval range, inclusive, shared by validation and applyIntervalToAllWatches.
 */
const val WATCH_MIN_INTERVAL_MS = 60_000L

const val WATCH_MAX_INTERVAL_MS = 60L * 60_000L

const val WATCH_DEFAULT_INTERVAL_MS = 2L * 60_000L

/**
 * maxRetries must lie in 0..WATCH_MAX_RETRIES; 0 makes sessionEndThreshold fall back to 10.
 */
const val WATCH_MAX_RETRIES = 100

const val WATCH_DEFAULT_RETRIES = 10

/**
 * Delay before the next probe after a recording ends, set by markRecordingEnded.
 */
const val WATCH_RECHECK_AFTER_END_MS = 10_000L

const val WATCH_ACTIVE_TICK_MS = 5_000L

// Zusaetzlicher freier Speicher (1 GiB) ueber dem Minimum, bevor LOW_DISK-Pausen fortgesetzt werden.
const val WATCH_LOW_DISK_RESUME_MARGIN_BYTES = 1024L * 1024L * 1024L

/**
 * Shortens the tick while anything is recording, linked or pending resume; for example a base of
 * 120000 with one RECORDING watch yields 5000.
 */
fun nextWatchTickDelayMs(watches: List<WatchedChannel>, resumePending: Boolean, baseDelayMs: Long): Long {
    val hasActive = resumePending ||
        watches.any { it.status == WatchStatus.RECORDING || it.linkedDownloadId != null }
    return if (hasActive) minOf(baseDelayMs, WATCH_ACTIVE_TICK_MS) else baseDelayMs
}

fun validateWatch(
    url: String,
    rescanIntervalMs: Long,
    maxRetries: Int,
    isPro: Boolean,
    existing: List<WatchedChannel>,
): WatchValidationError? {
    // Checks run in a fixed order, so a non-pro caller always gets NOT_PRO, even for a blank URL.
    if (!isPro) return WatchValidationError.NOT_PRO
    if (url.isBlank()) return WatchValidationError.EMPTY_URL
    val trimmed = url.trim()
    if (!trimmed.startsWith("http://", ignoreCase = true) && !trimmed.startsWith("https://", ignoreCase = true)) {
        return WatchValidationError.INVALID_URL
    }
    // Direkte Mediendateien und Manifeste sind keine beobachtbaren Kanaele.
    if (isDirectMediaUrl(trimmed) || isStreamingManifestUrl(trimmed)) return WatchValidationError.INVALID_URL
    if (rescanIntervalMs !in WATCH_MIN_INTERVAL_MS..WATCH_MAX_INTERVAL_MS) {
        return WatchValidationError.INVALID_INTERVAL
    }
    if (maxRetries !in 0..WATCH_MAX_RETRIES) return WatchValidationError.INVALID_RETRIES
    // The trimmed URL is compared with stored URLs exactly, so a URL differing only in case is not
    // a duplicate.
    if (existing.any { it.url == trimmed }) return WatchValidationError.DUPLICATE
    return null
}

/**
 * Zero-width split before an embedded http(s):// unless it follows '=', '&' or '?', so glued URLs
 * separate while query parameters holding a URL stay whole.
 */
private val URL_BOUNDARY = Regex("(?<=[^=&?])(?=https?://)", RegexOption.IGNORE_CASE)

/**
 * Splits on whitespace, then at glued URL starts, and drops blanks and repeats; non-URL tokens
 * survive here and are rejected later by validation.
 */
fun parseWatchUrls(text: String): List<String> = text
    .split(Regex("\\s+"))
    .flatMap { token -> token.split(URL_BOUNDARY) }
    .map { it.trim() }
    .filter { it.isNotEmpty() }
    .distinct()

fun planWatchBatch(
    urls: List<String>,
    rescanIntervalMs: Long,
    maxRetries: Int,
    isPro: Boolean,
    existing: List<WatchedChannel>,
): WatchBatchPlan {
    // Global failures return no URLs and zero counts, before any single URL is examined.
    if (!isPro) return WatchBatchPlan(emptyList(), 0, 0, WatchValidationError.NOT_PRO)
    if (urls.isEmpty()) return WatchBatchPlan(emptyList(), 0, 0, WatchValidationError.EMPTY_URL)

    // Globale Parameter einmal vor den einzelnen URLs pruefen.
    if (rescanIntervalMs !in WATCH_MIN_INTERVAL_MS..WATCH_MAX_INTERVAL_MS) {
        return WatchBatchPlan(emptyList(), 0, 0, WatchValidationError.INVALID_INTERVAL)
    }
    if (maxRetries !in 0..WATCH_MAX_RETRIES) {
        return WatchBatchPlan(emptyList(), 0, 0, WatchValidationError.INVALID_RETRIES)
    }

    val toAdd = mutableListOf<String>()
    var duplicates = 0
    var invalid = 0
    // Grows with each accepted URL so a repeat later in the same batch counts as a duplicate, not
    // a new watch.
    var working = existing

    for (url in urls) {
        when (validateWatch(url, rescanIntervalMs, maxRetries, isPro, working)) {
            null -> {
                toAdd += url.trim()
                // Placeholder with empty id and zero time serves only the duplicate check and is
                // never returned.
                working = working + WatchedChannel(
                    id = "",
                    url = url.trim(),
                    rescanIntervalMs = rescanIntervalMs,
                    maxRetries = maxRetries,
                    createdAtEpochMs = 0L,
                )
            }
            WatchValidationError.DUPLICATE -> duplicates += 1
            else -> invalid += 1
        }
    }
    return WatchBatchPlan(toAdd, duplicates, invalid, null)
}

/**
 * Probe output is read as lines, and a timeout wins over any output.
 */
fun classifyLiveProbeOutput(output: String, timedOut: Boolean): LiveProbeStatus {
    if (timedOut) return LiveProbeStatus.UNKNOWN
    val lines = output.lineSequence().map { it.trim() }.toList()
    // A line reading exactly "True" means live even if marker text also appears.
    if (lines.any { it.equals("True", ignoreCase = true) }) return LiveProbeStatus.LIVE

    val lower = output.lowercase(Locale.ROOT)
    // Not-public markers are checked before offline ones, so output containing both "private show"
    // and "offline" is NOT_PUBLIC.
    if (NOT_PUBLIC_MARKERS.any { lower.contains(it) }) return LiveProbeStatus.NOT_PUBLIC
    val looksOffline =
        lines.any { it.equals("False", ignoreCase = true) } ||
        OFFLINE_MARKERS.any { lower.contains(it) }
    return if (looksOffline) LiveProbeStatus.OFFLINE else LiveProbeStatus.UNKNOWN
}

private val NOT_PUBLIC_MARKERS = listOf(
    "private show", "currently away", "hidden session", "password protected",
)

private val OFFLINE_MARKERS = listOf(
    "offline", "not currently live", "is not live",
)

fun computeWatchActions(
    watches: List<WatchedChannel>,
    linkedStates: Map<String, LinkedState>,
    nowMs: Long,
): List<WatchAction> = watches.mapNotNull { w ->
    when (w.status) {
        WatchStatus.WATCHING -> {
            // A watch with no scheduled check is due at once.
            val due = w.nextCheckAtEpochMs?.let { nowMs >= it } ?: true
            if (due) WatchAction.Probe(w.id) else null
        }
        WatchStatus.RECORDING -> {
            // A missing linked state counts as NONE and ends the recording; GONE pauses the watch
            // instead.
            when (linkedStates[w.id] ?: LinkedState.NONE) {
                LinkedState.ACTIVE, LinkedState.RECORDING -> null
                LinkedState.COMPLETED, LinkedState.ERROR, LinkedState.NONE ->
                    WatchAction.RecordingEnded(w.id)
                LinkedState.GONE -> WatchAction.Pause(w.id)
            }
        }
        WatchStatus.PAUSED -> {
            // A paused watch without a linked download needs no action; one still linked is ended
            // once its download stops.
            if (w.linkedDownloadId == null) null
            else when (linkedStates[w.id] ?: LinkedState.NONE) {
                LinkedState.ACTIVE, LinkedState.RECORDING -> null
                else -> WatchAction.RecordingEnded(w.id)
            }
        }
        WatchStatus.GAVE_UP -> null
    }
}

fun applyProbeResult(
    w: WatchedChannel,
    result: LiveProbeStatus,
    nowMs: Long,
): Pair<WatchedChannel, Boolean> {
    val checked = w.copy(lastProbeStatus = result, lastCheckedAtEpochMs = nowMs)
    if (result == LiveProbeStatus.LIVE) return checked.copy(missCount = 0) to true
    // Misses only count once a part was recorded and the channel was not merely non-public;
    // NOT_PUBLIC keeps the current missCount, and with no parts the count resets to 0.
    if (checked.partCount == 0 || result == LiveProbeStatus.NOT_PUBLIC) {
        return checked.copy(
            missCount = if (checked.partCount != 0) w.missCount else 0,
            nextCheckAtEpochMs = nowMs + w.rescanIntervalMs,
        ) to false
    }
    // Example: maxRetries 3, partCount 1, missCount 2 and an OFFLINE result give missCount 3,
    // which makes isSessionEnded true.
    return checked.copy(
        status = WatchStatus.WATCHING,
        missCount = w.missCount + 1,
        nextCheckAtEpochMs = nowMs + w.rescanIntervalMs,
    ) to false
}

/**
 * A maxRetries of 0 means a threshold of 10 misses.
 */
fun sessionEndThreshold(w: WatchedChannel): Int = if (w.maxRetries > 0) w.maxRetries else 10

fun isSessionEnded(w: WatchedChannel): Boolean =
    w.partCount > 0 && w.missCount >= sessionEndThreshold(w)

/**
 * True only for an open session with no running or linked recording that is paused for any reason
 * except low disk, has given up, or has ended.
 */
fun shouldFinalizeSession(w: WatchedChannel): Boolean =
    w.sessionFilePath != null &&
        w.status != WatchStatus.RECORDING &&
        w.linkedDownloadId == null &&
        (
            if (w.status == WatchStatus.PAUSED) w.pauseReason != WatchPauseReason.LOW_DISK
            else w.status == WatchStatus.GAVE_UP || isSessionEnded(w)
            )

/**
 * Returns the path while clearing it, so a second claim on the returned watch yields null.
 */
fun claimSessionForFinalize(w: WatchedChannel): Pair<WatchedChannel, String?> =
    if (!shouldFinalizeSession(w)) w to null
    else w.copy(sessionFilePath = null) to w.sessionFilePath

fun renameRecordedPart(w: WatchedChannel, oldPath: String, newPath: String): WatchedChannel =
    w.copy(
        recordedParts = w.recordedParts.map {
            if (it.path == oldPath) it.copy(path = newPath) else it
        },
    )

/**
 * Each start counts a new part and resets misses so the session-end count restarts.
 */
fun markRecordingStarted(w: WatchedChannel, downloadId: String, nowMs: Long): WatchedChannel = w.copy(
    status = WatchStatus.RECORDING,
    linkedDownloadId = downloadId,
    partCount = w.partCount + 1,
    missCount = 0,
    lastCheckedAtEpochMs = nowMs,
)

fun markRecordingEnded(
    w: WatchedChannel,
    nowMs: Long,
    completedPath: String? = null,
): WatchedChannel = w.copy(
    status = WatchStatus.WATCHING,
    linkedDownloadId = null,
    nextCheckAtEpochMs = nowMs + WATCH_RECHECK_AFTER_END_MS,
    sessionFilePath = completedPath?.takeIf { it.isNotBlank() } ?: w.sessionFilePath,
    recordedParts = if (completedPath.isNullOrBlank()) {
        w.recordedParts
    } else {
        // Removing any entry with the same path first keeps one entry per file, moved to the end
        // with the new time.
        w.recordedParts.filterNot { it.path == completedPath } +
            RecordedPart(path = completedPath, completedAtEpochMs = nowMs)
    },
)

fun closeRecordingSession(w: WatchedChannel, remuxedPath: String? = null): WatchedChannel {
    // Without an open session nothing is renamed.
    val old = w.sessionFilePath ?: return w.copy(sessionFilePath = null)
    val updated = remuxedPath?.takeIf { it.isNotBlank() }
    return w.copy(
        sessionFilePath = null,
        recordedParts = if (updated == null) {
            w.recordedParts
        } else {
            w.recordedParts.map {
                // Only the part matching the old session path is repointed to the remuxed file.
                if (it.path == old) it.copy(path = updated) else it
            }
        },
    )
}

fun applyIntervalToAllWatches(
    watches: List<WatchedChannel>,
    intervalMs: Long,
    nowMs: Long,
): List<WatchedChannel>? {
    // Null signals an out-of-range interval, leaving every watch unchanged.
    if (intervalMs !in WATCH_MIN_INTERVAL_MS..WATCH_MAX_INTERVAL_MS) return null
    return watches.map { w ->
        // Bei kuerzerem Intervall die Restwartezeit anteilig verkuerzen.
        val adjusted = w.nextCheckAtEpochMs?.let { planned ->
            val remaining = planned - nowMs
            if (intervalMs < w.rescanIntervalMs && remaining > 0) {
                // Example: old interval 600000, new 120000, 300000 left gives 60000, below the
                // 120000 cap, so the check moves to now plus 60000; a longer interval keeps the
                // plan.
                val shrunk = remaining * intervalMs / w.rescanIntervalMs
                nowMs + minOf(shrunk, intervalMs)
            } else {
                planned
            }
        }
        w.copy(rescanIntervalMs = intervalMs, nextCheckAtEpochMs = adjusted)
    }
}

/**
 * Pausing drops the download link and the schedule; the reason defaults to USER.
 */
fun pauseWatch(
    w: WatchedChannel,
    reason: WatchPauseReason = WatchPauseReason.USER,
): WatchedChannel =
    w.copy(status = WatchStatus.PAUSED, linkedDownloadId = null, nextCheckAtEpochMs = null, pauseReason = reason)

/**
 * While recording the link is kept, so the PAUSED branch of computeWatchActions can still report
 * its end.
 */
fun pauseWatchWhileRecording(w: WatchedChannel): WatchedChannel =
    if (w.status != WatchStatus.RECORDING || w.linkedDownloadId == null) pauseWatch(w)
    else w.copy(status = WatchStatus.PAUSED, nextCheckAtEpochMs = null, pauseReason = WatchPauseReason.USER)

fun applyLinkedRecordingFinished(w: WatchedChannel, nowMs: Long, completedPath: String?): WatchedChannel =
    if (w.linkedDownloadId == null) w
    else when (w.status) {
        WatchStatus.RECORDING -> markRecordingEnded(w, nowMs, completedPath)
        // Records the finished part but restores the paused status, its reason and the cleared
        // schedule.
        WatchStatus.PAUSED -> markRecordingEnded(w, nowMs, completedPath).copy(
            status = WatchStatus.PAUSED,
            nextCheckAtEpochMs = null,
            pauseReason = w.pauseReason,
        )
        else -> w
    }

fun pauseForLowDisk(w: WatchedChannel): WatchedChannel =
    pauseWatch(w, WatchPauseReason.LOW_DISK)

fun resumeLowDiskPausedWatches(
    watches: List<WatchedChannel>,
    freeBytes: Long,
    minFreeBytes: Long,
): List<WatchedChannel> {
    // Example: with a 2 GiB minimum, at least 3 GiB must be free before any LOW_DISK pause
    // resumes.
    if (freeBytes < minFreeBytes + WATCH_LOW_DISK_RESUME_MARGIN_BYTES) return watches
    return watches.map { w ->
        if (w.status == WatchStatus.PAUSED && w.pauseReason == WatchPauseReason.LOW_DISK) resumeWatch(w)
        else w
    }
}

/**
 * Ending first records the part; the pause then clears the recheck time markRecordingEnded set.
 */
fun markRecordingEndedLowDisk(
    w: WatchedChannel,
    nowMs: Long,
    completedPath: String?,
): WatchedChannel = pauseForLowDisk(markRecordingEnded(w, nowMs, completedPath))

/**
 * A watch still holding a download link resumes as RECORDING; misses restart at 0 and the check is
 * due at once.
 */
fun resumeWatch(w: WatchedChannel): WatchedChannel = w.copy(
    status = if (w.linkedDownloadId != null) WatchStatus.RECORDING else WatchStatus.WATCHING,
    missCount = 0,
    nextCheckAtEpochMs = null,
    pauseReason = null,
)

/**
 * completedPathOf maps a download id to its finished file, if any, so recordings done while not
 * loaded are recorded as parts first.
 */
fun reconcileWatchesOnLoad(
    loaded: List<WatchedChannel>,
    nowMs: Long = 0L,
    completedPathOf: (String) -> String? = { null },
): List<WatchedChannel> = loaded.map { stored ->
    val w = stored.linkedDownloadId?.let { id ->
        completedPathOf(id)?.let { applyLinkedRecordingFinished(stored, nowMs, it) } ?: stored
    } ?: stored
    // Der gespeicherte Status entscheidet, nicht der nach dem Abschluss aktualisierte.
    when (stored.status) {
        // A stored recording loses its link and becomes due for a probe at once.
        WatchStatus.RECORDING -> w.copy(status = WatchStatus.WATCHING, linkedDownloadId = null, nextCheckAtEpochMs = null)
        WatchStatus.PAUSED -> w.copy(linkedDownloadId = null)
        // A watch that gave up returns to watching, keeping its miss count, and is due at once.
        WatchStatus.GAVE_UP -> w.copy(status = WatchStatus.WATCHING, nextCheckAtEpochMs = null)
        else -> w
    }
}
