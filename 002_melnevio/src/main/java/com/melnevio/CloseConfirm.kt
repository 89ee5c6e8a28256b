/*
 * The body of the "Close SVD?" modal, shown when the window is closed while something is still
 * recording or downloading. The body carries both buttons, since it is the part that is handed
 * the view model and the application; the modal's action row stays empty.
 */
package com.melnevio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import com.melnevio.i18n.Strings
import com.melnevio.presentation.MainViewModel

/** "Keep running" only hides the modal; "Close" stops the work (saving what is recorded) and exits. */
@Composable
fun closeConfirmContent(
    strings: Strings,
    viewModel: MainViewModel,
    application: ApplicationScope,
    showCloseConfirm: MutableState<Boolean>,
) {
    Column {
        Text(strings.closeConfirmBody)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            TextButton(onClick = { showCloseConfirm.value = false }) { Text(strings.closeConfirmStay) }
            Button(onClick = {
                showCloseConfirm.value = false
                viewModel.dispose()
                application.exitApplication()
            }) { Text(strings.closeConfirmQuit) }
        }
    }
}

/** Empty: the buttons are in [closeConfirmContent]. */
@Composable
@Suppress("UNUSED_PARAMETER")
fun closeConfirmActions(strings: Strings) {
}
