/*
 * The program's start path, as App joins it: MainWindow fed from a real MainViewModel composes
 * the main screen, the Watch dialog takes the saved cleanup default, and a language picked in the
 * settings menu redraws it.
 */
package com.melnevio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.melnevio.i18n.Language
import com.melnevio.i18n.StringResources
import com.melnevio.presentation.MainViewModel
import com.melnevio.version.VersionInfo
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class StartPathTest {

    @Test
    fun `main window shows title, link field, Download and the empty list, and follows a language change`() {
        newHome()
        MainViewModel(extensionPort = 0).apply { setLanguage(Language.ENGLISH); setWatchDefaultKeep(4); dispose() }
        val viewModel = MainViewModel(extensionPort = 0) // starts in the saved language
        lateinit var composeWindow: ComposeWindow
        SwingUtilities.invokeAndWait { composeWindow = ComposeWindow() } // a window is built on the EDT
        val frame = object : FrameWindowScope { override val window = composeWindow }
        val app = object : ApplicationScope { override fun exitApplication() {} }
        try {
            runComposeUiTest {
                setContent { frame.WindowFromViewModel(viewModel, app) }
                val en = StringResources.get(Language.ENGLISH)
                onAllNodesWithText(en.appName).onFirst().assertExists()
                onNodeWithText(en.urlPlaceholder).assertExists()
                onAllNodesWithText(en.download).onFirst().assertExists()
                onNodeWithText(en.noDownloads).assertExists()

                // The saved "Apply cleanup to new watches" (keep 4) fills in the Watch dialog.
                onAllNodesWithText(en.watchButton).onFirst().performClick()
                onNode(hasSetTextAction() and hasText("4")).assertExists()
                onNodeWithText(en.watchTrimKeepLabel).assertExists()
                onAllNodesWithText(en.cancel).onLast().performClick()

                onNodeWithText(en.settingsLabel).performClick()
                onNodeWithText("日本語").performClick()
                val ja = StringResources.get(Language.JAPANESE)
                waitUntil(5_000) { onAllNodesWithText(ja.noDownloads).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText(ja.urlPlaceholder).assertExists()
                assertEquals(Language.JAPANESE, viewModel.language.value)
            }
        } finally {
            viewModel.dispose()
            SwingUtilities.invokeAndWait { composeWindow.dispose() }
        }
    }

    /** What App passes to MainWindow, read from the view model's flows. */
    @Composable
    private fun FrameWindowScope.WindowFromViewModel(viewModel: MainViewModel, app: ApplicationScope) {
        val language by viewModel.language.collectAsState()
        var detectedUrl by remember { mutableStateOf<String?>(null) }
        var dark by remember { mutableStateOf(false) }
        var closeConfirm by remember { mutableStateOf(false) }
        var licenseDialog by remember { mutableStateOf(false) }
        var errorDialog by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf<MainViewModel.DownloadError?>(null) }
        var ytDlpDialog by remember { mutableStateOf(false) }
        var ytDlpError by remember { mutableStateOf<MainViewModel.DownloadError.YtDlpUpdateNeeded?>(null) }
        var updateDialog by remember { mutableStateOf(false) }
        var updateInfo by remember { mutableStateOf<VersionInfo?>(null) }
        MainWindow(
            windowState = remember { WindowState() },
            showCloseConfirm = closeConfirm,
            onCloseConfirm = { closeConfirm = it },
            onExit = {},
            language = language,
            onLanguageChange = { viewModel.setLanguage(it) },
            isDarkTheme = dark,
            onDarkThemeChange = { dark = it },
            viewModel = viewModel,
            applicationScope = app,
            downloadDir = viewModel.downloadDir.collectAsState().value,
            installedBrowsers = viewModel.installedBrowsers(),
            downloads = viewModel.downloads.collectAsState().value,
            autoRetryEnabled = viewModel.autoRetryEnabled.collectAsState().value,
            maxRetries = viewModel.maxRetries.collectAsState().value,
            clipboardMonitorEnabled = viewModel.clipboardMonitorEnabled.collectAsState().value,
            autoFillFilenameEnabled = viewModel.autoFillFilenameEnabled.collectAsState().value,
            autoQueryEnabled = viewModel.autoQueryEnabled.collectAsState().value,
            organizeByDomain = viewModel.organizeByDomain.collectAsState().value,
            organizeByChannel = viewModel.organizeByChannel.collectAsState().value,
            licenseState = viewModel.licenseManager.licenseState.collectAsState().value,
            detectedUrl = detectedUrl,
            onDetectedUrlChange = { detectedUrl = it },
            videoQueryResult = viewModel.videoQueryResult.collectAsState().value,
            selectedFormat = viewModel.selectedFormat.collectAsState().value,
            mergeSelectMode = viewModel.mergeSelectMode.collectAsState().value,
            mergeSelection = viewModel.mergeSelection.collectAsState().value,
            preferredBrowser = viewModel.preferredBrowser.collectAsState().value,
            upgradeHook = viewModel.upgradeHook.collectAsState().value,
            schedules = viewModel.schedules.collectAsState().value,
            watches = viewModel.visibleWatches.collectAsState().value,
            allWatches = viewModel.watches.collectAsState().value,
            watchSort = viewModel.watchSort.collectAsState().value,
            watchQuery = viewModel.watchQuery.collectAsState().value,
            cookieNudgeVisible = viewModel.cookieNudgeVisible.collectAsState().value,
            showLicenseDialog = licenseDialog,
            onShowLicenseDialog = { licenseDialog = it },
            showDownloadErrorDialog = errorDialog,
            onShowDownloadErrorDialog = { errorDialog = it },
            downloadErrorType = error,
            onDownloadErrorTypeChange = { error = it },
            showYtDlpUpdateDialog = ytDlpDialog,
            onShowYtDlpUpdateDialog = { ytDlpDialog = it },
            ytDlpUpdateError = ytDlpError,
            onYtDlpUpdateErrorChange = { ytDlpError = it },
            ytDlpUpdateState = viewModel.ytDlpUpdateState.collectAsState().value,
            showUpdateDialog = updateDialog,
            onShowUpdateDialog = { updateDialog = it },
            updateVersionInfo = updateInfo,
            onUpdateVersionInfoChange = { updateInfo = it },
        )
    }
}
