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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope

import com.melnevio.analytics.AmplitudeService
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.VideoQueryResult
import com.melnevio.i18n.Language
import com.melnevio.i18n.StringResources
import com.melnevio.license.LicenseDialog
import com.melnevio.license.LicenseState
import com.melnevio.presentation.MainViewModel
import com.melnevio.version.UpdateDialog
import com.melnevio.version.VersionInfo

import java.awt.Desktop
import java.net.URI

internal class ComposableSingletonsMainKt1_10(
    private val viewModel: MainViewModel,
    private val language: State<Language>,
    private val downloadDir: State<String>,
    private val installedBrowsers: List<String>,
    private val downloads: State<List<DownloadItem>>,
    private val autoRetryEnabled: State<Boolean>,
    private val maxRetries: State<Int>,
    private val clipboardMonitorEnabled: State<Boolean>,
    private val autoFillFilenameEnabled: State<Boolean>,
    private val autoQueryEnabled: State<Boolean>,
    private val organizeByDomain: State<Boolean>,
    private val licenseState: State<LicenseState>,
    private val detectedUrl: MutableState<String?>,
    private val detectedFilename: MutableState<String?>,
    private val videoQueryResult: State<VideoQueryResult?>,
    private val selectedFormat: State<VideoFormat?>,
    private val showLicenseDialog: MutableState<Boolean>,
    private val preferredBrowser: State<String>,
    private val isDarkTheme: MutableState<Boolean>,
    private val upgradeHook: State<MainViewModel.UpgradeHookTrigger?>,
    private val schedules: State<List<ScheduledRecording>>,
    private val cookieNudgeVisible: State<Boolean>,
    private val showDownloadErrorDialog: MutableState<Boolean>,
    private val downloadErrorType: MutableState<MainViewModel.DownloadError?>,
    private val showYtDlpUpdateDialog: MutableState<Boolean>,
    private val ytDlpUpdateError: MutableState<MainViewModel.DownloadError.YtDlpUpdateNeeded?>,
    private val ytDlpUpdateState: State<MainViewModel.YtDlpUpdateState?>,
    private val showUpdateDialog: MutableState<Boolean>,
    private val updateVersionInfo: MutableState<VersionInfo?>,
) {

    @Composable
    operator fun invoke(window: FrameWindowScope) {
        // The Unit key runs this once, when the window content first enters composition.
        // Recompositions do not raise the window again.
        LaunchedEffect(Unit) {
            window.window.toFront()
        }

        // The arguments are positional, so their order must match App's parameter list exactly.
        // Moving a lambda will silently bind it to the wrong callback when the types agree.
        App(
            downloads.value,
            downloadDir.value,
            autoRetryEnabled.value,
            maxRetries.value,
            clipboardMonitorEnabled.value,
            autoFillFilenameEnabled.value,
            autoQueryEnabled.value,
            organizeByDomain.value,
            language.value,
            licenseState.value.status,
            licenseState.value.trialDaysRemaining,
            licenseState.value.trialDownloadsRemaining,
            licenseState.value.trialDailyLimit,
            detectedUrl.value,
            detectedFilename.value,
            videoQueryResult.value,
            selectedFormat.value,
            { url -> viewModel.queryVideo(url) },
            { AmplitudeService.track("sample_url_tried") },
            { format -> viewModel.selectFormat(format) },
            { viewModel.clearVideoQuery() },
            { viewModel.cancelVideoQuery() },
            { fileName -> viewModel.startDownloadFromQuery(fileName) },
            { url, fileName, referer -> viewModel.startDownload(url, fileName, referer) },
            { id -> viewModel.cancelDownload(id) },
            { id -> viewModel.removeDownload(id) },
            { id -> viewModel.retryDownload(id) },
            { viewModel.clearCompleted() },
            { id, sentiment, reason -> viewModel.submitDownloadFeedback(id, sentiment, reason) },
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
            { enabled -> viewModel.setAutoRetryEnabled(enabled) },
            { count -> viewModel.setMaxRetries(count) },
            { enabled -> viewModel.setClipboardMonitorEnabled(enabled) },
            { enabled -> viewModel.setAutoFillFilenameEnabled(enabled) },
            { enabled -> viewModel.setAutoQueryEnabled(enabled) },
            { enabled -> viewModel.setOrganizeByDomain(enabled) },
            { lang ->
                viewModel.setLanguage(lang)
                // The user property is set as well as the event, so later events also carry the
                // new language.
                AmplitudeService.setUserProperties(mapOf("language" to lang.code))
                AmplitudeService.track("language_changed", mapOf("language" to lang.code))
            },
            {
                // The URL and filename are cleared together so a stale filename never pairs with a
                // new URL.
                detectedUrl.value = null
                detectedFilename.value = null
            },
            {
                showLicenseDialog.value = true
                AmplitudeService.track("upgrade_clicked", mapOf("trigger_source" to "header"))
            },
            {
                // Opens the macOS Full Disk Access settings page
                try {
                    // Only macOS does anything here. On other systems the click is a no-op.
                    val os = System.getProperty("os.name").lowercase()
                    if (os.contains("mac")) {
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
            { viewModel.retryWithChrome() },
            preferredBrowser.value,
            { browser -> viewModel.setPreferredBrowser(browser) },
            "2.9.4",
            isDarkTheme.value,
            {
                isDarkTheme.value = !isDarkTheme.value
                AmplitudeService.track("theme_toggled", mapOf("theme" to if (!isDarkTheme.value) "dark" else "light"))
            },
            upgradeHook.value?.key,
            { viewModel.dismissUpgradeHook() },
            {
                viewModel.onUpgradeHookCtaClicked()
                // The license dialog opens after the view model has handled the click.
                showLicenseDialog.value = true
            },
            schedules.value,
            { scheduleUrl, fileName, referer, startAtMs, stopAtMs ->
                viewModel.addSchedule(scheduleUrl, fileName, referer, startAtMs, stopAtMs)?.name
            },
            { id -> viewModel.cancelSchedule(id) },
            { id -> viewModel.removeSchedule(id) },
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
        )

        // This is composed after App, so the license dialog draws over it. Closing only clears the
        // flag.
        if (showLicenseDialog.value) {
            val licenseManager = viewModel.licenseManager
            val strings = StringResources.get(language.value)
            LicenseDialog(
                licenseManager,
                strings,
                { showLicenseDialog.value = false },
                "https://store.example/checkout/buy/YOUR_PRODUCT_ID",
            )
        }

        // 다운로드 에러 다이얼로그
        if (showDownloadErrorDialog.value && downloadErrorType.value != null) {
            val strings = StringResources.get(language.value)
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
            AlertDialog(
                onDismissRequest = { showDownloadErrorDialog.value = false },
                title = { Text(text = title) },
                text = { Text(text = message) },
                confirmButton = {
                    TextButton(onClick = {
                        showDownloadErrorDialog.value = false
                        if (downloadErrorType.value is MainViewModel.DownloadError.TrialExpired) {
                            showLicenseDialog.value = true
                        }
                    }) {
                        Text(
                            text = when (downloadErrorType.value) {
                                is MainViewModel.DownloadError.TrialExpired -> strings.upgradeLicense
                                else -> strings.general.ok
                            }
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showDownloadErrorDialog.value = false }) {
                        Text(strings.general.close)
                    }
                }
            )
        }

        // yt-dlp 자동 업데이트 다이얼로그
        if (showYtDlpUpdateDialog.value && ytDlpUpdateError.value != null) {
            val strings = StringResources.get(language.value)
            // The enclosing condition already required a non-null value.
            val error = ytDlpUpdateError.value!!
            // This is read once per composition, and the lambdas below capture this snapshot. A
            // state change recomposes and rebuilds them.
            val updateState = ytDlpUpdateState.value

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
                                strings.ytDlpUpdating
                            is MainViewModel.YtDlpUpdateState.Success ->
                                strings.ytDlpUpdateSuccess
                            is MainViewModel.YtDlpUpdateState.Error ->
                                strings.ytDlpUpdateError
                            else -> strings.ytDlpUpdateNeeded
                        }
                    )
                },
                text = {
                    Column {
                        when (updateState) {
                            is MainViewModel.YtDlpUpdateState.Downloading -> {
                                LinearProgressIndicator(
                                    modifier = Modifier.fillMaxWidth(),
                                    progress = { updateState.progress.coerceIn(0f, 1f) }
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(text = updateState.message, style = MaterialTheme.typography.bodySmall)
                            }
                            is MainViewModel.YtDlpUpdateState.Success -> {
                                Text(text = strings.ytDlpUpdateSuccess)
                            }
                            is MainViewModel.YtDlpUpdateState.Error -> {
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
                                Text(text = strings.ytDlpUpdateNeeded, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                },
                confirmButton = {
                    if (updateState is MainViewModel.YtDlpUpdateState.Error && updateState.canReDownload) {
                        TextButton(onClick = {
                            viewModel.updateYtDlpForceReDownload()
                        }) {
                            Text(strings.ytDlpForceReDownload)
                        }
                    } else if (!error.isLinux && updateState !is MainViewModel.YtDlpUpdateState.Downloading) {
                        TextButton(onClick = {
                            viewModel.updateYtDlp()
                        }) {
                            Text(
                                text = if (updateState is MainViewModel.YtDlpUpdateState.Error)
                                    strings.updateRetry else strings.updateNow
                            )
                        }
                    } else if (updateState is MainViewModel.YtDlpUpdateState.Success) {
                        TextButton(onClick = {
                            showYtDlpUpdateDialog.value = false
                        }) {
                            Text(strings.general.ok)
                        }
                    }
                },
                dismissButton = {
                    if (updateState !is MainViewModel.YtDlpUpdateState.Downloading) {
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
                                Text(strings.updateSkip)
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
            val strings = StringResources.get(language.value)

            UpdateDialog(
                versionInfo = versionInfo,
                strings = strings,
                onDismiss = {
                    showUpdateDialog.value = false
                    AmplitudeService.track("update_dismissed")
                }
            )
        }
    }
}
