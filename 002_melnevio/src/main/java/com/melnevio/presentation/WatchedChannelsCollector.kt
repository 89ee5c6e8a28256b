/*
 * Ignores the emitted channel list and asks the view model to recompute visible watches on every
 * emission.
 */
package com.melnevio.presentation

import com.melnevio.domain.WatchedChannel
import kotlinx.coroutines.flow.FlowCollector

internal class WatchedChannelsCollector(private val viewModel: MainViewModel) : FlowCollector<List<WatchedChannel>> {
    override suspend fun emit(value: List<WatchedChannel>) {
        viewModel.recomputeVisibleWatches()
    }
}
