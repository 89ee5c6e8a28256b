/*
 * Persists each emitted download list and records the save count and elapsed nanoseconds on the
 * view model.
 */
package com.melnevio.presentation

import com.melnevio.domain.DownloadItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class PersistListCollector(private val viewModel: MainViewModel) : FlowCollector<List<DownloadItem>> {
    override suspend fun emit(value: List<DownloadItem>) {
        val t0 = System.nanoTime()
        viewModel.savePersisted(value)
        viewModel.listSaveCount.incrementAndGet()
        viewModel.listSaveNanos.addAndGet(System.nanoTime() - t0)
        // Suspending here makes the emitter wait, throttling saves to at most one per 800 ms.
        delay(800L)
    }
}
