/*
 * Mirrors each state of a merge job into the view model's download-list entry for the merged item,
 * and tracks completion or failure events with the input file count.
 */
package com.melnevio.presentation

import com.melnevio.analytics.AmplitudeService
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import java.io.File
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class MergeSelectedCollector(
    private val viewModel: MainViewModel,
    private val files: List<File>,
    private val item: DownloadItem
) : FlowCollector<DownloadState> {
    override suspend fun emit(state: DownloadState) {
        viewModel._downloads.update { currentList ->
            currentList.map { if (it.id == item.id) {
                if (state is DownloadState.Completed) {
                    // Completion also renames the entry to the output's last path segment, e.g.
                    // /out/a.mp4 gives a.mp4.
                    it.copy(state = state, fileName = File(state.filePath).name)
                } else it.copy(state = state)
            } else it }
        }
        when (state) {
            is DownloadState.Completed -> AmplitudeService.track("merge_completed", mapOf("count" to files.size))
            is DownloadState.Error -> AmplitudeService.track("merge_failed", mapOf("count" to files.size, "code" to state.code?.name))
            else -> Unit
        }
    }
}
