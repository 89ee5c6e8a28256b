/*
 * The bar across the top of the main window: the app name, the trial or Pro badge with the upgrade
 * button, the theme toggle and the settings menu, and under it the upgrade banner while an upgrade
 * hook is showing. It keeps no state of its own: every value and change goes through its caller.
 */
package com.melnevio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melnevio.i18n.Language
import com.melnevio.i18n.Strings
import com.melnevio.ui.LocalSvdFonts
import com.melnevio.ui.svd

/** Each language under its own name, so it can be found whatever language is showing. */
private val nativeLanguageNames = listOf(
    Language.KOREAN to "한국어",
    Language.ENGLISH to "English",
    Language.JAPANESE to "日本語",
    Language.CHINESE_SIMPLIFIED to "简体中文",
    Language.SPANISH to "Español",
)

private val isMacOs = System.getProperty("os.name").lowercase().contains("mac")

/** The yt-dlp names of the browsers offered for cookies; Safari only exists on macOS. */
private val cookieBrowsers = if (isMacOs) listOf("chrome", "safari", "firefox") else listOf("chrome", "firefox", "edge")

/** Auto-retry counts offered in the menu. */
private val retryCounts = 1..5

/** How many recorded files a new watch keeps when the default cleanup is turned on. */
private const val DEFAULT_KEEP = 5

/**
 * [titleBarInset] is the room left free at the start for the macOS window buttons.
 * [watchDefaultKeep] is the number of files new watches keep, or null when they keep everything.
 */
@Composable
fun AppTitleBar(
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
) {
    val fonts = LocalSvdFonts.current
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = titleBarInset + 16.dp, end = 12.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(strings.appName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, fontFamily = fonts.sans)
            Text(
                strings.appSubtitle,
                style = MaterialTheme.typography.bodySmall,
                color = svd.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )

            when {
                isLicensed -> Text("PRO", color = svd.accent, fontWeight = FontWeight.Bold)
                // The daily free limit applies only once the trial has ended.
                isTrialExpired -> Text(
                    "${strings.trialExpired} · ${strings.trialDownloadsRemaining}: $trialDownloadsRemaining/$trialDailyLimit",
                    color = svd.danger,
                    style = MaterialTheme.typography.labelMedium,
                )
                isTrial -> Text(
                    "${strings.trialMode} · ${strings.trialDaysRemaining}: $trialDaysRemaining",
                    color = svd.muted,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            if (!isLicensed) {
                Button(onClick = onShowLicenseDialog) { Text(strings.upgradeToPro) }
            }
            TextButton(onClick = onToggleTheme) { Text(if (isDarkTheme) strings.themeLight else strings.themeDark) }

            Box {
                TextButton(onClick = { settingsMenuExpanded.value = true }) { Text(strings.settingsLabel) }
                DropdownMenu(
                    expanded = settingsMenuExpanded.value,
                    onDismissRequest = { settingsMenuExpanded.value = false },
                ) {
                    SettingsMenu(
                        strings, language, onLanguageChange,
                        clipboardMonitorEnabled, autoFillFilenameEnabled, autoQueryEnabled, organizeByDomain, organizeByChannel,
                        autoRetryEnabled, maxRetries,
                        onClipboardMonitorChange, onAutoFillFilenameChange, onAutoQueryChange, onOrganizeByDomainChange,
                        onOrganizeByChannelChange, onAutoRetryChange, onMaxRetriesChange,
                        watchDefaultKeep, onWatchDefaultKeepChange, preferredBrowser, onPreferredBrowserChange, onOpenSystemSettings,
                        appVersion, onOpenLogFolder, onSendProblemReport,
                        close = { settingsMenuExpanded.value = false },
                    )
                }
            }
        }

        if (upgradeHookKey != null) {
            Surface(color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(strings.values[upgradeHookKey].orEmpty(), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Button(onClick = onUpgradeHookCta) { Text(strings.upgradeHookCta) }
                    TextButton(onClick = onDismissUpgradeHook) { Text(strings.upgradeHookDismiss) }
                }
            }
        }
        HorizontalDivider()
    }
}

@Composable
private fun SettingsMenu(
    strings: Strings,
    language: Language,
    onLanguageChange: (Language) -> Unit,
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
    close: () -> Unit,
) {
    MenuHeader(strings.languageLabel)
    nativeLanguageNames.forEach { (lang, name) ->
        Choice(name, selected = lang == language) {
            onLanguageChange(lang)
            close()
        }
    }

    HorizontalDivider()
    Toggle(strings.autoDetectUrl, clipboardMonitorEnabled, onClipboardMonitorChange)
    Toggle(strings.autoFillFilename, autoFillFilenameEnabled, onAutoFillFilenameChange)
    Toggle(strings.autoQueryVideo, autoQueryEnabled, onAutoQueryChange)
    Toggle(strings.organizeByDomain, organizeByDomain, onOrganizeByDomainChange)
    Toggle(strings.organizeByChannel, organizeByChannel, onOrganizeByChannelChange)
    Toggle(strings.autoRetry, autoRetryEnabled, onAutoRetryChange)
    if (autoRetryEnabled) {
        Stepper(
            label = strings.autoRetry,
            value = maxRetries,
            range = retryCounts,
            onChange = onMaxRetriesChange,
            suffix = strings.times,
        )
    }

    HorizontalDivider()
    MenuHeader(strings.browserForCookies)
    cookieBrowsers.forEach { browser ->
        val label = when (browser) {
            "chrome" -> "${strings.browserChrome} (${strings.browserChromeRecommended})"
            "safari" -> "${strings.browserSafari} (${strings.browserSafariPermission})"
            else -> browser.replaceFirstChar { it.uppercase() }
        }
        Choice(label, selected = browser == preferredBrowser) { onPreferredBrowserChange(browser) }
    }
    if (isMacOs) {
        DropdownMenuItem(text = { Text(strings.openSystemSettings) }, onClick = {
            onOpenSystemSettings()
            close()
        })
    }

    HorizontalDivider()
    Toggle(strings.watchDefaultTrim, watchDefaultKeep != null) { on -> onWatchDefaultKeepChange(if (on) DEFAULT_KEEP else null) }
    if (watchDefaultKeep != null) {
        Stepper(
            label = strings.watchTrimKeepLabel,
            value = watchDefaultKeep,
            range = WATCH_TRIM_KEEP_RANGE,
            onChange = onWatchDefaultKeepChange,
        )
    }

    HorizontalDivider()
    MenuHeader(strings.helpSection)
    DropdownMenuItem(text = { Text(strings.openLogFolder) }, onClick = {
        onOpenLogFolder()
        close()
    })
    DropdownMenuItem(text = { Text(strings.sendProblemReport) }, onClick = {
        onSendProblemReport()
        close()
    })
    Text(
        "${strings.appName} $appVersion",
        color = svd.muted,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

@Composable
private fun MenuHeader(text: String) {
    Text(
        text,
        color = svd.muted,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
    )
}

/** One of several exclusive choices, marked with a check when selected. */
@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(label) },
        leadingIcon = { Text(if (selected) "✓" else "", modifier = Modifier.width(16.dp)) },
        onClick = onClick,
    )
}

/** An on/off setting; the whole row toggles it and the menu stays open. */
@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    DropdownMenuItem(
        text = { Text(label) },
        trailingIcon = { Checkbox(checked = checked, onCheckedChange = null) },
        onClick = { onChange(!checked) },
    )
}

/** A number with − and + buttons, kept inside [range]; [suffix] follows the number. */
@Composable
private fun Stepper(label: String, value: Int, range: IntRange, onChange: (Int) -> Unit, suffix: String = "") {
    Row(
        modifier = Modifier.padding(start = 32.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f, fill = false))
        TextButton(onClick = { onChange(value - 1) }, enabled = value > range.first) { Text("−") }
        Text("$value", fontFamily = LocalSvdFonts.current.mono)
        TextButton(onClick = { onChange(value + 1) }, enabled = value < range.last) { Text("+") }
        Text(suffix, style = MaterialTheme.typography.bodyMedium)
    }
}
