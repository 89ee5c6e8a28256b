/*
 * Builds the application's single top-level window and connects it to one MainViewModel. App
 * collects the view model's state flows into local values, keeps dialog, theme and detected-URL
 * flags in remembered state, and hands both the values and setter lambdas to MainWindow. Side work
 * runs in LaunchedEffect blocks: the effects keyed on Unit run once when App enters composition,
 * while the two license effects rerun whenever the license status changes. A close request first
 * checks for unfinished work and otherwise disposes the view model before exiting.
 */
package com.melnevio

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import com.melnevio.data.hasWorkInProgress
import com.melnevio.domain.DownloadState
import com.melnevio.presentation.MainViewModel
import com.melnevio.version.VersionInfo
import com.melnevio.version.VersionService
import java.util.Locale
import javax.swing.UIManager
import org.jetbrains.skia.Image

@Composable
fun ApplicationScope.App() {
    // Use the system Swing look and feel
    try {
        // A failure to load the platform look and feel is swallowed, so the current Swing look and
        // feel stays in place and startup goes on.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
    } catch (e: Exception) {
        // ignore
    }
    // remember keeps one view model for the life of this composition; without it every
    // recomposition would build a fresh one and lose its state.
    val viewModel = remember { MainViewModel() }
    // Each collectAsState turns a flow into Compose state, so a new emission recomposes App and
    // pushes the new value down to MainWindow.
    val downloads by viewModel.downloads.collectAsState()
    val mergeSelectMode by viewModel.mergeSelectMode.collectAsState()
    val mergeSelection by viewModel.mergeSelection.collectAsState()
    val schedules by viewModel.schedules.collectAsState()
    // visibleWatches feeds the displayed list, while the full watches list below is what the close
    // check inspects.
    val watches by viewModel.visibleWatches.collectAsState()
    val allWatches by viewModel.watches.collectAsState()
    val watchSort by viewModel.watchSort.collectAsState()
    val watchQuery by viewModel.watchQuery.collectAsState()
    val downloadDir by viewModel.downloadDir.collectAsState()
    val autoRetryEnabled by viewModel.autoRetryEnabled.collectAsState()
    val maxRetries by viewModel.maxRetries.collectAsState()
    val clipboardMonitorEnabled by viewModel.clipboardMonitorEnabled.collectAsState()
    val autoFillFilenameEnabled by viewModel.autoFillFilenameEnabled.collectAsState()
    val autoQueryEnabled by viewModel.autoQueryEnabled.collectAsState()
    val organizeByDomain by viewModel.organizeByDomain.collectAsState()
    val organizeByChannel by viewModel.organizeByChannel.collectAsState()
    val language by viewModel.language.collectAsState()
    val licenseState by viewModel.licenseManager.licenseState.collectAsState()
    val videoQueryResult by viewModel.videoQueryResult.collectAsState()
    val selectedFormat by viewModel.selectedFormat.collectAsState()
    val preferredBrowser by viewModel.preferredBrowser.collectAsState()
    val upgradeHook by viewModel.upgradeHook.collectAsState()
    val cookieNudgeVisible by viewModel.cookieNudgeVisible.collectAsState()
    // Computed once and kept, so browsers installed while the app runs are not picked up.
    val installedBrowsers = remember { viewModel.installedBrowsers() }

    LaunchedEffect(Unit) {
        // Keyed on Unit, so language and licenseState are the values read at first composition and
        // later changes do not rerun this.
        startupEffect(viewModel, language, licenseState)
    }

    val licenseStatusForDialog = licenseState.status
    // Keyed on status alone: a change to other licenseState fields with the same status does not
    // restart this effect.
    LaunchedEffect(licenseStatusForDialog) {
        licenseStatusEffect(licenseState)
    }

    // System theme detection and dark mode state
    val systemIsDark = isSystemInDarkTheme()
    // The system theme only seeds the initial value; remember ignores later system changes, and
    // only onDarkThemeChange flips it afterwards.
    var isDarkTheme by remember { mutableStateOf(systemIsDark) }

    // License dialog state
    var showLicenseDialog by remember { mutableStateOf(false) }

    // Update dialog state
    var showUpdateDialog by remember { mutableStateOf(false) }
    var updateVersionInfo by remember { mutableStateOf<VersionInfo?>(null) }
    val versionService = remember { VersionService() }

    // Download error state
    var showDownloadErrorDialog by remember { mutableStateOf(false) }
    // The generic error and the yt-dlp update case are held in separate slots so each drives its
    // own dialog.
    var downloadErrorType by remember { mutableStateOf<MainViewModel.DownloadError?>(null) }
    var showYtDlpUpdateDialog by remember { mutableStateOf(false) }
    var ytDlpUpdateError by remember { mutableStateOf<MainViewModel.DownloadError.YtDlpUpdateNeeded?>(null) }
    val ytDlpUpdateState by viewModel.ytDlpUpdateState.collectAsState()

    // Show dialog when download error occurs
    LaunchedEffect(Unit) {
        // The effect receives setter lambdas, so it can open dialogs without owning the state that
        // MainWindow reads.
        downloadErrorEffect(
            viewModel,
            { ytDlpUpdateError = it },
            { showYtDlpUpdateDialog = it },
            { downloadErrorType = it },
            { showDownloadErrorDialog = it }
        )
    }

    // Runs whenever the number of completed downloads changes
    val completedCount = downloads.count { it.state is DownloadState.Completed }
    // Reruns only when the count differs, e.g. going from 2 to 3 completed items; a removal and a
    // new completion in the same update leave the count unchanged and skip it.
    LaunchedEffect(completedCount) {
        completedCountEffect(completedCount)
    }

    // Show the license dialog depending on the license status
    LaunchedEffect(licenseStatusForDialog) {
        // Shares its key with the effect above, so both restart together on each status change.
        licenseDialogEffect(licenseState) { showLicenseDialog = it }
    }

    // Check for a newer version once at startup
    LaunchedEffect(Unit) {
        // Runs once at startup with the language read at that time.
        versionCheckEffect(versionService, language, { updateVersionInfo = it }, { showUpdateDialog = it })
    }

    // URL detected from the clipboard
    var detectedUrl by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // The effect writes any detected URL here; MainWindow can clear or replace it through
        // onDetectedUrlChange.
        clipboardEffect(viewModel) { detectedUrl = it }
    }

    val windowState = remember {
        // Only the initial size is fixed here; remember keeps the same WindowState, so user
        // resizes survive recomposition.
        WindowState(size = DpSize(1060.dp, 780.dp))
    }

    // Ask for confirmation before closing while work is in progress
    var showCloseConfirm by remember { mutableStateOf(false) }
    // No programmatic window icon on macOS
    val windowIcon = remember {
        // Locale.ROOT keeps the lowercase comparison independent of the default locale; on macOS
        // no icon is set.
        if (System.getProperty("os.name").lowercase(Locale.ROOT).contains("mac")) {
            null
        } else {
            // If the resource is missing the stream is null and the safe call leaves the icon
            // null; use closes the stream after the bytes are read.
            Thread.currentThread().contextClassLoader.getResourceAsStream("window-icon.png")
                ?.use { BitmapPainter(Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap()) }
        }
    }
    Window(
        onCloseRequest = {
            if (hasWorkInProgress(downloads, allWatches, schedules)) {
                // The window stays open; MainWindow shows the confirmation and its onExit performs
                // the same dispose-then-exit sequence.
                showCloseConfirm = true
            } else {
                // The view model is disposed before exitApplication so its work is released before
                // the application scope ends.
                viewModel.dispose()
                exitApplication()
            }
        },
        state = windowState,
        title = "SVD - Streaming Video Downloader",
        icon = windowIcon
    ) {
        // MainWindow receives state plus callbacks rather than owning it, so every flag set from
        // inside the window is written back into the remembered state here.
        MainWindow(
            windowState = windowState,
            showCloseConfirm = showCloseConfirm,
            onCloseConfirm = { show -> showCloseConfirm = show },
            onExit = { viewModel.dispose(); exitApplication() },
            language = language,
            onLanguageChange = { lang -> viewModel.setLanguage(lang) },
            isDarkTheme = isDarkTheme,
            onDarkThemeChange = { dark -> isDarkTheme = dark },
            viewModel = viewModel,
            applicationScope = this@App,
            downloadDir = downloadDir,
            installedBrowsers = installedBrowsers,
            downloads = downloads,
            autoRetryEnabled = autoRetryEnabled,
            maxRetries = maxRetries,
            clipboardMonitorEnabled = clipboardMonitorEnabled,
            autoFillFilenameEnabled = autoFillFilenameEnabled,
            autoQueryEnabled = autoQueryEnabled,
            organizeByDomain = organizeByDomain,
            organizeByChannel = organizeByChannel,
            licenseState = licenseState,
            detectedUrl = detectedUrl,
            onDetectedUrlChange = { url -> detectedUrl = url },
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
            onShowLicenseDialog = { show -> showLicenseDialog = show },
            showDownloadErrorDialog = showDownloadErrorDialog,
            onShowDownloadErrorDialog = { show -> showDownloadErrorDialog = show },
            downloadErrorType = downloadErrorType,
            onDownloadErrorTypeChange = { error -> downloadErrorType = error },
            showYtDlpUpdateDialog = showYtDlpUpdateDialog,
            onShowYtDlpUpdateDialog = { show -> showYtDlpUpdateDialog = show },
            ytDlpUpdateError = ytDlpUpdateError,
            onYtDlpUpdateErrorChange = { error -> ytDlpUpdateError = error },
            ytDlpUpdateState = ytDlpUpdateState,
            showUpdateDialog = showUpdateDialog,
            onShowUpdateDialog = { show -> showUpdateDialog = show },
            updateVersionInfo = updateVersionInfo,
            onUpdateVersionInfoChange = { info -> updateVersionInfo = info },
        )
    }
}
