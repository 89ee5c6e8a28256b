/*
 * Composes the main window from the states handed to the constructor. Each composition looks up
 * strings for the current language and runs two effects: one fills the file name from a link
 * query, the other raises a failure prompt for downloads that failed for good. It then passes
 * every value and callback to AppSurface as one positional argument list. Most callbacks forward
 * straight to MainViewModel, and some also send an analytics event. After AppSurface it composes
 * up to five overlay dialogs (license, download error, yt-dlp update, app update and problem
 * report), each shown while its MutableState flag is set and closed by clearing that flag.
 */
package com.melnevio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope

import com.melnevio.analytics.AmplitudeService
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import com.melnevio.domain.isPermanent
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.VideoQueryResult
import com.melnevio.domain.WatchRow
import com.melnevio.domain.WatchSort
import com.melnevio.domain.WatchedChannel
import com.melnevio.data.DebugLog
import com.melnevio.i18n.Language
import com.melnevio.i18n.StringResources
import com.melnevio.license.LicenseDialog
import com.melnevio.license.LicenseState
import com.melnevio.license.LicenseStatus
import com.melnevio.presentation.MainViewModel
import com.melnevio.version.UpdateDialog
import com.melnevio.version.VersionInfo

import java.awt.Desktop
import java.net.URI

/**
 * The constructor keeps State objects rather than their values, so every read of .value inside
 * invoke happens during composition and subscribes it; a change to any of them recomposes the
 * screen. The MutableState ones are also written here, to open or close dialogs and to update the
 * detected link and name.
 */
internal class MainScreenContent(
    private val isMac: Boolean,
    private val viewModel: MainViewModel,
    private val application: ApplicationScope,
    private val language: State<Language>,
    private val downloadDir: State<String>,
    private val installedBrowsers: List<String>,
    private val downloads: State<List<DownloadItem>>,
    private val autoRetryEnabled: State<Boolean>,
    private val maxRetries: State<Int>,
    private val watchDefaultKeep: State<Int>,
    private val clipboardMonitorEnabled: State<Boolean>,
    private val autoFillFilenameEnabled: State<Boolean>,
    private val autoQueryEnabled: State<Boolean>,
    private val organizeByDomain: State<Boolean>,
    private val organizeByChannel: State<Boolean>,
    private val licenseState: State<LicenseState>,
    private val detectedUrl: MutableState<String?>,
    private val detectedFilename: MutableState<String?>,
    private val videoQueryResult: State<VideoQueryResult?>,
    private val selectedFormat: State<VideoFormat?>,
    private val showLicenseDialog: MutableState<Boolean>,
    private val preferredBrowser: State<String>,
    private val isDarkTheme: MutableState<Boolean>,
    private val upgradeHook: State<MainViewModel.UpgradeHookTrigger?>,
    private val mergeSelectMode: State<Boolean>,
    private val mergeSelection: State<List<String>>,
    private val schedules: State<List<ScheduledRecording>>,
    private val watches: State<List<WatchRow>>,
    private val allWatches: State<List<WatchedChannel>>,
    private val watchSort: State<WatchSort>,
    private val watchQuery: State<String>,
    private val cookieNudgeVisible: State<Boolean>,
    private val showProblemReport: MutableState<Boolean>,
    private val problemReportState: State<MainViewModel.ProblemReportState>,
    private val showDownloadErrorDialog: MutableState<Boolean>,
    private val downloadErrorType: MutableState<MainViewModel.DownloadError?>,
    private val showYtDlpUpdateDialog: MutableState<Boolean>,
    private val ytDlpUpdateError: MutableState<MainViewModel.DownloadError.YtDlpUpdateNeeded?>,
    private val ytDlpUpdateState: State<MainViewModel.YtDlpUpdateState?>,
    private val showUpdateDialog: MutableState<Boolean>,
    private val updateVersionInfo: MutableState<VersionInfo?>,
) {

    // Meant to be called as a composable with the window's scope; the scope is used only to reach
    // the AWT frame in the effect below.
    @Composable
    operator fun invoke(window: FrameWindowScope) {
        // The Unit key runs this once, when the window content first enters composition.
        // Recompositions do not raise the window again.
        LaunchedEffect(Unit) {
            // toFront asks the window system to bring the frame above other windows and does not
            // wait for it.
            window.window.toFront()
        }

        // A language change recomposes this function, so every text below is taken from the new
        // strings on the next frame.
        val strings = StringResources.get(language.value)
        val settingsMenuExpanded = remember { mutableStateOf(false) }
        // The link and file name fields start from the detected values; MainContent keeps its own
        // copies, which a newly detected link or title replaces.
        val url = ForwardingState({ detectedUrl.value.orEmpty() }, { detectedUrl.value = it })
        // Both fields read a null detected value as an empty string and write edits back into the
        // shared detected states, where the clear callback further down resets them to null.
        val fileName = ForwardingState({ detectedFilename.value.orEmpty() }, { detectedFilename.value = it })
        // The referer has no detected source: it starts empty and keeps its value across
        // recompositions for as long as this content stays composed.
        val referer = remember { mutableStateOf("") }
        // These two are handed to AppSurface at the end of its argument list; only the failure
        // effect below sets them.
        val showFailureDialog = remember { mutableStateOf(false) }
        val failedItemName = remember { mutableStateOf<String?>(null) }

        // With auto-fill on, the file name is filled from the title the link query found.
        LaunchedEffect(videoQueryResult.value) {
            // The effect restarts whenever the query result changes. Only Formats and Extracted
            // carry a title; for any other result or null, title is null and the name stays as it
            // is.
            val result = videoQueryResult.value
            val title = (result as? VideoQueryResult.Formats)?.title ?: (result as? VideoQueryResult.Extracted)?.title
            // The setting is read when the effect runs, so switching auto-fill on later does not
            // fill a name from a result that is already shown.
            if (autoFillFilenameEnabled.value && title != null) detectedFilename.value = title
        }

        // A download that fails for good (no auto-retry left) opens the failure prompt once.
        val prompted = remember { downloads.value.filter { it.state is DownloadState.Error }.map { it.id }.toMutableSet() }
        // Runs again each time the downloads list is replaced.
        LaunchedEffect(downloads.value) {
            // prompted.add sits last in the condition, so an id is recorded only for a download
            // that qualifies, and firstOrNull stops at the first one. If two downloads fail for
            // good in the same update, only the first prompts now; the second prompts when the
            // list changes next.
            downloads.value.firstOrNull {
                // A download is skipped while auto-retry will handle it: auto-retry on, canRetry
                // true, not live, and an error code that is missing or not permanent. For example,
                // with auto-retry on, a live stream's error still prompts, and so does a retryable
                // download whose code isPermanent.
                val error = it.state as? DownloadState.Error
                error != null &&
                    !(autoRetryEnabled.value && it.canRetry && !it.isLive && error.code?.isPermanent() != true) &&
                    prompted.add(it.id)
            }?.let {
                // A download without a file name is shown by its URL.
                failedItemName.value = it.fileName ?: it.url
                showFailureDialog.value = true
            }
        }

        // The arguments are positional, so their order must match AppSurface's parameter list
        // exactly. Moving a lambda will silently bind it to the wrong callback when the types agree.
        AppSurface(
            strings,
            if (isMac) 28.dp else 0.dp,
            language.value,
            licenseState.value.status == LicenseStatus.LICENSED,
            licenseState.value.status == LicenseStatus.TRIAL_ACTIVE,
            licenseState.value.status == LicenseStatus.TRIAL_EXPIRED,
            licenseState.value.trialDaysRemaining,
            licenseState.value.trialDownloadsRemaining,
            licenseState.value.trialDailyLimit,
            { lang ->
                viewModel.setLanguage(lang)
                // The user property is set as well as the event, so later events also carry the
                // new language.
                AmplitudeService.setUserProperties(mapOf("language" to lang.code))
                AmplitudeService.track("language_changed", mapOf("language" to lang.code))
            },
            {
                showLicenseDialog.value = true
                // The header button sends trigger_source "header"; the upgrade hook's own button
                // further down goes through onUpgradeHookCtaClicked instead and sends nothing from
                // here.
                AmplitudeService.track("upgrade_clicked", mapOf("trigger_source" to "header"))
            },
            isDarkTheme.value,
            {
                // The theme flag is flipped directly in the passed MutableState, not through the
                // view model, so the theme changes on the next recomposition.
                isDarkTheme.value = !isDarkTheme.value
                AmplitudeService.track("theme_toggled", mapOf("theme" to if (!isDarkTheme.value) "dark" else "light"))
            },
            clipboardMonitorEnabled.value,
            autoFillFilenameEnabled.value,
            autoQueryEnabled.value,
            organizeByDomain.value,
            organizeByChannel.value,
            autoRetryEnabled.value,
            maxRetries.value,
            { enabled -> viewModel.setClipboardMonitorEnabled(enabled) },
            { enabled -> viewModel.setAutoFillFilenameEnabled(enabled) },
            { enabled -> viewModel.setAutoQueryEnabled(enabled) },
            { enabled -> viewModel.setOrganizeByDomain(enabled) },
            { enabled -> viewModel.setOrganizeByChannel(enabled) },
            { enabled -> viewModel.setAutoRetryEnabled(enabled) },
            { count -> viewModel.setMaxRetries(count) },
            watchDefaultKeep.value.takeIf { it > 0 },
            { keep -> viewModel.setWatchDefaultKeep(keep) },
            preferredBrowser.value,
            { browser -> viewModel.setPreferredBrowser(browser) },
            {
                // Opens the macOS Full Disk Access settings page
                try {
                    // Only macOS does anything here. On other systems the click is a no-op.
                    val os = System.getProperty("os.name").lowercase()
                    if (os.contains("mac")) {
                        // exec starts the open command and returns without waiting for it, so the
                        // click handler does not block; errors from starting the process land in
                        // the catch below.
                        Runtime.getRuntime().exec(
                            arrayOf("open", "x-apple.systempreferences:com.apple.preference.security?Privacy_AllFiles")
                        )
                    }
                } catch (e: Exception) {
                    // Failures are printed and not rethrown, so a failed launch never propagates
                    // out of the click handler.
                    e.printStackTrace()
                }
            },
            MainViewModel.APP_VERSION,
            { openFolder(DebugLog.dir.path) },
            { showProblemReport.value = true },
            upgradeHook.value?.key,
            settingsMenuExpanded,
            { viewModel.dismissUpgradeHook() },
            {
                viewModel.onUpgradeHookCtaClicked()
                // The license dialog opens after the view model has handled the click.
                showLicenseDialog.value = true
            },
            { viewModel.clearVideoQuery() },
            downloadDir.value,
            videoQueryResult.value,
            selectedFormat.value,
            {
                // Strings are looked up at click time, so the picker title follows the current
                // language.
                val strings = StringResources.get(language.value)
                // A null result leaves the download folder unchanged.
                selectFolder(downloadDir.value, strings.selectFolder)?.let { selected ->
                    viewModel.setDownloadDir(selected)
                }
            },
            { openFolder(downloadDir.value) },
            { url -> viewModel.queryVideo(url) },
            { format -> viewModel.selectFormat(format) },
            { viewModel.cancelVideoQuery() },
            { url, fileName, referer -> viewModel.startDownload(url, fileName, referer) },
            {
                // The URL and filename are cleared together so a stale filename never pairs with a
                // new URL.
                detectedUrl.value = null
                detectedFilename.value = null
            },
            { fileName -> viewModel.startDownloadFromQuery(fileName) },
            { viewModel.retryWithChrome() },
            { scheduleUrl, fileName, referer, startAtMs, stopAtMs ->
                viewModel.addSchedule(scheduleUrl, fileName, referer, startAtMs, stopAtMs)?.name
            },
            { urls, intervalMs, retries, trim -> viewModel.addWatch(urls, intervalMs, retries, trim) },
            cookieNudgeVisible.value,
            installedBrowsers,
            { viewModel.dismissCookieNudge() },
            {
                try {
                    // getDesktop or browse can throw where desktop browsing is unsupported. The
                    // catch keeps that inside the handler.
                    Desktop.getDesktop().browse(URI("https://www.google.com/chrome/"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            },
            url,
            fileName,
            referer,
            allWatches.value.size,
            watches.value,
            watchSort.value,
            { sort -> viewModel.setWatchSort(sort) },
            watchQuery.value,
            { query -> viewModel.setWatchQuery(query) },
            { id -> viewModel.pauseWatch(id) },
            { id -> viewModel.resumeWatch(id) },
            { id -> viewModel.removeWatch(id) },
            { id, trim -> viewModel.setWatchTrim(id, trim) },
            { intervalMs -> viewModel.applyWatchIntervalToAll(intervalMs) },
            { enabled -> viewModel.setMergeSelectMode(enabled) },
            schedules.value,
            { id -> viewModel.cancelSchedule(id) },
            { id -> viewModel.removeSchedule(id) },
            downloads.value,
            { id -> viewModel.cancelDownload(id) },
            { id -> viewModel.removeDownload(id) },
            { id -> viewModel.retryDownload(id) },
            { viewModel.clearCompleted() },
            { AmplitudeService.track("sample_url_tried") },
            { id, sentiment, reason -> viewModel.submitDownloadFeedback(id, sentiment, reason) },
            mergeSelectMode.value,
            mergeSelection.value,
            { id -> viewModel.toggleMergeSelection(id) },
            { viewModel.mergeSelected() },
            showFailureDialog,
            failedItemName,
        )()

        // This is composed after AppSurface, so the license dialog draws over it. Closing only clears the
        // flag.
        if (showLicenseDialog.value) {
            // The license manager is read from the view model only while the dialog is shown.
            val licenseManager = viewModel.licenseManager
            LicenseDialog(
                licenseManager,
                strings,
                { showLicenseDialog.value = false },
                "https://store.example/checkout/buy/YOUR_PRODUCT_ID",
            )
        }

        // 다운로드 에러 다이얼로그
        if (showDownloadErrorDialog.value && downloadErrorType.value != null) {
            // The when has no else, so these branches cover every case. The null branch exists
            // only because the type is nullable, and the enclosing check keeps it from being
            // taken. YtDlpUpdateNeeded yields an empty title and message.
            val (title, message) = when (val error = downloadErrorType.value) {
                is MainViewModel.DownloadError.TrialExpired ->
                    strings.trialExpired to strings.trialExpiredMessage
                is MainViewModel.DownloadError.DailyLimitReached ->
                    strings.dailyLimitReached to strings.dailyLimitReachedMessage
                is MainViewModel.DownloadError.ConcurrentLimitReached ->
                    strings.concurrentLimitReached to strings.concurrentLimitReachedMessage
                is MainViewModel.DownloadError.NetworkError ->
                    strings.networkError to error.message
                is MainViewModel.DownloadError.YtDlpUpdateNeeded -> "" to "" // handled by separate dialog
                null -> "" to ""
            }
            // Every way of closing only clears showDownloadErrorDialog; downloadErrorType keeps
            // its last value until something else sets it.
            AlertDialog(
                onDismissRequest = { showDownloadErrorDialog.value = false },
                title = { Text(text = title) },
                text = { Text(text = message) },
                confirmButton = {
                    TextButton(onClick = {
                        showDownloadErrorDialog.value = false
                        if (downloadErrorType.value is MainViewModel.DownloadError.TrialExpired) {
                            // Both writes happen in one click, so on the next composition the
                            // error dialog is gone and the license dialog, composed earlier in
                            // this function, appears.
                            showLicenseDialog.value = true
                        }
                    }) {
                        // The label is picked from the same state the click handler checks, so
                        // Upgrade to Pro always comes with opening the license dialog.
                        Text(
                            text = when (downloadErrorType.value) {
                                is MainViewModel.DownloadError.TrialExpired -> strings.upgradeToPro
                                else -> strings.general.ok
                            }
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showDownloadErrorDialog.value = false }) {
                        // The dismiss button closes without opening anything, for TrialExpired
                        // too.
                        Text(strings.general.close)
                    }
                }
            )
        }

        // yt-dlp 자동 업데이트 다이얼로그
        if (showYtDlpUpdateDialog.value && ytDlpUpdateError.value != null) {
            // The enclosing condition already required a non-null value.
            val error = ytDlpUpdateError.value!!
            // This is read once per composition, and the lambdas below capture this snapshot. A
            // state change recomposes and rebuilds them.
            val updateState = ytDlpUpdateState.value

            // While Downloading, outside clicks and Escape are ignored, the dismiss button is
            // hidden and no confirm branch matches, so the dialog has no way to close until the
            // update leaves that state.
            AlertDialog(
                onDismissRequest = {
                    if (updateState !is MainViewModel.YtDlpUpdateState.Downloading) {
                        showYtDlpUpdateDialog.value = false
                    }
                },
                title = {
                    Text(
                        text = when (updateState) {
                            is MainViewModel.YtDlpUpdateState.Downloading ->
                                strings.ytDlpUpdatingTitle
                            is MainViewModel.YtDlpUpdateState.Success ->
                                strings.ytDlpUpdateDoneTitle
                            is MainViewModel.YtDlpUpdateState.Error ->
                                strings.ytDlpUpdateFailedTitle
                            else -> strings.ytDlpUpdateTitle
                        }
                    )
                },
                text = {
                    Column {
                        // Any state not matched below, null included, shows the introductory
                        // message.
                        when (updateState) {
                            is MainViewModel.YtDlpUpdateState.Downloading -> {
                                // The bar is clamped to 0..1, so a progress of 1.2 draws as full
                                // and a negative one as empty.
                                LinearProgressIndicator(
                                    modifier = Modifier.fillMaxWidth(),
                                    progress = { updateState.progress.coerceIn(0f, 1f) }
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(text = updateState.message, style = MaterialTheme.typography.bodySmall)
                            }
                            is MainViewModel.YtDlpUpdateState.Success -> {
                                Text(text = strings.ytDlpUpdateDoneMessage)
                            }
                            is MainViewModel.YtDlpUpdateState.Error -> {
                                // The raw error text is shown as it came.
                                Text(text = updateState.error, style = MaterialTheme.typography.bodySmall)
                                // An error text containing "PyInstaller" also shows the pip
                                // install hint. Any other error shows only its own text.
                                if (updateState.error.contains("PyInstaller")) {
                                    Spacer(modifier = Modifier.height(8.dp))
                                    Text(text = strings.ytDlpUpdateNotInstalled, style = MaterialTheme.typography.bodySmall)
                                    Spacer(modifier = Modifier.height(8.dp))
                                    Text(text = "pip install yt-dlp", style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold))
                                }
                            }
                            else -> {
                                Text(text = strings.ytDlpUpdateMessage, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                },
                confirmButton = {
                    if (updateState is MainViewModel.YtDlpUpdateState.Error && updateState.canReDownload) {
                        // A re-downloadable error takes precedence over every other button, on
                        // Linux too, and calls the forced re-download instead of the normal
                        // update.
                        TextButton(onClick = {
                            viewModel.updateYtDlpForceReDownload()
                        }) {
                            Text(strings.ytDlpForceReDownload)
                        }
                    } else if (!error.isLinux && updateState !is MainViewModel.YtDlpUpdateState.Downloading) {
                        // Outside Linux this branch covers every state except Downloading and a
                        // re-downloadable Error; the label is Retry after an Error and Update Now
                        // otherwise.
                        TextButton(onClick = {
                            viewModel.updateYtDlp()
                        }) {
                            Text(
                                text = if (updateState is MainViewModel.YtDlpUpdateState.Error)
                                    strings.retry else strings.updateNow
                            )
                        }
                    } else if (updateState is MainViewModel.YtDlpUpdateState.Success) {
                        // Because the branch above already takes Success outside Linux, this OK
                        // button appears only when error.isLinux is true.
                        TextButton(onClick = {
                            showYtDlpUpdateDialog.value = false
                        }) {
                            Text(strings.general.ok)
                        }
                    }
                },
                dismissButton = {
                    if (updateState !is MainViewModel.YtDlpUpdateState.Downloading) {
                        // Close after an error, Later in every other state that is not
                        // Downloading; both only clear the flag.
                        if (updateState is MainViewModel.YtDlpUpdateState.Error) {
                            TextButton(onClick = {
                                showYtDlpUpdateDialog.value = false
                            }) {
                                Text(strings.general.close)
                            }
                        } else {
                            TextButton(onClick = {
                                showYtDlpUpdateDialog.value = false
                            }) {
                                Text(strings.later)
                            }
                        }
                    }
                }
            )
        }

        // 업데이트 다이얼로그
        if (showUpdateDialog.value && updateVersionInfo.value != null) {
            // The enclosing condition already required a non-null value.
            val versionInfo = updateVersionInfo.value!!

            // UpdateDialog itself ignores dismiss requests while downloading, so update_dismissed
            // is tracked only when the user closes it at another step.
            UpdateDialog(
                versionInfo = versionInfo,
                strings = strings,
                onDismiss = {
                    showUpdateDialog.value = false
                    AmplitudeService.track("update_dismissed")
                }
            )
        }

        // The report state is read here, so a change to it recomposes the open dialog; the close
        // callback only clears the flag.
        if (showProblemReport.value) {
            ProblemReportDialog(
                viewModel,
                strings,
                problemReportState.value,
                { openFolder(DebugLog.dir.path) },
                { showProblemReport.value = false },
            )
        }
    }
}
