/*
 * Watches: adds them through the batch rules, keeps the list saved and the visible rows current,
 * and runs the tick loop that probes each channel and records it while it is live. The rules are
 * the pure functions of WatchUtils and WatchTrim; this class only joins them to the view model's
 * download list and to the disk. A broadcast is one file: each part continues the session's .ts,
 * and the session becomes one MP4 when it ends.
 */
package com.melnevio.presentation

import com.melnevio.data.AtomicFileStore
import com.melnevio.data.DebugLog
import com.melnevio.data.LinkedState
import com.melnevio.data.WATCH_DEFAULT_INTERVAL_MS
import com.melnevio.data.WATCH_DEFAULT_RETRIES
import com.melnevio.data.WatchAction
import com.melnevio.data.WatchRequestResult
import com.melnevio.data.activeRecordings
import com.melnevio.data.applyIntervalToAllWatches
import com.melnevio.data.applyLinkedRecordingFinished
import com.melnevio.data.applyProbeResult
import com.melnevio.data.applyWatchTrimResult
import com.melnevio.data.claimSessionForFinalize
import com.melnevio.data.computeWatchActions
import com.melnevio.data.isRecordingDeleted
import com.melnevio.data.markRecordingEndedLowDisk
import com.melnevio.data.markRecordingStarted
import com.melnevio.data.nextWatchTickDelayMs
import com.melnevio.data.parseWatchUrls
import com.melnevio.data.pauseForLowDisk
import com.melnevio.data.pauseWatch
import com.melnevio.data.pauseWatchWhileRecording
import com.melnevio.data.planWatchBatch
import com.melnevio.data.reconcileWatchesOnLoad
import com.melnevio.data.renameRecordedPart
import com.melnevio.data.resumeLowDiskPausedWatches
import com.melnevio.data.resumeWatch
import com.melnevio.data.runWatchSaves
import com.melnevio.data.watchTrimPlan
import com.melnevio.domain.DownloadState
import com.melnevio.domain.WatchPauseReason
import com.melnevio.domain.WatchRow
import com.melnevio.domain.WatchSort
import com.melnevio.domain.WatchStatus
import com.melnevio.domain.WatchTrimMode
import com.melnevio.domain.WatchTrimSetting
import com.melnevio.domain.WatchedChannel
import java.awt.Desktop
import java.io.File
import java.net.URI
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

/** Below this much free space in the save folder, watches pause (LOW_DISK) until room returns. */
private const val WATCH_MIN_FREE_BYTES = 2L * 1024L * 1024L * 1024L

/** The channel name of a watch URL: its last path segment, else its host. */
internal fun channelName(url: String): String {
    val uri = runCatching { URI(url.trim()) }.getOrNull()
    return uri?.path?.split('/')?.lastOrNull { it.isNotBlank() } ?: uri?.host ?: url.trim()
}

internal class WatchRunner(private val vm: MainViewModel) {
    private val file = File(vm.dataDir, "watches.json")
    private val serializer = ListSerializer(WatchedChannel.serializer())

    /** Clock of every watch time; tests run it fast. */
    internal var clock: () -> Long = System::currentTimeMillis

    /** Longest wait between two ticks; nextWatchTickDelayMs shortens it while anything records. */
    internal var baseTickMs = 15_000L

    /** Watches whose recording was stopped for low disk; their part ends as a LOW_DISK pause. */
    private val lowDiskStops: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val prober by lazy { vm.downloaderFactory.create() }

    fun start() {
        val loaded = AtomicFileStore.read(file) { vm.json.decodeFromString(serializer, it) } ?: emptyList()
        vm._watches.value = reconcileWatchesOnLoad(loaded, clock()) { id -> completedPathOf(id) }
        // Startup recovery leaves the sessions still open to their watch.
        vm._watches.value.mapNotNullTo(activeRecordings) { it.sessionFilePath }
        vm.scope.launch { runWatchSaves(vm._watches, clock, ::save) }
        vm.scope.launch { vm._watches.collect(WatchedChannelsCollector(vm)) }
        vm.scope.launch {
            while (isActive) {
                runCatching { tick() }.onFailure { DebugLog.log("watch", "tick failed: ${it.message}") }
                val lowDiskPaused = vm._watches.value.any { it.pauseReason == WatchPauseReason.LOW_DISK }
                delay(nextWatchTickDelayMs(vm._watches.value, lowDiskPaused, baseTickMs))
            }
        }
    }

    /**
     * Adds one watch per URL in [urls]. Returns the WatchValidationError name that refused the whole
     * batch (then no counts), or null and the counts added, duplicates, invalid. A trim keeping 0
     * parts turns trimming off; a missing interval is refused as out of range.
     */
    fun add(urls: String, intervalMs: Long?, retries: Int, trim: WatchTrimSetting): Pair<String?, Triple<Int, Int, Int>?> {
        val interval = intervalMs ?: -1L
        val plan = planWatchBatch(parseWatchUrls(urls), interval, retries, vm.licenseManager.isPro, vm._watches.value)
        plan.error?.let { return it.name to null }
        val now = clock()
        val added = plan.toAdd.map { url ->
            WatchedChannel(
                id = UUID.randomUUID().toString(),
                url = url,
                rescanIntervalMs = interval,
                maxRetries = retries,
                createdAtEpochMs = now,
                keepLastParts = trim.keepLastParts.takeIf { it > 0 },
                trimMode = trim.mode,
            )
        }
        vm._watches.update { it + added }
        DebugLog.log("watch", "added ${added.size}, duplicate ${plan.duplicates}, invalid ${plan.invalid}")
        return null to Triple(added.size, plan.duplicates, plan.invalid)
    }

    /** The extension's /watch: the dialog's defaults and the settings' default keep. */
    fun addFromExtension(url: String): WatchRequestResult {
        val (error, counts) = add(url, WATCH_DEFAULT_INTERVAL_MS, WATCH_DEFAULT_RETRIES, WatchTrimSetting(vm.watchDefaultKeep.value))
        return WatchRequestResult(error, counts?.first ?: 0, counts?.second ?: 0, counts?.third ?: 0)
    }

    /** Pausing stops a running recording (Stop & Save); its part is still recorded when it ends. */
    fun pause(id: String) {
        val w = vm._watches.value.find { it.id == id } ?: return
        change(id) { pauseWatchWhileRecording(it) }
        if (w.status == WatchStatus.RECORDING) w.linkedDownloadId?.let { vm.cancelDownload(it) }
    }

    fun resume(id: String) = change(id) { resumeWatch(it) }

    /** Removes the watch; a running recording is stopped and saved in the download list. */
    fun remove(id: String) {
        val w = vm._watches.value.find { it.id == id } ?: return
        w.linkedDownloadId?.let { vm.cancelDownload(it) }
        vm._watches.update { list -> list.filterNot { it.id == id } }
    }

    fun setTrim(id: String, trim: WatchTrimSetting?) = change(id) {
        it.copy(keepLastParts = trim?.keepLastParts, trimMode = trim?.mode ?: it.trimMode)
    }

    fun applyIntervalToAll(intervalMs: Long): Boolean {
        val changed = applyIntervalToAllWatches(vm._watches.value, intervalMs, clock()) ?: return false
        vm._watches.update { list -> list.map { w -> changed.find { it.id == w.id } ?: w } }
        return true
    }

    fun save(list: List<WatchedChannel>) {
        val t0 = System.nanoTime()
        val text = vm.json.encodeToString(serializer, list)
        runCatching { AtomicFileStore.write(file, text) { vm.json.decodeFromString(serializer, it) } }
            .onFailure { DebugLog.log("watch", "watch list save failed: ${it.message}") }
        vm.watchSaveCount.incrementAndGet()
        vm.watchSaveNanos.addAndGet(System.nanoTime() - t0)
    }

    fun recomputeVisible() {
        val query = vm._watchQuery.value.trim()
        val rows = vm._watches.value.map { WatchRow(it, channelName(it.url)) }
            .filter { query.isEmpty() || it.name.contains(query, ignoreCase = true) }
        vm._visibleWatches.value = when (vm._watchSort.value) {
            WatchSort.ADDED -> rows.sortedBy { it.watch.createdAtEpochMs }
            WatchSort.NAME -> rows.sortedBy { it.name.lowercase() }
        }
    }

    /** One pass: disk check, each watch's action, then finishing ended sessions and trimming. */
    private suspend fun tick() {
        checkDisk()
        val watches = vm._watches.value
        for (action in computeWatchActions(watches, watches.associate { it.id to linkedState(it) }, clock())) {
            when (action) {
                is WatchAction.Probe -> probe(action.watchId)
                is WatchAction.RecordingEnded -> recordingEnded(action.watchId)
                is WatchAction.Pause -> change(action.watchId) { pauseWatch(it) }
            }
        }
        for (w in vm._watches.value) finalizeSession(w.id)
        for (w in vm._watches.value) trim(w.id)
    }

    private suspend fun probe(id: String) {
        val w = vm._watches.value.find { it.id == id } ?: return
        val status = prober.probeLiveStatus(w.url)
        val now = clock()
        if (!applyProbeResult(w, status, now).second) {
            change(id) { applyProbeResult(it, status, now).first }
            return
        }
        val fileName = channelName(w.url) + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
        // An open session continues: the new part starts where its .ts ends now.
        val session = w.sessionFilePath?.takeIf { it.endsWith(".ts") && File(it).isFile }
        val offset = session?.let { File(it).length() }
        val downloadId = vm.startDownload(w.url, fileName, "", source = "watch", isLive = true, sessionFile = session)
        DebugLog.log("watch", "${channelName(w.url)} is live, recording: ${downloadId ?: "refused"}")
        change(id) {
            val probed = applyProbeResult(it, status, now).first
            // A refused start (licence limits) waits for the next rescan instead of retrying each tick.
            if (downloadId == null) probed.copy(nextCheckAtEpochMs = now + it.rescanIntervalMs)
            else markRecordingStarted(probed, downloadId, now).copy(sessionPartOffsets = it.sessionPartOffsets + listOfNotNull(offset))
        }
    }

    private fun recordingEnded(id: String) {
        val w = vm._watches.value.find { it.id == id } ?: return
        val path = w.linkedDownloadId?.let { completedPathOf(it) }
        val now = clock()
        change(id) {
            if (lowDiskStops.remove(id)) markRecordingEndedLowDisk(it, now, path)
            else applyLinkedRecordingFinished(it, now, path)
        }
    }

    /**
     * Finishes an ended session once: claiming clears its path and part offsets, and its .ts is
     * remuxed to one MP4 (by parts where the seams need it) and the part repointed.
     */
    private suspend fun finalizeSession(id: String) {
        var path: String? = null
        var offsets = emptyList<Long>()
        change(id) { w ->
            val (rest, claimed) = claimSessionForFinalize(w)
            path = claimed
            offsets = w.sessionPartOffsets
            if (claimed == null) rest else rest.copy(sessionPartOffsets = emptyList())
        }
        val claimed = path ?: return
        val mp4 = if (claimed.endsWith(".ts")) withContext(Dispatchers.IO) { finalizeRecordingMp4(claimed, offsets) } else null
        DebugLog.log("watch", "session finalized: ${File(mp4 ?: claimed).name}")
        if (mp4 != null) change(id) { renameRecordedPart(it, claimed, mp4) }
    }

    private suspend fun trim(id: String) {
        val w = vm._watches.value.find { it.id == id } ?: return
        val busy = vm._watches.value.mapNotNull { it.sessionFilePath }.toSet()
        val plan = watchTrimPlan(w, busy) { File(it).exists() }
        val missing = w.recordedParts.map { it.path }.filter { isRecordingDeleted(it) }.toSet()
        if (plan.isEmpty() && missing.isEmpty()) return
        val removed = withContext(Dispatchers.IO) {
            plan.map { it.path }.filter { removePart(File(it), w.trimMode) }.toSet()
        }
        DebugLog.log("watch", "trim ${channelName(w.url)}: removed ${removed.size} of ${plan.size} (${w.trimMode})")
        val now = clock()
        change(id) { applyWatchTrimResult(it, removed, missing, now) }
    }

    private fun removePart(file: File, mode: WatchTrimMode): Boolean {
        if (mode == WatchTrimMode.TRASH && Desktop.isDesktopSupported() &&
            Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)
        ) return runCatching { Desktop.getDesktop().moveToTrash(file) }.getOrDefault(false)
        return file.delete()
    }

    /** Pauses every watch when the save folder runs low on space, and resumes them once room returns. */
    private fun checkDisk() {
        val dir = File(vm.downloadDir.value)
        if (!dir.isDirectory) return
        val free = dir.usableSpace
        if (free >= WATCH_MIN_FREE_BYTES) {
            vm._watches.update { resumeLowDiskPausedWatches(it, free, WATCH_MIN_FREE_BYTES) }
            return
        }
        for (w in vm._watches.value) {
            when {
                w.status == WatchStatus.WATCHING -> change(w.id) { pauseForLowDisk(it) }
                w.status == WatchStatus.RECORDING && lowDiskStops.add(w.id) -> {
                    DebugLog.log("watch", "low disk (${free / (1 shl 20)} MB free), stopping ${channelName(w.url)}")
                    w.linkedDownloadId?.let { vm.cancelDownload(it) }
                }
            }
        }
    }

    private fun linkedState(w: WatchedChannel): LinkedState {
        val id = w.linkedDownloadId ?: return LinkedState.NONE
        return when (vm._downloads.value.find { it.id == id }?.state) {
            null -> LinkedState.GONE
            DownloadState.Idle, DownloadState.Preparing -> LinkedState.ACTIVE
            is DownloadState.Downloading, is DownloadState.Converting, is DownloadState.Merging -> LinkedState.RECORDING
            is DownloadState.Completed -> LinkedState.COMPLETED
            is DownloadState.Error -> LinkedState.ERROR
        }
    }

    private fun completedPathOf(downloadId: String): String? =
        (vm._downloads.value.find { it.id == downloadId }?.state as? DownloadState.Completed)?.filePath

    /** Replaces one watch with [transform] of its current value, leaving the others as they are. */
    private fun change(id: String, transform: (WatchedChannel) -> WatchedChannel) {
        vm._watches.update { list -> list.map { if (it.id == id) transform(it) else it } }
    }
}
