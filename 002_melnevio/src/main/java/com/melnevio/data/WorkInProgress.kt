/*
 * Tells whether closing SVD now would cut work short: a download still running, a watch
 * recording, or a scheduled recording under way. The window asks this before it closes.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import com.melnevio.domain.ScheduleStatus
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.WatchStatus
import com.melnevio.domain.WatchedChannel

/** True while any download is starting, preparing, downloading, converting or merging, any
 *  watch is recording, or any schedule is running. */
fun hasWorkInProgress(
    downloads: List<DownloadItem>,
    watches: List<WatchedChannel>,
    schedules: List<ScheduledRecording>,
): Boolean =
    downloads.any { it.state.isActive() } ||
        watches.any { it.status == WatchStatus.RECORDING } ||
        schedules.any { it.status == ScheduleStatus.RUNNING }

/** Running states: the item has a worker that has not finished (Idle: started, not yet preparing). */
internal fun DownloadState.isActive(): Boolean = when (this) {
    DownloadState.Idle,
    DownloadState.Preparing,
    is DownloadState.Downloading,
    is DownloadState.Converting,
    is DownloadState.Merging -> true
    else -> false
}
