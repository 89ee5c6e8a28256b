/*
 * Passes URL clipboard content from a flow on to the view model's detected-URL flow.
 */
package com.melnevio.presentation

import com.melnevio.data.ClipboardContent
import kotlinx.coroutines.flow.FlowCollector

internal class ClipboardUrlCollector(
    private val viewModel: MainViewModel
) : FlowCollector<ClipboardContent> {
    // Relays clipboard URLs only while clipboard monitoring is enabled.
    override suspend fun emit(content: ClipboardContent) {
        // Other content kinds are dropped, and the flag is read again at each emission.
        if (content is ClipboardContent.Url && viewModel._clipboardMonitorEnabled.value) {
            viewModel._detectedClipboardUrl.emit(content.url)
        }
    }
}
