/*
 * Lays out the app window's root screen: a full-size background surface holding a vertical column
 * with the title bar on top and the main content beneath, plus a failure prompt dialog laid over
 * them when requested. The function keeps no state of its own. Every value and callback comes from
 * the caller and is passed down unchanged. Title-bar concerns (language, license and trial
 * figures, theme, settings toggles, upgrade hook) go to AppTitleBar, while query, download, watch,
 * schedule and merge data go to MainContent. A few inputs reach both halves, such as strings,
 * watchDefaultKeep, preferredBrowser and autoRetryEnabled, so the settings menu and the main area
 * show the same setting value.
 */
package com.melnevio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.melnevio.domain.DownloadItem
import com.melnevio.domain.ScheduledRecording
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.VideoQueryResult
import com.melnevio.domain.WatchRow
import com.melnevio.domain.WatchSort
import com.melnevio.domain.WatchTrimSetting
import com.melnevio.i18n.Language
import com.melnevio.i18n.Strings
import com.melnevio.ui.svd

/**
 * Parameters are grouped by the child that consumes them. Nothing is read from anywhere else, so a
 * new setting or action must be added here and forwarded to AppTitleBar, MainContent or
 * FailurePromptDialog. The return values of onSchedule and onWatch are not inspected here; the
 * lambdas are handed to MainContent as they are, so whatever those results carry reaches
 * MainContent unchanged.
 */
@Composable
internal fun AppSurfaceContent(
    strings: Strings,
    titleBarInset: Dp,
    language: Language,
    isLicensed: Boolean,
    isTrial: Boolean,
    isTrialExpired: Boolean,
    trialDaysRemaining: Int,
    trialDownloadsRemaining: Int,
    trialDailyLimit: Int,
    onLanguageChange: (Language) -> Unit,
    onShowLicenseDialog: () -> Unit,
    isDarkTheme: Boolean,
    onToggleTheme: () -> Unit,
    clipboardMonitorEnabled: Boolean,
    autoFillFilenameEnabled: Boolean,
    autoQueryEnabled: Boolean,
    organizeByDomain: Boolean,
    organizeByChannel: Boolean,
    autoRetryEnabled: Boolean,
    maxRetries: Int,
    onClipboardMonitorChange: (Boolean) -> Unit,
    onAutoFillFilenameChange: (Boolean) -> Unit,
    onAutoQueryChange: (Boolean) -> Unit,
    onOrganizeByDomainChange: (Boolean) -> Unit,
    onOrganizeByChannelChange: (Boolean) -> Unit,
    onAutoRetryChange: (Boolean) -> Unit,
    onMaxRetriesChange: (Int) -> Unit,
    watchDefaultKeep: Int?,
    onWatchDefaultKeepChange: (Int?) -> Unit,
    preferredBrowser: String,
    onPreferredBrowserChange: (String) -> Unit,
    onOpenSystemSettings: () -> Unit,
    appVersion: String,
    onOpenLogFolder: () -> Unit,
    onSendProblemReport: () -> Unit,
    upgradeHookKey: String?,
    settingsMenuExpanded: MutableState<Boolean>,
    onDismissUpgradeHook: () -> Unit,
    onUpgradeHookCta: () -> Unit,
    onClearVideoQuery: () -> Unit,
    downloadDir: String,
    videoQueryResult: VideoQueryResult?,
    selectedFormat: VideoFormat?,
    onSelectFolder: () -> Unit,
    onOpenFolder: () -> Unit,
    onQueryVideo: (String) -> Unit,
    onSelectFormat: (VideoFormat) -> Unit,
    onCancelVideoQuery: () -> Unit,
    onDownload: (String, String, String) -> Unit,
    onDismissClipboard: () -> Unit,
    onDownloadFromQuery: (String) -> Unit,
    onRetryWithChrome: () -> Unit,
    onSchedule: (String, String, String, Long?, Long?) -> String?,
    onWatch: (String, Long?, Int, WatchTrimSetting) -> Pair<String?, Triple<Int, Int, Int>?>,
    cookieNudgeVisible: Boolean,
    installedBrowsers: List<String>,
    onDismissCookieNudge: () -> Unit,
    onInstallChrome: () -> Unit,
    url: MutableState<String>,
    fileName: MutableState<String>,
    referer: MutableState<String>,
    watchTotalCount: Int,
    watches: List<WatchRow>,
    watchSort: WatchSort,
    onWatchSortChange: (WatchSort) -> Unit,
    watchQuery: String,
    onWatchQueryChange: (String) -> Unit,
    onPauseWatch: (String) -> Unit,
    onResumeWatch: (String) -> Unit,
    onRemoveWatch: (String) -> Unit,
    onWatchTrimChange: (String, WatchTrimSetting?) -> Unit,
    onWatchIntervalAll: (Long) -> Boolean,
    onMergeSelectModeChange: (Boolean) -> Unit,
    schedules: List<ScheduledRecording>,
    onCancelSchedule: (String) -> Unit,
    onRemoveSchedule: (String) -> Unit,
    downloads: List<DownloadItem>,
    onCancelDownload: (String) -> Unit,
    onRemoveDownload: (String) -> Unit,
    onRetryDownload: (String) -> Unit,
    onClearCompleted: () -> Unit,
    onSampleTried: () -> Unit,
    onFeedback: (String, String, String) -> Unit,
    mergeSelectMode: Boolean,
    mergeSelection: List<String>,
    onToggleMergeSelection: (String) -> Unit,
    onMergeSelected: () -> Unit,
    showFailureDialog: MutableState<Boolean>,
    failedItemName: MutableState<String?>
) {
    // The Surface fills the window and paints svd.app behind everything. The failure dialog is a
    // sibling of the Column inside this Surface rather than a child of the Column, so it does not
    // take part in the column's top-to-bottom layout.
    Surface(modifier = Modifier.fillMaxSize(), color = svd.app) {
        // Child order here is the on-screen vertical order: AppTitleBar is placed first and
        // MainContent directly below it.
        Column(modifier = Modifier.fillMaxSize()) {
            // settingsMenuExpanded is passed as the MutableState holder itself, not its value, so
            // the title bar can open and close the menu by writing to it directly. Every other
            // setting arrives as a plain value paired with an on...Change callback, so the title
            // bar can only ask the caller to change those.
            AppTitleBar(
                strings = strings,
                titleBarInset = titleBarInset,
                language = language,
                isLicensed = isLicensed,
                isTrial = isTrial,
                isTrialExpired = isTrialExpired,
                trialDaysRemaining = trialDaysRemaining,
                trialDownloadsRemaining = trialDownloadsRemaining,
                trialDailyLimit = trialDailyLimit,
                onLanguageChange = onLanguageChange,
                onShowLicenseDialog = onShowLicenseDialog,
                isDarkTheme = isDarkTheme,
                onToggleTheme = onToggleTheme,
                clipboardMonitorEnabled = clipboardMonitorEnabled,
                autoFillFilenameEnabled = autoFillFilenameEnabled,
                autoQueryEnabled = autoQueryEnabled,
                organizeByDomain = organizeByDomain,
                organizeByChannel = organizeByChannel,
                autoRetryEnabled = autoRetryEnabled,
                maxRetries = maxRetries,
                onClipboardMonitorChange = onClipboardMonitorChange,
                onAutoFillFilenameChange = onAutoFillFilenameChange,
                onAutoQueryChange = onAutoQueryChange,
                onOrganizeByDomainChange = onOrganizeByDomainChange,
                onOrganizeByChannelChange = onOrganizeByChannelChange,
                onAutoRetryChange = onAutoRetryChange,
                onMaxRetriesChange = onMaxRetriesChange,
                watchDefaultKeep = watchDefaultKeep,
                onWatchDefaultKeepChange = onWatchDefaultKeepChange,
                preferredBrowser = preferredBrowser,
                onPreferredBrowserChange = onPreferredBrowserChange,
                onOpenSystemSettings = onOpenSystemSettings,
                appVersion = appVersion,
                onOpenLogFolder = onOpenLogFolder,
                onSendProblemReport = onSendProblemReport,
                upgradeHookKey = upgradeHookKey,
                settingsMenuExpanded = settingsMenuExpanded,
                onDismissUpgradeHook = onDismissUpgradeHook,
                onUpgradeHookCta = onUpgradeHookCta
            )

            // url, fileName and referer are read with .value and passed as plain strings. Because
            // they are read during composition, a change to any of those holders recomposes this
            // function and gives MainContent the new text. MainContent cannot write back through
            // these holders, since it never receives them. By contrast, mergeSelectMode and
            // mergeSelection come in as values, and changes go out through onMergeSelectModeChange
            // and onToggleMergeSelection.
            MainContent(
                strings = strings,
                downloadDir = downloadDir,
                videoQueryResult = videoQueryResult,
                selectedFormat = selectedFormat,
                onSelectFolder = onSelectFolder,
                onOpenFolder = onOpenFolder,
                onQueryVideo = onQueryVideo,
                onSelectFormat = onSelectFormat,
                onCancelVideoQuery = onCancelVideoQuery,
                onDownload = onDownload,
                onClearVideoQuery = onClearVideoQuery,
                onDismissClipboard = onDismissClipboard,
                onDownloadFromQuery = onDownloadFromQuery,
                onRetryWithChrome = onRetryWithChrome,
                onSchedule = onSchedule,
                onWatch = onWatch,
                watchDefaultKeep = watchDefaultKeep,
                cookieNudgeVisible = cookieNudgeVisible,
                installedBrowsers = installedBrowsers,
                onDismissCookieNudge = onDismissCookieNudge,
                onInstallChrome = onInstallChrome,
                initialFileName = fileName.value,
                initialUrl = url.value,
                initialReferer = referer.value,
                watchTotalCount = watchTotalCount,
                watches = watches,
                watchSort = watchSort,
                onWatchSortChange = onWatchSortChange,
                watchQuery = watchQuery,
                onWatchQueryChange = onWatchQueryChange,
                onPauseWatch = onPauseWatch,
                onResumeWatch = onResumeWatch,
                onRemoveWatch = onRemoveWatch,
                onWatchTrimChange = onWatchTrimChange,
                onWatchIntervalAll = onWatchIntervalAll,
                schedules = schedules,
                onCancelSchedule = onCancelSchedule,
                onRemoveSchedule = onRemoveSchedule,
                downloads = downloads,
                onCancelDownload = onCancelDownload,
                onRemoveDownload = onRemoveDownload,
                onRetryDownload = onRetryDownload,
                onClearCompleted = onClearCompleted,
                preferredBrowser = preferredBrowser,
                autoRetryEnabled = autoRetryEnabled,
                onSampleTried = onSampleTried,
                onFeedback = onFeedback,
                mergeSelectMode = mergeSelectMode,
                mergeSelection = mergeSelection,
                onMergeSelectModeChange = onMergeSelectModeChange,
                onToggleMergeSelection = onToggleMergeSelection,
                onMergeSelected = onMergeSelected
            )
        }

        // Dialog visibility depends only on showFailureDialog. While it is true, the dialog is
        // recomposed with the latest downloads list and query result, so its contents follow those
        // inputs rather than a snapshot taken when it opened.
        if (showFailureDialog.value) {
            // failedItemName is read as a nullable String and handed over as is. onDismiss only
            // sets showFailureDialog back to false, which drops the dialog on the next
            // recomposition. failedItemName is not cleared, so its last value remains until the
            // caller overwrites it.
            FailurePromptDialog(
                strings = strings,
                downloads = downloads,
                videoQueryResult = videoQueryResult,
                failedItemName = failedItemName.value,
                onDismiss = { showFailureDialog.value = false }
            )
        }
    }
}
