/*
 * The one-shot and keyed effects App and MainWindowContent run inside LaunchedEffect: startup, the
 * licence and update checks, the download-error dialogs, the clipboard link and the window's own
 * housekeeping. Each is a plain suspend function, so it runs in the effect's coroutine and ends
 * with it.
 */
package com.melnevio

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.melnevio.analytics.AmplitudeService
import com.melnevio.data.DebugLog
import com.melnevio.data.defaultDownloaderFactory
import com.melnevio.diagnostics.ResourceUsage
import com.melnevio.i18n.Language
import com.melnevio.license.LicenseState
import com.melnevio.license.LicenseStatus
import com.melnevio.presentation.MainViewModel
import com.melnevio.presentation.MainViewModel.DownloadError
import com.melnevio.presentation.ensureBundledYtDlp
import com.melnevio.version.VersionInfo
import com.melnevio.version.VersionService
import java.awt.Dimension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Starts the background work, readies yt-dlp and turns recordings left by a crash into MP4s. */
internal suspend fun startupEffect(viewModel: MainViewModel, language: Language, licenseState: LicenseState) {
    AmplitudeService.setUserProperties(mapOf("language" to language.code, "license" to licenseState.status.name))
    AmplitudeService.track("app_started")
    viewModel.start()
    withContext(Dispatchers.IO) {
        runCatching { ensureBundledYtDlp() }.onFailure { DebugLog.log("App", "yt-dlp setup failed: ${it.message}") }
        // Live recordings go to the save folder or, when organised, to a site or streamer folder in it.
        val dirs = listOf(viewModel.downloadDir.value) + viewModel.downloads.value.filter { it.isLive }.map { viewModel.outputDirFor(it).path }
        val recovered = defaultDownloaderFactory.create().recoverInterruptedLiveRecordings(dirs)
        if (recovered.isNotEmpty()) DebugLog.log("App", "recovered ${recovered.size} interrupted recording(s)")
    }
}

internal suspend fun licenseStatusEffect(licenseState: LicenseState) {
    DebugLog.log("license", "status=${licenseState.status} days=${licenseState.trialDaysRemaining}")
    AmplitudeService.setUserProperties(mapOf("license" to licenseState.status.name))
}

/** Routes each download error to its dialog: an outdated yt-dlp to the update dialog, the rest to the error dialog. */
internal suspend fun downloadErrorEffect(
    viewModel: MainViewModel,
    setYtDlpUpdateError: (DownloadError.YtDlpUpdateNeeded?) -> Unit,
    showYtDlpUpdateDialog: (Boolean) -> Unit,
    setDownloadError: (DownloadError?) -> Unit,
    showDownloadErrorDialog: (Boolean) -> Unit,
) {
    viewModel.downloadError.collect { error ->
        if (error is DownloadError.YtDlpUpdateNeeded) {
            viewModel.pendingUpdateRetry = error
            setYtDlpUpdateError(error)
            showYtDlpUpdateDialog(true)
        } else {
            setDownloadError(error)
            showDownloadErrorDialog(true)
        }
    }
}

internal suspend fun completedCountEffect(completedCount: Int) {
    AmplitudeService.setUserProperties(mapOf("completed_downloads" to completedCount))
}

/** An expired trial opens the licence dialog. */
internal suspend fun licenseDialogEffect(licenseState: LicenseState, showLicenseDialog: (Boolean) -> Unit) {
    if (licenseState.status == LicenseStatus.TRIAL_EXPIRED) showLicenseDialog(true)
}

internal suspend fun versionCheckEffect(
    versionService: VersionService,
    language: Language,
    setVersionInfo: (VersionInfo?) -> Unit,
    showUpdateDialog: (Boolean) -> Unit,
) {
    val info = versionService.checkForUpdate() ?: return
    DebugLog.log("update", "newer version offered (${language.code})")
    setVersionInfo(info)
    showUpdateDialog(true)
}

/** Puts each detected link in the link field, and queries it when auto-query is on. */
internal suspend fun clipboardEffect(viewModel: MainViewModel, setDetectedUrl: (String?) -> Unit) {
    viewModel.detectedClipboardUrl.collect { url ->
        setDetectedUrl(url)
        if (viewModel.autoQueryEnabled.value) viewModel.queryVideo(url)
    }
}

internal suspend fun minimumWindowSizeEffect(window: FrameWindowScope) {
    window.window.minimumSize = Dimension(760, 560)
}

/** Adds the seconds spent minimized or shown to the usage line's window-state counter. */
internal suspend fun windowStateEffect(windowState: WindowState, window: FrameWindowScope) {
    var since = System.currentTimeMillis()
    var current = "active"
    snapshotFlow { if (windowState.isMinimized) "minimized" else "active" }.collect { state ->
        val now = System.currentTimeMillis()
        ResourceUsage.noteWindowState(current, (now - since) / 1000)
        current = state
        since = now
    }
}

/** On macOS the content runs under a transparent title bar (AppTitleBar leaves room for the buttons). */
internal suspend fun macWindowEffect(isMacWindow: Boolean, window: FrameWindowScope) {
    if (!isMacWindow) return
    window.window.rootPane.putClientProperty("apple.awt.fullWindowContent", true)
    window.window.rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
}
