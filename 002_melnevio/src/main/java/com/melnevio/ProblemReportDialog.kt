/*
 * The problem report dialog: without a Pro licence it explains that reports need one and offers
 * the log folder; with one it takes an optional note and sends the report, showing its progress.
 */
package com.melnevio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melnevio.i18n.Strings
import com.melnevio.license.LicenseStatus
import com.melnevio.presentation.MainViewModel
import com.melnevio.presentation.MainViewModel.ProblemReportState

@Composable
fun ProblemReportDialog(
    viewModel: MainViewModel,
    strings: Strings,
    state: MainViewModel.ProblemReportState,
    onOpenLogFolder: () -> Unit,
    onDismiss: () -> Unit,
) {
    val licensed = viewModel.licenseManager.licenseState.collectAsState().value.status == LicenseStatus.LICENSED
    var note by remember { mutableStateOf("") }
    // A finished attempt is forgotten on close, so the dialog opens fresh next time.
    val close = {
        if (state !is ProblemReportState.Sending) viewModel._problemReportState.value = ProblemReportState.Idle
        onDismiss()
    }
    if (!licensed) {
        AlertDialog(
            onDismissRequest = close,
            title = { Text(strings.reportDialogTitle) },
            text = { Text(strings.reportNoLicenseBody) },
            confirmButton = { TextButton(onClick = onOpenLogFolder) { Text(strings.openLogFolder) } },
            dismissButton = { TextButton(onClick = close) { Text(strings.close) } },
        )
        return
    }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(strings.reportDialogTitle) },
        text = {
            if (state is ProblemReportState.Sent) Text(strings.reportSent)
            else Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(strings.reportDialogBody)
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text(strings.reportNoteLabel) },
                    placeholder = { Text(strings.reportNotePlaceholder) },
                    enabled = state !is ProblemReportState.Sending,
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                )
                when (state) {
                    is ProblemReportState.Sending -> Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Text(strings.reportSending)
                    }
                    is ProblemReportState.Error -> Text(
                        strings.values[state.errorKey] ?: strings.reportErrorFailed,
                        color = MaterialTheme.colorScheme.error,
                    )
                    else -> Unit
                }
            }
        },
        confirmButton = {
            if (state is ProblemReportState.Sent) TextButton(onClick = close) { Text(strings.close) }
            else TextButton(
                onClick = { viewModel.sendProblemReport(note) },
                enabled = state !is ProblemReportState.Sending,
            ) { Text(strings.reportSend) }
        },
        dismissButton = {
            if (state !is ProblemReportState.Sent) Row {
                TextButton(onClick = onOpenLogFolder) { Text(strings.openLogFolder) }
                TextButton(onClick = close) { Text(strings.close) }
            }
        },
    )
}
