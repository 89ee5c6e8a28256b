/*
 * Holds every value, state holder and callback the main screen needs and, when invoked in
 * composition, wraps a full-size Surface around an AppSurfaceContent built from the same
 * arguments in the same order. Data only passes through. The plain values are fixed when the
 * object is created, while the MutableState fields are handed down as holders, so writes made
 * inside the content land in the same state the creator holds. The constructor and the forwarding
 * call are positional, so a parameter added, removed or reordered here must be changed at the same
 * position in both places.
 */
package com.melnevio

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
 * All fields are private vals set once, so showing new plain values, such as a new downloads list
 * or a changed isTrial, needs a new instance. By contrast, url, fileName, referer,
 * settingsMenuExpanded, showFailureDialog and failedItemName can change without one because their
 * holders are shared. Callbacks that return values, such as onSchedule, onWatch and
 * onWatchIntervalAll, are forwarded untouched, so whatever they return goes straight back to their
 * callers inside the content.
 */
internal class AppSurface(private val strings: Strings, private val titleBarInset: Dp, private val language: Language, private val isLicensed: Boolean, private val isTrial: Boolean, private val isTrialExpired: Boolean, private val trialDaysRemaining: Int, private val trialDownloadsRemaining: Int, private val trialDailyLimit: Int, private val onLanguageChange: (Language) -> Unit, private val onShowLicenseDialog: () -> Unit, private val isDarkTheme: Boolean, private val onToggleTheme: () -> Unit, private val clipboardMonitorEnabled: Boolean, private val autoFillFilenameEnabled: Boolean, private val autoQueryEnabled: Boolean, private val organizeByDomain: Boolean, private val organizeByChannel: Boolean, private val autoRetryEnabled: Boolean, private val maxRetries: Int, private val onClipboardMonitorChange: (Boolean) -> Unit, private val onAutoFillFilenameChange: (Boolean) -> Unit, private val onAutoQueryChange: (Boolean) -> Unit, private val onOrganizeByDomainChange: (Boolean) -> Unit, private val onOrganizeByChannelChange: (Boolean) -> Unit, private val onAutoRetryChange: (Boolean) -> Unit, private val onMaxRetriesChange: (Int) -> Unit, private val watchDefaultKeep: Int?, private val onWatchDefaultKeepChange: (Int?) -> Unit, private val preferredBrowser: String, private val onPreferredBrowserChange: (String) -> Unit, private val onOpenSystemSettings: () -> Unit, private val appVersion: String, private val onOpenLogFolder: () -> Unit, private val onSendProblemReport: () -> Unit, private val upgradeHookKey: String?, private val settingsMenuExpanded: MutableState<Boolean>, private val onDismissUpgradeHook: () -> Unit, private val onUpgradeHookCta: () -> Unit, private val onClearVideoQuery: () -> Unit, private val downloadDir: String, private val videoQueryResult: VideoQueryResult?, private val selectedFormat: VideoFormat?, private val onSelectFolder: () -> Unit, private val onOpenFolder: () -> Unit, private val onQueryVideo: (String) -> Unit, private val onSelectFormat: (VideoFormat) -> Unit, private val onCancelVideoQuery: () -> Unit, private val onDownload: (String, String, String) -> Unit, private val onDismissClipboard: () -> Unit, private val onDownloadFromQuery: (String) -> Unit, private val onRetryWithChrome: () -> Unit, private val onSchedule: (String, String, String, Long?, Long?) -> String?, private val onWatch: (String, Long?, Int, WatchTrimSetting) -> Pair<String?, Triple<Int, Int, Int>?>, private val cookieNudgeVisible: Boolean, private val installedBrowsers: List<String>, private val onDismissCookieNudge: () -> Unit, private val onInstallChrome: () -> Unit, private val url: MutableState<String>, private val fileName: MutableState<String>, private val referer: MutableState<String>, private val watchTotalCount: Int, private val watches: List<WatchRow>, private val watchSort: WatchSort, private val onWatchSortChange: (WatchSort) -> Unit, private val watchQuery: String, private val onWatchQueryChange: (String) -> Unit, private val onPauseWatch: (String) -> Unit, private val onResumeWatch: (String) -> Unit, private val onRemoveWatch: (String) -> Unit, private val onWatchTrimChange: (String, WatchTrimSetting?) -> Unit, private val onWatchIntervalAll: (Long) -> Boolean, private val onMergeSelectModeChange: (Boolean) -> Unit, private val schedules: List<ScheduledRecording>, private val onCancelSchedule: (String) -> Unit, private val onRemoveSchedule: (String) -> Unit, private val downloads: List<DownloadItem>, private val onCancelDownload: (String) -> Unit, private val onRemoveDownload: (String) -> Unit, private val onRetryDownload: (String) -> Unit, private val onClearCompleted: () -> Unit, private val onSampleTried: () -> Unit, private val onFeedback: (String, String, String) -> Unit, private val mergeSelectMode: Boolean, private val mergeSelection: List<String>, private val onToggleMergeSelection: (String) -> Unit, private val onMergeSelected: () -> Unit, private val showFailureDialog: MutableState<Boolean>, private val failedItemName: MutableState<String?>) {
    // Marked composable, so the object is called like a function, as instance(), and only from
    // inside a composition.
    @Composable
    public operator fun invoke() {
        // The Surface fills all the space its parent allows and paints it with svd.app, so the
        // whole screen is drawn over that background.
        Surface(modifier = Modifier.fillMaxSize(), color = svd.app) {
            // AppSurfaceContent is called with every field, so it composes as the Surface's child.
            // Arguments are matched by position, so two neighbouring parameters of
            // the same type, such as onPauseWatch and onResumeWatch, would still compile if
            // swapped but would route events to the wrong callback.
            AppSurfaceContent(strings, titleBarInset, language, isLicensed, isTrial, isTrialExpired, trialDaysRemaining, trialDownloadsRemaining, trialDailyLimit, onLanguageChange, onShowLicenseDialog, isDarkTheme, onToggleTheme, clipboardMonitorEnabled, autoFillFilenameEnabled, autoQueryEnabled, organizeByDomain, organizeByChannel, autoRetryEnabled, maxRetries, onClipboardMonitorChange, onAutoFillFilenameChange, onAutoQueryChange, onOrganizeByDomainChange, onOrganizeByChannelChange, onAutoRetryChange, onMaxRetriesChange, watchDefaultKeep, onWatchDefaultKeepChange, preferredBrowser, onPreferredBrowserChange, onOpenSystemSettings, appVersion, onOpenLogFolder, onSendProblemReport, upgradeHookKey, settingsMenuExpanded, onDismissUpgradeHook, onUpgradeHookCta, onClearVideoQuery, downloadDir, videoQueryResult, selectedFormat, onSelectFolder, onOpenFolder, onQueryVideo, onSelectFormat, onCancelVideoQuery, onDownload, onDismissClipboard, onDownloadFromQuery, onRetryWithChrome, onSchedule, onWatch, cookieNudgeVisible, installedBrowsers, onDismissCookieNudge, onInstallChrome, url, fileName, referer, watchTotalCount, watches, watchSort, onWatchSortChange, watchQuery, onWatchQueryChange, onPauseWatch, onResumeWatch, onRemoveWatch, onWatchTrimChange, onWatchIntervalAll, onMergeSelectModeChange, schedules, onCancelSchedule, onRemoveSchedule, downloads, onCancelDownload, onRemoveDownload, onRetryDownload, onClearCompleted, onSampleTried, onFeedback, mergeSelectMode, mergeSelection, onToggleMergeSelection, onMergeSelected, showFailureDialog, failedItemName)
        }
    }
}
