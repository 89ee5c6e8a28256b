/*
 * Builds the content of the main application window: once the window enters composition it starts
 * three one-time window effects, works out whether it runs on macOS, shows a close-confirmation
 * modal while a shared flag is set, and hands every state holder to MainScreen with the app font
 * set provided. All state arrives from the caller through the constructor, so this class owns none
 * of it and only routes it. The MutableState flags are written both here and further down, so
 * dialogs opened elsewhere can be closed here and the reverse.
 */
package com.melnevio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import com.melnevio.i18n.StringResources
import com.melnevio.ui.SvdModal
import com.melnevio.ui.LocalSvdFonts

/**
 * Holds State and MutableState objects rather than plain values, so readers further down pick up
 * changes without this object being rebuilt.
 */
class MainWindowContent(
    private val windowState: androidx.compose.ui.window.WindowState,
    private val showCloseConfirm: MutableState<Boolean>,
    private val language: State<com.melnevio.i18n.Language>,
    private val viewModel: com.melnevio.presentation.MainViewModel,
    private val application: ApplicationScope,
    private val isDarkTheme: MutableState<Boolean>,
    private val downloadDir: State<String>,
    private val installedBrowsers: List<String>,
    private val downloads: State<List<com.melnevio.domain.DownloadItem>>,
    private val autoRetryEnabled: State<Boolean>,
    private val maxRetries: State<Int>,
    private val watchDefaultKeep: State<Int>,
    private val clipboardMonitorEnabled: State<Boolean>,
    private val autoFillFilenameEnabled: State<Boolean>,
    private val autoQueryEnabled: State<Boolean>,
    private val organizeByDomain: State<Boolean>,
    private val organizeByChannel: State<Boolean>,
    private val licenseState: State<com.melnevio.license.LicenseState>,
    private val detectedUrl: MutableState<String?>,
    private val videoQueryResult: State<com.melnevio.domain.VideoQueryResult?>,
    private val selectedFormat: State<com.melnevio.domain.VideoFormat?>,
    private val mergeSelectMode: State<Boolean>,
    private val mergeSelection: State<List<String>>,
    private val preferredBrowser: State<String>,
    private val upgradeHook: State<com.melnevio.presentation.MainViewModel.UpgradeHookTrigger?>,
    private val schedules: State<List<com.melnevio.domain.ScheduledRecording>>,
    private val watches: State<List<com.melnevio.domain.WatchRow>>,
    private val allWatches: State<List<com.melnevio.domain.WatchedChannel>>,
    private val watchSort: State<com.melnevio.domain.WatchSort>,
    private val watchQuery: State<String>,
    private val cookieNudgeVisible: State<Boolean>,
    private val showLicenseDialog: MutableState<Boolean>,
    private val showProblemReport: MutableState<Boolean>,
    private val problemReportState: State<com.melnevio.presentation.MainViewModel.ProblemReportState>,
    private val showDownloadErrorDialog: MutableState<Boolean>,
    private val downloadErrorType: MutableState<com.melnevio.presentation.MainViewModel.DownloadError?>,
    private val showYtDlpUpdateDialog: MutableState<Boolean>,
    private val ytDlpUpdateError: MutableState<com.melnevio.presentation.MainViewModel.DownloadError.YtDlpUpdateNeeded?>,
    private val ytDlpUpdateState: State<com.melnevio.presentation.MainViewModel.YtDlpUpdateState>,
    private val showUpdateDialog: MutableState<Boolean>,
    private val updateVersionInfo: MutableState<com.melnevio.version.VersionInfo?>
) {
    // The operator form lets an instance be called like a composable function, given the window's
    // FrameWindowScope.
    @Composable
    operator fun invoke(window: androidx.compose.ui.window.FrameWindowScope) {
        // A Unit key starts each effect once when this content enters composition and cancels it
        // when it leaves. Recomposition never restarts it.
        LaunchedEffect(Unit) {
            minimumWindowSizeEffect(window)
        }

        // This is a separate coroutine from the one above, so the two effects run side by side
        // rather than one after the other.
        LaunchedEffect(Unit) {
            windowStateEffect(windowState, window)
        }

        // Detected once per composition lifetime from the JVM's OS name
        val isMacWindow = remember {
            // Kotlin's lowercase() uses the invariant locale, so the match does not depend on the
            // user's locale. For example, "Mac OS X" becomes "mac os x" and gives true, while
            // "Windows 11" gives false.
            System.getProperty("os.name").lowercase().contains("mac")
        }

        // Gets the remembered flag, so the check is not repeated when the window recomposes.
        LaunchedEffect(Unit) {
            macWindowEffect(isMacWindow, window)
        }

        // Reading .value during composition subscribes to the flag. Setting it to true anywhere
        // recomposes this content and shows the modal.
        if (showCloseConfirm.value) {
            // Strings are looked up only while the modal is shown. Reading language.value means a
            // change of language recomposes the modal with the new text.
            val strings = StringResources.get(language.value)
            // Dismissing the modal clears the shared flag, which removes it on the next
            // recomposition. The same flag is also passed to the content, which can clear it too.
            SvdModal(
                title = strings.closeConfirmTitle,
                onDismiss = { showCloseConfirm.value = false },
                content = { closeConfirmContent(strings, viewModel, application, showCloseConfirm) },
                actions = { closeConfirmActions(strings) },
            )
        }

        // Only MainScreen's subtree gets SvdFonts through LocalSvdFonts. The modal above is
        // composed outside this provider, so it does not get this value from here.
        CompositionLocalProvider(LocalSvdFonts provides svdFonts) {
            // Passes the holders themselves, not their current values, so each part of MainScreen
            // rereads only what it uses. The MutableState ones let MainScreen open and close
            // dialogs whose flags the caller owns.
            MainScreen(
                window = window,
                isDarkTheme = isDarkTheme,
                isMac = isMacWindow,
                viewModel = viewModel,
                language = language,
                downloadDir = downloadDir,
                installedBrowsers = installedBrowsers,
                application = application,
                downloads = downloads,
                autoRetryEnabled = autoRetryEnabled,
                maxRetries = maxRetries,
                watchDefaultKeep = watchDefaultKeep,
                clipboardMonitorEnabled = clipboardMonitorEnabled,
                autoFillFilenameEnabled = autoFillFilenameEnabled,
                autoQueryEnabled = autoQueryEnabled,
                organizeByDomain = organizeByDomain,
                organizeByChannel = organizeByChannel,
                licenseState = licenseState,
                detectedUrl = detectedUrl,
                videoQueryResult = videoQueryResult,
                selectedFormat = selectedFormat,
                mergeSelectMode = mergeSelectMode,
                mergeSelection = mergeSelection,
                preferredBrowser = preferredBrowser,
                upgradeHook = upgradeHook,
                schedules = schedules,
                watches = watches,
                allWatches = allWatches,
                watchSort = watchSort,
                watchQuery = watchQuery,
                cookieNudgeVisible = cookieNudgeVisible,
                showLicenseDialog = showLicenseDialog,
                showProblemReport = showProblemReport,
                problemReportState = problemReportState,
                showDownloadErrorDialog = showDownloadErrorDialog,
                downloadErrorType = downloadErrorType,
                showYtDlpUpdateDialog = showYtDlpUpdateDialog,
                ytDlpUpdateError = ytDlpUpdateError,
                ytDlpUpdateState = ytDlpUpdateState,
                showUpdateDialog = showUpdateDialog,
                updateVersionInfo = updateVersionInfo,
            )
        }
    }
}
