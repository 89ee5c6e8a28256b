/*
 * The app-update dialog. Update Now downloads the installer (showing progress) and opens it; as
 * the installer may not open by itself, the dialog then offers to show the file. When the
 * download fails, the download page opens in the browser instead.
 */
package com.melnevio.version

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melnevio.data.DebugLog
import com.melnevio.i18n.Strings
import kotlinx.coroutines.launch
import java.awt.Desktop
import java.io.File
import java.net.URI

/**
 * The dialog's four steps: Ask until Update Now is clicked, Downloading while the installer
 * arrives, then Downloaded when downloadInstaller returned a file or Failed when it returned null.
 * The title, body and both buttons are all chosen from the current step.
 */
private sealed interface UpdateStep {
    data object Ask : UpdateStep
    data class Downloading(val progress: Float) : UpdateStep
    data class Downloaded(val file: File) : UpdateStep
    data object Failed : UpdateStep
}

/**
 * The service and step are remembered, so they last across recompositions; the step starts again
 * at Ask each time the dialog enters composition.
 */
@Composable
fun UpdateDialog(versionInfo: VersionInfo, strings: Strings, onDismiss: () -> Unit) {
    val service = remember { VersionService() }
    val scope = rememberCoroutineScope()
    var step by remember { mutableStateOf<UpdateStep>(UpdateStep.Ask) }
    // While busy, dismiss requests are ignored and the dismiss button is hidden, and no confirm
    // button matches Downloading, so the dialog stays open until the download ends.
    val busy = step is UpdateStep.Downloading

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(if (step is UpdateStep.Downloaded) strings.updateDownloaded else strings.updateAvailable) },
        text = {
            Column {
                when (val s = step) {
                    UpdateStep.Ask -> Text(strings.updateMessage)
                    is UpdateStep.Downloading -> LinearProgressIndicator(
                        progress = { s.progress.coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    is UpdateStep.Downloaded -> Text(strings.updateRunManually)
                    UpdateStep.Failed -> Text(strings.updateDownloadFailedBrowser)
                }
                Spacer(Modifier.height(8.dp))
                Text("${strings.currentVersion}: ${versionInfo.currentVersion}", style = MaterialTheme.typography.bodySmall)
                Text("${strings.latestVersion}: ${versionInfo.latestVersion}", style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            when (val s = step) {
                UpdateStep.Ask -> TextButton(onClick = {
                    step = UpdateStep.Downloading(0f)
                    scope.launch {
                        // Each report replaces the step with a new Downloading value; 3 MB done of
                        // 12 MB gives 0.25. Reports come only when the total size is known, so
                        // otherwise the bar stays at 0 until the step changes.
                        val file = service.downloadInstaller(versionInfo) { step = UpdateStep.Downloading(it) }
                        step = if (file != null) {
                            // The step becomes Downloaded whether or not opening the installer
                            // worked, because desktop only logs failures.
                            desktop("open installer") { open(file) }
                            UpdateStep.Downloaded(file)
                        } else {
                            // pageUrl is the release's page, or the server base address when the
                            // release named none.
                            desktop("open download page") { browse(URI(versionInfo.pageUrl)) }
                            UpdateStep.Failed
                        }
                    }
                }) { Text(strings.updateNow) }
                is UpdateStep.Downloaded -> TextButton(onClick = {
                    desktop("show installer") {
                        // Where the platform can reveal a file, the installer is shown selected in
                        // its folder; elsewhere the folder itself is opened.
                        if (isSupported(Desktop.Action.BROWSE_FILE_DIR)) browseFileDirectory(s.file) else open(s.file.parentFile)
                    }
                }) { Text(strings.updateShowFile) }
                else -> Unit
            }
        },
        dismissButton = {
            if (!busy) {
                TextButton(onClick = onDismiss) {
                    // Later before any attempt, Close after Downloaded or Failed.
                    Text(if (step == UpdateStep.Ask) strings.later else strings.close)
                }
            }
        },
    )
}

/** Runs [action] on the desktop; where that is unsupported or fails, only the log hears of it. */
private fun desktop(what: String, action: Desktop.() -> Unit) {
    // getDesktop throws where the desktop API is unsupported, so that case is caught here as well
    // as a failing action.
    runCatching { Desktop.getDesktop().action() }
        .onFailure { DebugLog.log("update", "$what failed: ${it.javaClass.simpleName} ${DebugLog.brief(it.message, 200)}") }
}
