/*
 * The main screen: builds MainScreenContent from the holders MainWindowContent
 * hands down and composes it for the window.
 */
package com.melnevio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.VideoQueryResult
import com.melnevio.domain.WatchRow
import com.melnevio.domain.WatchSort
import com.melnevio.domain.WatchedChannel
import com.melnevio.i18n.Language
import com.melnevio.license.LicenseState
import com.melnevio.presentation.MainViewModel
import com.melnevio.presentation.MainViewModel.DownloadError
import com.melnevio.presentation.MainViewModel.DownloadError.YtDlpUpdateNeeded
import com.melnevio.presentation.MainViewModel.UpgradeHookTrigger
import com.melnevio.presentation.MainViewModel.YtDlpUpdateState
import com.melnevio.version.VersionInfo

/**
 * Passes every holder it receives on unchanged and adds one of its own. Downstream code can write
 * back through the MutableState parameters but can only read the State ones. The parameter order
 * here differs from the order of the positional call below, so a new parameter has to be slotted
 * into both places by hand, each at its own right position.
 */
@Composable
fun MainScreen(
    window: FrameWindowScope,
    isDarkTheme: MutableState<Boolean>,
    isMac: Boolean,
    viewModel: MainViewModel,
    language: State<Language>,
    downloadDir: State<String>,
    installedBrowsers: List<String>,
    application: ApplicationScope,
    downloads: State<List<DownloadItem>>,
    autoRetryEnabled: State<Boolean>,
    maxRetries: State<Int>,
    watchDefaultKeep: State<Int>,
    clipboardMonitorEnabled: State<Boolean>,
    autoFillFilenameEnabled: State<Boolean>,
    autoQueryEnabled: State<Boolean>,
    organizeByDomain: State<Boolean>,
    organizeByChannel: State<Boolean>,
    licenseState: State<LicenseState>,
    detectedUrl: MutableState<String?>,
    videoQueryResult: State<VideoQueryResult?>,
    selectedFormat: State<VideoFormat?>,
    mergeSelectMode: State<Boolean>,
    mergeSelection: State<List<String>>,
    preferredBrowser: State<String>,
    upgradeHook: State<UpgradeHookTrigger?>,
    schedules: State<List<ScheduledRecording>>,
    watches: State<List<WatchRow>>,
    allWatches: State<List<WatchedChannel>>,
    watchSort: State<WatchSort>,
    watchQuery: State<String>,
    cookieNudgeVisible: State<Boolean>,
    showLicenseDialog: MutableState<Boolean>,
    showProblemReport: MutableState<Boolean>,
    problemReportState: State<MainViewModel.ProblemReportState>,
    showDownloadErrorDialog: MutableState<Boolean>,
    downloadErrorType: MutableState<DownloadError?>,
    showYtDlpUpdateDialog: MutableState<Boolean>,
    ytDlpUpdateError: MutableState<YtDlpUpdateNeeded?>,
    ytDlpUpdateState: State<YtDlpUpdateState>,
    showUpdateDialog: MutableState<Boolean>,
    updateVersionInfo: MutableState<VersionInfo?>,
) {
    // This is the only holder created at this level. It starts null, survives recompositions
    // through remember, and is dropped and reset to null whenever MainScreen leaves the
    // composition. Nothing above MainScreen can read or set it, so a filename picked up here is
    // never seen by the caller.
    val detectedFilename = remember { mutableStateOf<String?>(null) }
    // Arguments are positional, so they must line up exactly with MainScreenContent's own
    // parameter order. Many neighbours share a type; organizeByDomain and organizeByChannel are
    // both State<Boolean>, so swapping two of them would still compile and quietly cross the two
    // settings. The result of the call is then invoked with window, which is forwarded this way
    // instead of being passed in the list.
    MainScreenContent(
            isMac, viewModel, application, language, downloadDir, installedBrowsers, downloads,
            autoRetryEnabled, maxRetries, watchDefaultKeep, clipboardMonitorEnabled, autoFillFilenameEnabled,
            autoQueryEnabled, organizeByDomain, organizeByChannel, licenseState, detectedUrl, detectedFilename,
            videoQueryResult, selectedFormat, showLicenseDialog, preferredBrowser, isDarkTheme, upgradeHook,
            mergeSelectMode, mergeSelection, schedules, watches, allWatches, watchSort, watchQuery,
            cookieNudgeVisible, showProblemReport, problemReportState, showDownloadErrorDialog, downloadErrorType,
            showYtDlpUpdateDialog, ytDlpUpdateError, ytDlpUpdateState, showUpdateDialog, updateVersionInfo,
        )(window)
}
