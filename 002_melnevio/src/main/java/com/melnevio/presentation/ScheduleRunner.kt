/*
 * Scheduled recordings: validates and adds them, keeps the list saved, and ticks to start each one
 * at its time and stop it at its end while SVD runs.
 */
package com.melnevio.presentation

import com.melnevio.data.AtomicFileStore
import com.melnevio.data.DebugLog
import com.melnevio.domain.DownloadState
import com.melnevio.domain.ScheduleStatus
import com.melnevio.domain.ScheduledRecording
import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

/** A start must lie at least this far ahead when the schedule is added. */
private const val MIN_LEAD_MS = 60_000L

/** The longest recording a schedule may plan. */
private const val MAX_LENGTH_MS = 6 * 60 * 60_000L

private const val TICK_MS = 1_000L

internal class ScheduleRunner(private val vm: MainViewModel) {
    private val file = File(vm.dataDir, "schedules.json")
    private val serializer = ListSerializer(ScheduledRecording.serializer())

    /** Now, in epoch ms; tests move it forward instead of waiting. */
    @Volatile internal var clock: () -> Long = System::currentTimeMillis

    /** Downloads this run has already asked to Stop & Save, so the ticker asks once. */
    private val stopping = mutableSetOf<String>()

    /** Loads the saved list, saves every change from then on and starts the ticker. */
    fun start() {
        val saved = AtomicFileStore.read(file) { vm.json.decodeFromString(serializer, it) } ?: emptyList()
        vm._schedules.value = saved.map { settleOnLoad(it, clock()) }
        vm.scope.launch { vm._schedules.collect(SchedulesCollector(vm)) }
        vm.scope.launch {
            while (true) {
                tick(clock())
                delay(TICK_MS)
            }
        }
    }

    fun add(url: String, fileName: String, referer: String, startAtMs: Long?, stopAtMs: Long?): MainViewModel.ScheduleError? {
        val now = clock()
        val error = validate(url.trim(), startAtMs, stopAtMs, now, vm._schedules.value)
        if (error != null) return error
        val schedule = ScheduledRecording(
            id = UUID.randomUUID().toString(),
            url = url.trim(),
            fileName = fileName.trim(),
            referer = referer.trim(),
            startAtEpochMs = startAtMs!!,
            stopAtEpochMs = stopAtMs,
            createdAtEpochMs = now,
        )
        vm._schedules.update { it + schedule }
        return null
    }

    /** A pending schedule is dropped from the plan; a running one stops and saves its recording. */
    fun cancel(id: String) {
        val schedule = vm._schedules.value.find { it.id == id } ?: return
        when (schedule.status) {
            ScheduleStatus.PENDING -> change(id) { it.copy(status = ScheduleStatus.CANCELED) }
            ScheduleStatus.RUNNING -> {
                schedule.downloadId?.let { vm.cancelDownload(it) }
                change(id) { it.copy(status = ScheduleStatus.CANCELED) }
            }
            else -> Unit
        }
    }

    fun remove(id: String) {
        cancel(id)
        vm._schedules.update { list -> list.filterNot { it.id == id } }
    }

    fun save(list: List<ScheduledRecording>) {
        val text = vm.json.encodeToString(serializer, list)
        runCatching { AtomicFileStore.write(file, text) { vm.json.decodeFromString(serializer, it) } }
            .onFailure { DebugLog.log("schedule", "save failed: ${it.message}") }
    }

    /** Starts what is due, stops what has reached its end and takes over the outcome of each recording. */
    internal fun tick(now: Long) {
        for (s in vm._schedules.value) when (s.status) {
            ScheduleStatus.PENDING -> if (now >= s.startAtEpochMs) begin(s, now)
            ScheduleStatus.RUNNING -> follow(s, now)
            else -> Unit
        }
    }

    private fun begin(s: ScheduledRecording, now: Long) {
        // Woken after the whole window passed (sleep): nothing left to record.
        if (s.stopAtEpochMs != null && now >= s.stopAtEpochMs) {
            change(s.id) { it.copy(status = ScheduleStatus.MISSED) }
            return
        }
        val downloadId = vm.startDownload(s.url, s.fileName, s.referer, source = "scheduled", isLive = true)
        DebugLog.log("schedule", "start ${DebugLog.brief(s.url, 80)} -> ${downloadId ?: "refused"}")
        change(s.id) {
            if (downloadId == null) it.copy(status = ScheduleStatus.FAILED)
            else it.copy(status = ScheduleStatus.RUNNING, downloadId = downloadId)
        }
    }

    private fun follow(s: ScheduledRecording, now: Long) {
        val downloadId = s.downloadId ?: return
        val item = vm._downloads.value.find { it.id == downloadId }
        val outcome = when (item?.state) {
            null -> ScheduleStatus.CANCELED // the user removed its download
            is DownloadState.Completed -> ScheduleStatus.COMPLETED
            is DownloadState.Error -> ScheduleStatus.FAILED
            else -> null
        }
        if (outcome != null) {
            stopping -= downloadId
            change(s.id) { it.copy(status = outcome) }
        } else if (s.stopAtEpochMs != null && now >= s.stopAtEpochMs && stopping.add(downloadId)) {
            DebugLog.log("schedule", "end reached, Stop & Save ${DebugLog.brief(s.url, 80)}")
            vm.cancelDownload(downloadId)
        }
    }

    private fun change(id: String, transform: (ScheduledRecording) -> ScheduledRecording) {
        vm._schedules.update { list -> list.map { if (it.id == id) transform(it) else it } }
    }

    /** The first rule a new schedule breaks, or null when it may be added. */
    private fun validate(url: String, startAtMs: Long?, stopAtMs: Long?, now: Long, existing: List<ScheduledRecording>) = when {
        startAtMs == null -> MainViewModel.ScheduleError.INVALID_DATE
        startAtMs < now + MIN_LEAD_MS -> MainViewModel.ScheduleError.PAST
        stopAtMs != null && stopAtMs <= startAtMs -> MainViewModel.ScheduleError.STOP_BEFORE_START
        stopAtMs != null && stopAtMs - startAtMs > MAX_LENGTH_MS -> MainViewModel.ScheduleError.TOO_LONG
        existing.any { it.url == url && (it.status == ScheduleStatus.PENDING || it.status == ScheduleStatus.RUNNING) } ->
            MainViewModel.ScheduleError.DUPLICATE
        else -> null
    }

    /**
     * A saved schedule as SVD finds it at start: one whose start passed while SVD was closed is
     * missed, and one that was recording when SVD closed was cut short, so it failed.
     */
    private fun settleOnLoad(s: ScheduledRecording, now: Long): ScheduledRecording = when {
        s.status == ScheduleStatus.PENDING && s.startAtEpochMs <= now -> s.copy(status = ScheduleStatus.MISSED)
        s.status == ScheduleStatus.RUNNING -> s.copy(status = ScheduleStatus.FAILED)
        else -> s
    }
}
