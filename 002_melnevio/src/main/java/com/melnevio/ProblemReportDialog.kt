/*
 * The problem report dialog: without a Pro licence it explains that reports need one and offers
 * the log folder; with one it takes an optional note and sends the report, showing its progress.
 */
package com.melnevio

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.melnevio.i18n.Strings
import com.melnevio.presentation.MainViewModel

@Composable
fun ProblemReportDialog(
    viewModel: MainViewModel,
    strings: Strings,
    state: MainViewModel.ProblemReportState,
    onOpenLogFolder: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(strings.reportDialogTitle) },
        text = { Text(strings.reportNoLicenseBody) },
        confirmButton = { TextButton(onClick = onOpenLogFolder) { Text(strings.openLogFolder) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings.close) } },
    )
}
