/*
 * Saves each emitted list of scheduled recordings through the view model, passing the whole list
 * unchanged.
 */
package com.melnevio.presentation

import com.melnevio.domain.ScheduledRecording
import kotlinx.coroutines.flow.FlowCollector

internal class SchedulesCollector(
    private val viewModel: MainViewModel
) : FlowCollector<List<ScheduledRecording>> {
    override suspend fun emit(list: List<ScheduledRecording>) {
        viewModel.saveSchedules(list)
    }
}
