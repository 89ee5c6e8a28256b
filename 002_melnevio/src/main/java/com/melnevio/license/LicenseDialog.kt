/*
 * The licence dialog: where the trial stands (or that the app is licensed), the PRO offer, a key
 * field with Activate, and Buy, which opens the checkout page in the browser. The activation
 * answer is shown under the field in the current language.
 */
package com.melnevio.license

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melnevio.i18n.Strings
import kotlinx.coroutines.launch
import java.awt.Desktop
import java.net.URI

/**
 * Draws everything from the manager's state flow and calls only LicenseManager.activate. Closing
 * the dialog is left to the caller through onDismiss.
 */
@Composable
fun LicenseDialog(
    licenseManager: LicenseManager,
    strings: Strings,
    onDismiss: () -> Unit,
    checkoutUrl: String,
) {
    // Collected as Compose state, so the refresh inside activate that switches the status to
    // LICENSED recomposes this dialog at once.
    val state by licenseManager.licenseState.collectAsState()
    val scope = rememberCoroutineScope()
    // key, activating and result live only while the dialog is in composition, so reopening it
    // starts with an empty field and no message.
    var key by remember { mutableStateOf("") }
    var activating by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<ActivationResult?>(null) }
    // Once licensed, the key field and both confirm buttons disappear, leaving the status line,
    // any message and Close.
    val licensed = state.status == LicenseStatus.LICENSED

    // Clicks outside the dialog are ignored while an activation runs, and Close is disabled too,
    // so the request cannot be left without its answer.
    AlertDialog(
        onDismissRequest = { if (!activating) onDismiss() },
        title = { Text(strings.licenseActivation) },
        text = {
            Column {
                when (state.status) {
                    LicenseStatus.LICENSED -> Text("PRO", fontWeight = FontWeight.Bold)
                    LicenseStatus.TRIAL_ACTIVE -> {
                        Text(strings.trialMode, fontWeight = FontWeight.Bold)
                        Text("${strings.trialDaysRemaining}: ${state.trialDaysRemaining}")
                    }
                    LicenseStatus.TRIAL_EXPIRED -> {
                        Text(strings.trialExpired, fontWeight = FontWeight.Bold)
                        // With FREE_DAILY_DOWNLOADS at 1, a user past the trial who has used
                        // today's download sees "0/1" here, and "1/1" again on the next local day.
                        Text("${strings.trialDownloadsRemaining}: ${state.trialDownloadsRemaining}/${state.trialDailyLimit}")
                    }
                }
                if (!licensed) {
                    Text(strings.trialModeDescription, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(12.dp))
                    Text(strings.licenseDialogValueProp, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(12.dp))
                    // Editing the key clears the last answer, so an old error never sits under a
                    // different key.
                    OutlinedTextField(
                        value = key,
                        onValueChange = { key = it; result = null },
                        label = { Text(strings.enterLicenseKey) },
                        placeholder = { Text(strings.licenseKeyPlaceholder) },
                        singleLine = true,
                        enabled = !activating,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // With no answer yet and no request running, there is no message at all. While a
                // request runs, the activating text shows in the primary colour.
                val message = when (result) {
                    ActivationResult.SUCCESS -> strings.licenseValid
                    ActivationResult.INVALID -> strings.licenseInvalid
                    ActivationResult.EXPIRED -> strings.licenseExpired
                    ActivationResult.DEVICE_LIMIT -> strings.deviceLimitReached
                    ActivationResult.NETWORK_ERROR -> strings.networkError
                    null -> if (activating) strings.activating else null
                }
                if (message != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        message,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (result == null || result == ActivationResult.SUCCESS) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            if (!licensed) {
                Row {
                    // A failure to open the browser is swallowed by runCatching, and nothing is
                    // shown.
                    TextButton(onClick = { runCatching { Desktop.getDesktop().browse(URI(checkoutUrl)) } }) {
                        Text(strings.buyLicense)
                    }
                    // A blank field cannot be sent. activate trims the key, so a key with spaces
                    // around it is sent without them.
                    Button(
                        enabled = key.isNotBlank() && !activating,
                        onClick = {
                            activating = true
                            result = null
                            scope.launch {
                                // Set only after the server call returns. On SUCCESS the manager
                                // has already emitted LICENSED, so the next recomposition hides
                                // the form while still showing licenseValid.
                                result = licenseManager.activate(key)
                                activating = false
                            }
                        },
                    ) { Text(if (activating) strings.activating else strings.activate) }
                }
            }
        },
        dismissButton = {
            TextButton(enabled = !activating, onClick = onDismiss) { Text(strings.close) }
        },
    )
}
