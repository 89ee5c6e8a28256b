/*
 * Saves each emitted watched-channel list, then recomputes the visible watches, so the recompute
 * runs after the save on every emission.
 */
package com.melnevio.presentation

import com.melnevio.domain.WatchedChannel
import kotlinx.coroutines.flow.FlowCollector

internal class WatchesCollector(
    private val viewModel: MainViewModel
) : FlowCollector<List<WatchedChannel>> {
    override suspend fun emit(list: List<WatchedChannel>) {
        viewModel.saveWatches(list)
        viewModel.recomputeVisibleWatches()
    }
}
