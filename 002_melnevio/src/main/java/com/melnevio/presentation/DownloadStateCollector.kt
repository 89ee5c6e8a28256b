/*
 * Reacts to each state that one item's download flow emits. The state is first pushed into the
 * view model. Completion or failure analytics are sent next, and an error may then lead to an
 * update dialog or an automatic retry. The shared state this collector reads and mutates lives in
 * MainViewModel: the download list, the completion counters, the retry setting and the error
 * channel. Because emit suspends during the retry delay, the flow producing states waits until
 * this collector returns.
 */
package com.melnevio.presentation

import com.melnevio.analytics.AmplitudeService
import com.melnevio.analytics.AnalyticsText
import com.melnevio.data.YtDlpUpdater
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import com.melnevio.domain.isPermanent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects download state updates for one item and records completion and
 * failure analytics.
 *
 * Automatic retry:
 * When a download errors and auto-retry is enabled:
 * - Permanent errors are never retried
 * - Other errors are retried after a 2-second delay
 * - Live recordings are never auto-retried
 */
internal class DownloadStateCollector(
    private val viewModel: MainViewModel,
    private val item: DownloadItem
) : FlowCollector<DownloadState> {

    /**
     * The steps run in a fixed order for every state, and only Completed and Error trigger work
     * beyond the state update.
     */
    override suspend fun emit(state: DownloadState) {
        // Done before analytics and retry, so the new state is already in the view model while the
        // retry delay below is pending.
        viewModel.updateDownloadState(item.id, state)

        // For a qualityRatio of 0.65 the event carries recording_filled 65 and
        // recording_incomplete true. A null ratio sends null and false.
        if (state is DownloadState.Completed) {
            AmplitudeService.track(
                "download_completed",
                mapOf(
                    "site" to viewModel.extractDomain(item.url),
                    "source" to item.source,
                    "is_live" to item.isLive,
                    "ext_cookies" to viewModel.extensionCookiesAvailable(item),
                    // Share of the expected recording that was captured, as a
                    // percentage; below 70% the recording counts as incomplete.
                    "recording_filled" to state.qualityRatio?.let { (it * 100).toInt() },
                    "recording_incomplete" to (state.qualityRatio != null && state.qualityRatio < DownloadState.INCOMPLETE_RATIO)
                )
            )
            // Upgrade hook fires on the first completed download of the
            // session. countedCompletions keeps a repeated Completed for the
            // same item from being counted twice.
            if (viewModel.countedCompletions.add(item.id)) {
                // The counter rises once per distinct item id, so only the first distinct
                // completion brings it to 1. Later completions take it to 2, 3 and so on and never
                // fire the hook again.
                viewModel.sessionCompletedDownloads++
                if (viewModel.sessionCompletedDownloads == 1)
                    viewModel.fireUpgradeHook(MainViewModel.UpgradeHookTrigger.FirstDownloadComplete)
            }
        } else if (state is DownloadState.Error) {
            // retried is true when either first-attempt field is set. When neither is set,
            // first_error and first_code repeat the final error and code.
            AmplitudeService.track(
                "download_failed",
                mapOf(
                    "site" to viewModel.extractDomain(item.url),
                    "source" to item.source,
                    // Error messages are scrubbed before being sent.
                    "error" to AnalyticsText.scrub(state.message),
                    "code" to state.code?.name,
                    // First attempt's error, falling back to the final one
                    // when there was no earlier attempt.
                    "first_error" to AnalyticsText.scrub(state.firstAttemptError ?: state.message),
                    "first_code" to (state.firstAttemptCode ?: state.code)?.name,
                    "retried" to (state.firstAttemptError != null || state.firstAttemptCode != null),
                    "ext_cookies" to viewModel.extensionCookiesAvailable(item),
                    "is_live" to item.isLive
                )
            )
        }

        // When the error suggests yt-dlp is outdated and a newer version is
        // available, surface a dialog offering the update.
        if (state is DownloadState.Error && YtDlpUpdater.isUpdateNeeded(state.message)) {
            // Queried only when the message matches isUpdateNeeded, so ordinary errors never check
            // for an update.
            val updateAvailable = YtDlpUpdater.isUpdateAvailable()
            // A null result is handled like false and shows no dialog.
            if (updateAvailable == true) {
                viewModel._downloadError.emit(
                    MainViewModel.DownloadError.YtDlpUpdateNeeded(
                        state.message, item.url, item.fileName, item.referer
                    )
                )
            }
        }

        // Auto-retry: non-permanent errors on non-live downloads are retried
        // after a short delay, provided the item can still be retried.
        if (state is DownloadState.Error && viewModel._autoRetryEnabled.value
            && !item.isLive && state.code?.isPermanent() != true) {
            // The constructor's item is a snapshot, so the current entry is looked up by id. If it
            // has been removed, the lookup yields null and no retry happens.
            val currentItem = viewModel._downloads.value.find { it.id == item.id }
            // A null code counts as non-permanent in the condition above, so errors without a code
            // are retried whenever canRetry allows.
            if (currentItem?.canRetry == true) {
                delay(2000) // Wait 2 seconds before retry
                // Runs after the delay without re-checking canRetry or the auto-retry setting.
                viewModel.retryDownload(item.id)
            }
        }
    }
}
