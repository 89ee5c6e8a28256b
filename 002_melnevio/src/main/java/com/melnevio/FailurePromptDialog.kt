/*
 * The prompt shown after a download failed: which item failed, why, in the chosen language, and
 * what usually helps (a Referer, or Chrome's cookies).
 */
package com.melnevio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import com.melnevio.domain.VideoQueryResult
import com.melnevio.i18n.DownloadErrorText
import com.melnevio.i18n.Strings
import com.melnevio.ui.svd

/** Failures after which the Referer hint is worth showing. */
private val refererCodes = setOf(DownloadErrorCode.ACCESS_FORBIDDEN, DownloadErrorCode.DOWNLOAD_FAILED)

/** Failures another browser's cookies may cure. */
private val chromeCodes = setOf(
    DownloadErrorCode.COOKIE_ACCESS,
    DownloadErrorCode.COOKIE_ACCESS_SAFARI,
    DownloadErrorCode.BROWSER_RUNNING,
    DownloadErrorCode.LOGIN_REQUIRED,
)

/**
 * [failedItemName] names the failed item by its file name or id; with no such item the newest
 * failed download is shown, and with none of those the failed link check.
 */
@Composable
fun FailurePromptDialog(
    strings: Strings,
    downloads: List<DownloadItem>,
    videoQueryResult: VideoQueryResult?,
    failedItemName: String?,
    onDismiss: () -> Unit,
) {
    val failed = downloads.filter { it.state is DownloadState.Error }
    val item = failed.firstOrNull { it.fileName == failedItemName || it.id == failedItemName }
        ?: failed.maxByOrNull { it.createdAtEpochMs }
    val error = item?.state as? DownloadState.Error
    val queryError = videoQueryResult as? VideoQueryResult.Error

    val name = failedItemName?.takeIf { it.isNotBlank() } ?: item?.fileName?.takeIf { it.isNotBlank() } ?: item?.url
    val code = error?.code ?: queryError?.code
    val message = when {
        error != null -> errorText(strings, error)
        queryError != null -> queryError.code?.let { DownloadErrorText.of(it, strings.language) } ?: queryError.message
        else -> null
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(strings.downloadFailed) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                name?.let { Text(it, fontWeight = FontWeight.Medium) }
                message?.let { Text(it, color = svd.danger, style = MaterialTheme.typography.bodySmall) }
                if (code == null || code in refererCodes) {
                    if (item?.referer.isNullOrBlank()) Text(strings.refererHint, style = MaterialTheme.typography.bodySmall)
                }
                if (code in chromeCodes) Text(strings.useChrome, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(strings.ok) } },
    )
}
