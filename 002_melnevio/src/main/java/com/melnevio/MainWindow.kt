/*
 * Joins App's plain values and setters to MainWindowContent, which takes State and MutableState
 * holders: each value goes in as a holder that reads App's current value and writes through App's
 * setter, so a dialog closed inside the window clears the flag that App owns. The watch default and
 * the problem report come from the view model, which App does not pass on. SVDTheme wraps it all,
 * so the close-confirm modal follows the theme too.
 */
package com.melnevio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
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
import com.melnevio.ui.SVDTheme
import com.melnevio.version.VersionInfo

/** A MutableState over a value someone else holds: reads [get], writes through [set]. */
internal class ForwardingState<T>(private val get: () -> T, private val set: (T) -> Unit) : MutableState<T> {
    /**
     * There is no backing field: every read calls get and every write calls set, so the holder
     * never keeps a value of its own. In this file get returns the value captured when MainWindow
     * last composed. A write therefore shows up on read only after App stores it and recomposes
     * MainWindow with the new value.
     */
    override var value: T
        get() = get()
        set(value) = set(value)

    /**
     * Destructuring as val (current, setter) = state yields the value at that moment and the set
     * function itself. Code that uses the setter half writes straight through to App's callback.
     */
    override fun component1(): T = value
    /**
     * Hands out the very set lambda passed to the constructor, not a wrapper around it.
     */
    override fun component2(): (T) -> Unit = set
}

/**
 * Each value App owns and can change from inside the window arrives as a plain value plus an
 * on...Change callback, and is wrapped in a ForwardingState. Values the window only reads are
 * wrapped in rememberUpdatedState, which keeps one State object across recompositions and updates
 * its value to the newest argument.
 */
@Composable
fun FrameWindowScope.MainWindow(
    windowState: WindowState,
    showCloseConfirm: Boolean,
    onCloseConfirm: (Boolean) -> Unit,
    onExit: () -> Unit,
    language: Language,
    onLanguageChange: (Language) -> Unit,
    isDarkTheme: Boolean,
    onDarkThemeChange: (Boolean) -> Unit,
    viewModel: MainViewModel,
    applicationScope: ApplicationScope,
    downloadDir: String,
    installedBrowsers: List<String>,
    downloads: List<DownloadItem>,
    autoRetryEnabled: Boolean,
    maxRetries: Int,
    clipboardMonitorEnabled: Boolean,
    autoFillFilenameEnabled: Boolean,
    autoQueryEnabled: Boolean,
    organizeByDomain: Boolean,
    organizeByChannel: Boolean,
    licenseState: LicenseState,
    detectedUrl: String?,
    onDetectedUrlChange: (String?) -> Unit,
    videoQueryResult: VideoQueryResult?,
    selectedFormat: VideoFormat?,
    mergeSelectMode: Boolean,
    mergeSelection: List<String>,
    preferredBrowser: String,
    upgradeHook: MainViewModel.UpgradeHookTrigger?,
    schedules: List<ScheduledRecording>,
    watches: List<WatchRow>,
    allWatches: List<WatchedChannel>,
    watchSort: WatchSort,
    watchQuery: String,
    cookieNudgeVisible: Boolean,
    showLicenseDialog: Boolean,
    onShowLicenseDialog: (Boolean) -> Unit,
    showDownloadErrorDialog: Boolean,
    onShowDownloadErrorDialog: (Boolean) -> Unit,
    downloadErrorType: MainViewModel.DownloadError?,
    onDownloadErrorTypeChange: (MainViewModel.DownloadError?) -> Unit,
    showYtDlpUpdateDialog: Boolean,
    onShowYtDlpUpdateDialog: (Boolean) -> Unit,
    ytDlpUpdateError: MainViewModel.DownloadError.YtDlpUpdateNeeded?,
    onYtDlpUpdateErrorChange: (MainViewModel.DownloadError.YtDlpUpdateNeeded?) -> Unit,
    ytDlpUpdateState: MainViewModel.YtDlpUpdateState,
    showUpdateDialog: Boolean,
    onShowUpdateDialog: (Boolean) -> Unit,
    updateVersionInfo: VersionInfo?,
    onUpdateVersionInfoChange: (VersionInfo?) -> Unit,
) {
    // This is the one dialog flag that this function owns rather than App. It starts false,
    // persists across recompositions through remember, and resets to false if MainWindow leaves
    // the composition. It is handed down as is, so closing the problem report writes here directly
    // instead of through a callback.
    val showProblemReport = remember { mutableStateOf(false) }
    // A theme toggle inside the window calls onDarkThemeChange through the isDarkTheme
    // ForwardingState. The theme only switches once App passes the new isDarkTheme back and this
    // call recomposes with it.
    SVDTheme(darkTheme = isDarkTheme) {
    // Named arguments make order irrelevant here, unlike the positional call in MainScreen. The
    // ForwardingState objects are built fresh on every recomposition, each closing over that
    // pass's value. For example, closing the download error dialog sets
    // showDownloadErrorDialog.value = false, which calls onShowDownloadErrorDialog(false); App
    // stores false and recomposes, and the next ForwardingState reads false. watchDefaultKeep and
    // problemReportState are collected from view model StateFlows, starting from their current
    // values. The returned content is then invoked with this, the FrameWindowScope receiver.
    MainWindowContent(
        windowState = windowState,
        showCloseConfirm = ForwardingState({ showCloseConfirm }, onCloseConfirm),
        language = rememberUpdatedState(language),
        viewModel = viewModel,
        application = applicationScope,
        isDarkTheme = ForwardingState({ isDarkTheme }, onDarkThemeChange),
        downloadDir = rememberUpdatedState(downloadDir),
        installedBrowsers = installedBrowsers,
        downloads = rememberUpdatedState(downloads),
        autoRetryEnabled = rememberUpdatedState(autoRetryEnabled),
        maxRetries = rememberUpdatedState(maxRetries),
        watchDefaultKeep = viewModel.watchDefaultKeep.collectAsState(),
        clipboardMonitorEnabled = rememberUpdatedState(clipboardMonitorEnabled),
        autoFillFilenameEnabled = rememberUpdatedState(autoFillFilenameEnabled),
        autoQueryEnabled = rememberUpdatedState(autoQueryEnabled),
        organizeByDomain = rememberUpdatedState(organizeByDomain),
        organizeByChannel = rememberUpdatedState(organizeByChannel),
        licenseState = rememberUpdatedState(licenseState),
        detectedUrl = ForwardingState({ detectedUrl }, onDetectedUrlChange),
        videoQueryResult = rememberUpdatedState(videoQueryResult),
        selectedFormat = rememberUpdatedState(selectedFormat),
        mergeSelectMode = rememberUpdatedState(mergeSelectMode),
        mergeSelection = rememberUpdatedState(mergeSelection),
        preferredBrowser = rememberUpdatedState(preferredBrowser),
        upgradeHook = rememberUpdatedState(upgradeHook),
        schedules = rememberUpdatedState(schedules),
        watches = rememberUpdatedState(watches),
        allWatches = rememberUpdatedState(allWatches),
        watchSort = rememberUpdatedState(watchSort),
        watchQuery = rememberUpdatedState(watchQuery),
        cookieNudgeVisible = rememberUpdatedState(cookieNudgeVisible),
        showLicenseDialog = ForwardingState({ showLicenseDialog }, onShowLicenseDialog),
        showProblemReport = showProblemReport,
        problemReportState = viewModel.problemReportState.collectAsState(),
        showDownloadErrorDialog = ForwardingState({ showDownloadErrorDialog }, onShowDownloadErrorDialog),
        downloadErrorType = ForwardingState({ downloadErrorType }, onDownloadErrorTypeChange),
        showYtDlpUpdateDialog = ForwardingState({ showYtDlpUpdateDialog }, onShowYtDlpUpdateDialog),
        ytDlpUpdateError = ForwardingState({ ytDlpUpdateError }, onYtDlpUpdateErrorChange),
        ytDlpUpdateState = rememberUpdatedState(ytDlpUpdateState),
        showUpdateDialog = ForwardingState({ showUpdateDialog }, onShowUpdateDialog),
        updateVersionInfo = ForwardingState({ updateVersionInfo }, onUpdateVersionInfoChange),
    )(this)
    }
}
