package com.melnevio.presentation

import com.melnevio.domain.DownloadItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// Persists the downloads list, then waits before accepting the next emission to throttle writes.
internal class PersistedDownloadsCollector(
    private val viewModel: MainViewModel
) : FlowCollector<List<DownloadItem>> {
    override suspend fun emit(list: List<DownloadItem>) {
        viewModel.savePersisted(list)
        // Saving comes first, so each list is written at once; only later writes wait 800 ms.
        delay(800L)
    }
}
