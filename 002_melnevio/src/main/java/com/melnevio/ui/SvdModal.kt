/*
 * The app's modal dialog: a title, a body and a row of action buttons over the window.
 */
package com.melnevio.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Clicking outside or pressing Escape calls [onDismiss]; [actions] sit at the bottom right. */
@Composable
fun SvdModal(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
    actions: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = content,
        confirmButton = actions,
    )
}
