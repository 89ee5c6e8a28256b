/*
 * Forwards clipboard URLs into the view model's detected-URL flow only while monitoring is
 * enabled, and other content is ignored.
 */
package com.melnevio.presentation

import com.melnevio.data.ClipboardContent
import kotlinx.coroutines.flow.FlowCollector

private class ClipboardUrlCollector(private val viewModel: MainViewModel) : FlowCollector<ClipboardContent> {
    override suspend fun emit(value: ClipboardContent) {
        if (value is ClipboardContent.Url && viewModel._clipboardMonitorEnabled.value) viewModel._detectedClipboardUrl.emit(value.url)
    }
}
