/*
 * Scheduled recordings: validates and adds them, keeps the list saved, and ticks to start each one
 * at its time and stop it at its end while SVD runs.
 */
package com.melnevio.presentation

import com.melnevio.domain.ScheduledRecording

internal class ScheduleRunner(private val vm: MainViewModel) {
    fun start() {}

    fun add(url: String, fileName: String, referer: String, startAtMs: Long?, stopAtMs: Long?): MainViewModel.ScheduleError? =
        TODO("scheduled recordings")

    fun cancel(id: String): Unit = TODO("scheduled recordings")
    fun remove(id: String): Unit = TODO("scheduled recordings")
    fun save(list: List<ScheduledRecording>): Unit = TODO("scheduled recordings")
}
