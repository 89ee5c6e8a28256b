/*
 * Watches: adds them through the batch rules, keeps the list saved and the visible rows current,
 * and runs the tick loop that probes each channel and records it while it is live.
 */
package com.melnevio.presentation

import com.melnevio.data.WatchRequestResult
import com.melnevio.domain.WatchTrimSetting
import com.melnevio.domain.WatchedChannel

internal class WatchRunner(private val vm: MainViewModel) {
    fun start() {}

    fun add(urls: String, intervalMs: Long?, retries: Int, trim: WatchTrimSetting): Pair<String?, Triple<Int, Int, Int>?> =
        TODO("watches")

    fun addFromExtension(url: String): WatchRequestResult = TODO("watches")
    fun pause(id: String): Unit = TODO("watches")
    fun resume(id: String): Unit = TODO("watches")
    fun remove(id: String): Unit = TODO("watches")
    fun setTrim(id: String, trim: WatchTrimSetting?): Unit = TODO("watches")
    fun applyIntervalToAll(intervalMs: Long): Boolean = TODO("watches")
    fun save(list: List<WatchedChannel>): Unit = TODO("watches")
    fun recomputeVisible() {}
}
