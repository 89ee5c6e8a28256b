/*
 * The keys the watch-list save loop compares (see decideWatchSave). The full key changes with any
 * field; the structural key changes only with what the user set up: which watches exist and in
 * what order, their URL, interval, retries, trim settings and whether they are paused. Runtime
 * churn (probe times and results, misses, recording start and end, parts) moves only the full key.
 */
package com.melnevio.data

import com.melnevio.domain.WatchPauseReason
import com.melnevio.domain.WatchStatus
import com.melnevio.domain.WatchTrimMode
import com.melnevio.domain.WatchedChannel

object WatchPersistence {

    /** The user-set part of one watch. */
    data class Shape(
        val id: String,
        val url: String,
        val rescanIntervalMs: Long,
        val maxRetries: Int,
        /** RECORDING counts as WATCHING: recording starts and ends are runtime events. */
        val status: WatchStatus,
        val pauseReason: WatchPauseReason?,
        val keepLastParts: Int?,
        val trimMode: WatchTrimMode,
    )

    data class SaveKey(val full: List<WatchedChannel>, val structural: List<Shape>)

    fun saveKey(list: List<WatchedChannel>): SaveKey = SaveKey(
        full = list.toList(),
        structural = list.map {
            Shape(
                id = it.id,
                url = it.url,
                rescanIntervalMs = it.rescanIntervalMs,
                maxRetries = it.maxRetries,
                status = if (it.status == WatchStatus.RECORDING) WatchStatus.WATCHING else it.status,
                pauseReason = it.pauseReason,
                keepLastParts = it.keepLastParts,
                trimMode = it.trimMode,
            )
        },
    )
}
