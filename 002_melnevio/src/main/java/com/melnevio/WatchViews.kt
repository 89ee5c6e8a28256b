/*
 * The "Watch & Auto-Record" dialog that adds watched channels in a batch, and the watch list on
 * the main screen with its sort, search, per-watch details, trim setting and the dialog that
 * changes the rescan interval of every watch at once. Rules and checks live in data/WatchUtils
 * and the view model; these views only collect input and show the answers.
 */
package com.melnevio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melnevio.data.WATCH_DEFAULT_INTERVAL_MS
import com.melnevio.data.WATCH_DEFAULT_RETRIES
import com.melnevio.domain.LiveProbeStatus
import com.melnevio.domain.WatchPauseReason
import com.melnevio.domain.WatchRow
import com.melnevio.domain.WatchSort
import com.melnevio.domain.WatchStatus
import com.melnevio.domain.WatchTrimMode
import com.melnevio.domain.WatchTrimSetting
import com.melnevio.domain.WatchedChannel
import com.melnevio.i18n.Strings
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Allowed number of parts a trim keeps, as watchTrimKeepLabel says. */
internal val WATCH_TRIM_KEEP_RANGE = 1..50

/** Keep count offered when trimming is first switched on and no default is set. */
private const val WATCH_TRIM_DEFAULT_KEEP = 3

private val watchTrimDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** Maps a WatchValidationError name from the view model to its text. */
private fun watchErrorText(strings: Strings, name: String): String = when (name) {
    "NOT_PRO" -> strings.watchErrorNotPro
    "INVALID_INTERVAL" -> strings.watchErrorInvalidInterval
    "INVALID_RETRIES" -> strings.watchErrorInvalidRetries
    "DUPLICATE" -> strings.watchErrorDuplicate
    "INVALID_KEEP" -> strings.watchErrorInvalidKeep
    else -> strings.watchErrorInvalidUrl
}

/**
 * The fields of the trim editor. [setting] is null when trimming is off; callers check [valid]
 * first, since it is also null for a keep count that is not a number.
 */
private class WatchTrimInput(enabled: Boolean, keep: Int, mode: WatchTrimMode) {
    var enabled by mutableStateOf(enabled)
    var keepText by mutableStateOf(keep.toString())
    var mode by mutableStateOf(mode)

    val valid: Boolean get() = !enabled || keepText.trim().toIntOrNull() in WATCH_TRIM_KEEP_RANGE

    fun setting(): WatchTrimSetting? =
        if (!enabled) null else keepText.trim().toIntOrNull()?.let { WatchTrimSetting(it, mode) }
}

@Composable
private fun TrimEditor(strings: Strings, input: WatchTrimInput) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(strings.watchTrimTitle, style = MaterialTheme.typography.labelLarge)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = input.enabled, onCheckedChange = { input.enabled = it })
            Text(strings.watchTrimToggle, modifier = Modifier.padding(start = 8.dp))
        }
        if (input.enabled) {
            OutlinedTextField(
                value = input.keepText,
                onValueChange = { input.keepText = it },
                label = { Text(strings.watchTrimKeepLabel) },
                singleLine = true,
                isError = !input.valid,
                modifier = Modifier.width(200.dp),
            )
            Row {
                WatchTrimMode.entries.forEach { mode ->
                    Row(
                        modifier = Modifier.selectable(selected = input.mode == mode, onClick = { input.mode = mode }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = input.mode == mode, onClick = null)
                        Text(trimModeText(strings, mode), modifier = Modifier.padding(start = 4.dp, end = 12.dp))
                    }
                }
            }
            if (input.mode == WatchTrimMode.DELETE) {
                Text(strings.watchTrimDeleteWarning, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            } else {
                Text(strings.watchTrimTrashNote, style = MaterialTheme.typography.bodySmall)
            }
            Text(strings.watchTrimHint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Adds one watch per line of the URL field. Trimming off is passed as keepLastParts 0 (the
 * WatchTrimSetting argument is not nullable); a keep count outside 1..50 is refused here. A
 * non-number interval is passed as null and a non-number retry count as -1, so the view model
 * answers INVALID_INTERVAL or INVALID_RETRIES. The dialog closes once something was added without
 * an error, else it stays open with the error and the batch counts.
 */
@Composable
fun WatchDialog(
    strings: Strings,
    initialUrl: String,
    watchDefaultKeep: Int?,
    onWatch: (String, Long?, Int, WatchTrimSetting) -> Pair<String?, Triple<Int, Int, Int>?>,
    onDismiss: () -> Unit,
) {
    var urls by remember { mutableStateOf(initialUrl) }
    var interval by remember { mutableStateOf((WATCH_DEFAULT_INTERVAL_MS / 60_000L).toString()) }
    var retries by remember { mutableStateOf(WATCH_DEFAULT_RETRIES.toString()) }
    val trim = remember {
        WatchTrimInput(watchDefaultKeep != null, watchDefaultKeep ?: WATCH_TRIM_DEFAULT_KEEP, WatchTrimMode.TRASH)
    }
    var message by remember { mutableStateOf<String?>(null) }
    var isError by remember { mutableStateOf(false) }

    fun submit() {
        if (!trim.valid) {
            message = strings.watchErrorInvalidKeep
            isError = true
            return
        }
        val setting = trim.setting() ?: WatchTrimSetting(0, trim.mode)
        val (error, counts) = onWatch(urls, interval.trim().toLongOrNull()?.times(60_000L), retries.trim().toIntOrNull() ?: -1, setting)
        if (error == null && counts != null && counts.first > 0) {
            onDismiss()
            return
        }
        message = listOfNotNull(
            error?.let { watchErrorText(strings, it) },
            counts?.let { strings.watchBatchResultFormat.format(it.first, it.second, it.third) },
        ).joinToString("\n")
        isError = error != null
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(strings.watchDialogTitle) },
        text = {
            // The answer stays below the scrolling fields, so it shows without scrolling down.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(
                    modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(strings.watchDialogDescription, style = MaterialTheme.typography.bodyMedium)
                    OutlinedTextField(
                        value = urls,
                        onValueChange = { urls = it; message = null },
                        label = { Text(strings.watchUrlsLabel) },
                        placeholder = { Text(strings.watchUrlsPlaceholder) },
                        minLines = 3,
                        maxLines = 8,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = interval,
                        onValueChange = { interval = it; message = null },
                        label = { Text(strings.watchIntervalLabel) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = retries,
                        onValueChange = { retries = it; message = null },
                        label = { Text(strings.watchRetriesLabel) },
                        supportingText = { Text(strings.watchRetriesHint) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    TrimEditor(strings, trim)
                    Text(
                        strings.watchAppMustRunNotice,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                message?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { submit() }, enabled = urls.isNotBlank()) { Text(strings.watchButton) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(strings.cancel) }
        },
    )
}

private fun watchStatusText(strings: Strings, w: WatchedChannel): String = when (w.status) {
    WatchStatus.WATCHING -> strings.watchStatusWatching
    WatchStatus.RECORDING -> strings.watchStatusRecording
    WatchStatus.PAUSED ->
        if (w.pauseReason == WatchPauseReason.LOW_DISK) strings.watchPausedLowDisk else strings.watchStatusPaused
    WatchStatus.GAVE_UP -> strings.watchStatusGaveUp
}

private fun watchProbeText(strings: Strings, probe: LiveProbeStatus): String = when (probe) {
    LiveProbeStatus.LIVE -> strings.watchProbeLive
    LiveProbeStatus.OFFLINE -> strings.watchProbeOffline
    LiveProbeStatus.NOT_PUBLIC -> strings.watchProbeNotPublic
    LiveProbeStatus.UNKNOWN -> strings.watchProbeUnknown
}

private fun trimModeText(strings: Strings, mode: WatchTrimMode): String = when (mode) {
    WatchTrimMode.TRASH -> strings.watchTrimModeTrash
    WatchTrimMode.DELETE -> strings.watchTrimModeDelete
}

/** "Keep latest 3 · Move to Trash", or "Keep everything" when trimming is off. */
private fun trimSummary(strings: Strings, w: WatchedChannel): String =
    w.keepLastParts?.let { strings.watchTrimSummaryFormat.format(it, trimModeText(strings, w.trimMode)) }
        ?: strings.watchTrimOff

/**
 * The watch list, shown while any watch exists. [watches] is already sorted and filtered by the
 * view model; [watchTotalCount] counts every watch, so an empty [watches] means the search matched
 * nothing.
 */
@Composable
fun WatchList(
    strings: Strings,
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
) {
    if (watchTotalCount <= 0) return
    var detailId by remember { mutableStateOf<String?>(null) }
    var removeId by remember { mutableStateOf<String?>(null) }
    var showIntervalAll by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${strings.watchListTitle} ($watchTotalCount)",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { showIntervalAll = true }) { Text(strings.watchIntervalAllButton) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(strings.watchSortLabel, style = MaterialTheme.typography.labelMedium)
            FilterChip(
                selected = watchSort == WatchSort.ADDED,
                onClick = { onWatchSortChange(WatchSort.ADDED) },
                label = { Text(strings.watchSortAdded) },
            )
            FilterChip(
                selected = watchSort == WatchSort.NAME,
                onClick = { onWatchSortChange(WatchSort.NAME) },
                label = { Text(strings.watchSortName) },
            )
        }
        OutlinedTextField(
            value = watchQuery,
            onValueChange = onWatchQueryChange,
            placeholder = { Text(strings.watchSearchHint) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        if (watches.isEmpty()) {
            Text(strings.watchSearchEmpty, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        watches.forEach { row ->
            WatchRowCard(
                strings = strings,
                row = row,
                onOpen = { detailId = row.watch.id },
                onPause = { onPauseWatch(row.watch.id) },
                onResume = { onResumeWatch(row.watch.id) },
                onRemove = { removeId = row.watch.id },
            )
        }
    }

    // Looked up again on every change, so the details follow the live state of the watch.
    watches.firstOrNull { it.watch.id == detailId }?.let { row ->
        WatchDetailDialog(
            strings = strings,
            row = row,
            onApplyTrim = { onWatchTrimChange(row.watch.id, it) },
            onDismiss = { detailId = null },
        )
    }

    removeId?.let { id ->
        AlertDialog(
            onDismissRequest = { removeId = null },
            title = { Text(strings.watchDeleteConfirmShort) },
            text = { Text(strings.watchDeleteConfirm) },
            confirmButton = {
                TextButton(onClick = { onRemoveWatch(id); removeId = null }) {
                    Text(strings.delete, color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { removeId = null }) { Text(strings.cancel) } },
        )
    }

    if (showIntervalAll) {
        IntervalAllDialog(
            strings = strings,
            watchTotalCount = watchTotalCount,
            initialMinutes = (watches.firstOrNull()?.watch?.rescanIntervalMs ?: WATCH_DEFAULT_INTERVAL_MS) / 60_000L,
            onApply = onWatchIntervalAll,
            onDismiss = { showIntervalAll = false },
        )
    }
}

@Composable
private fun WatchRowCard(
    strings: Strings,
    row: WatchRow,
    onOpen: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onRemove: () -> Unit,
) {
    val w = row.watch
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(row.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val state = listOfNotNull(
                    watchStatusText(strings, w),
                    w.lastProbeStatus?.let { watchProbeText(strings, it) },
                    w.partCount.takeIf { it > 0 }?.let { strings.watchPartsFormat.format(it) },
                ).joinToString(" · ")
                Text(state, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                val lastTrim = w.lastTrim?.let {
                    val date = LocalDateTime.ofInstant(Instant.ofEpochMilli(it.atEpochMs), ZoneId.systemDefault())
                    strings.watchTrimLastFormat.format(date.format(watchTrimDateFormat), it.removedCount)
                }
                Text(
                    listOfNotNull(trimSummary(strings, w), lastTrim).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (w.status == WatchStatus.PAUSED || w.status == WatchStatus.GAVE_UP) {
                TextButton(onClick = onResume) { Text(strings.watchResume) }
            } else {
                TextButton(onClick = onPause) { Text(strings.watchPause) }
            }
            TextButton(onClick = onRemove) { Text(strings.delete) }
        }
    }
}

@Composable
private fun DetailLine(label: String, value: String) {
    Row {
        Text(label, style = MaterialTheme.typography.labelMedium, modifier = Modifier.width(160.dp))
        Text(value, style = MaterialTheme.typography.bodySmall)
    }
}

/** Shows one watch and edits its trim setting, which is applied with OK (null turns it off). */
@Composable
private fun WatchDetailDialog(
    strings: Strings,
    row: WatchRow,
    onApplyTrim: (WatchTrimSetting?) -> Unit,
    onDismiss: () -> Unit,
) {
    val w = row.watch
    val trim = remember(w.id) {
        WatchTrimInput(w.keepLastParts != null, w.keepLastParts ?: WATCH_TRIM_DEFAULT_KEEP, w.trimMode)
    }
    var error by remember(w.id) { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(strings.watchDetailTitle) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(row.name, style = MaterialTheme.typography.titleSmall)
                DetailLine(strings.watchDetailAddress, w.url)
                DetailLine(strings.watchDetailStatus, watchStatusText(strings, w))
                DetailLine(strings.watchDetailInterval, strings.watchMinutesFormat.format(w.rescanIntervalMs / 60_000L))
                DetailLine(strings.watchDetailRetries, strings.watchTimesFormat.format(w.maxRetries))
                TrimEditor(strings, trim)
                if (error) {
                    Text(strings.watchErrorInvalidKeep, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (!trim.valid) {
                    error = true
                    return@TextButton
                }
                val setting = trim.setting()
                val current = w.keepLastParts?.let { WatchTrimSetting(it, w.trimMode) }
                if (setting != current) onApplyTrim(setting)
                onDismiss()
            }) { Text(strings.ok) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings.cancel) } },
    )
}

/** Sets one rescan interval, in minutes, on every watch; it stays open when the view model refuses. */
@Composable
private fun IntervalAllDialog(
    strings: Strings,
    watchTotalCount: Int,
    initialMinutes: Long,
    onApply: (Long) -> Boolean,
    onDismiss: () -> Unit,
) {
    var minutes by remember { mutableStateOf(initialMinutes.toString()) }
    var error by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(strings.watchIntervalAllTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(strings.watchIntervalAllNote.format(watchTotalCount), style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = minutes,
                    onValueChange = { minutes = it; error = false },
                    label = { Text(strings.watchIntervalLabel) },
                    singleLine = true,
                    isError = error,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (error) {
                    Text(strings.watchErrorInvalidInterval, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val applied = minutes.trim().toLongOrNull()?.let { onApply(it * 60_000L) } ?: false
                if (applied) onDismiss() else error = true
            }) { Text(strings.watchIntervalAllApply) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings.cancel) } },
    )
}
