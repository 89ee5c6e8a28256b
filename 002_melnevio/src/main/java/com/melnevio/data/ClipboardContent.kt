/*
 * What the system clipboard holds, as clipboard detection sees it, and the polling flow that
 * reports each change. Only a lone http(s) link counts as a URL; any other text is Text.
 */
package com.melnevio.data

import java.awt.HeadlessException
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

sealed interface ClipboardContent {
    data class Url(val url: String) : ClipboardContent
    data class Text(val text: String) : ClipboardContent
    data object Empty : ClipboardContent
}

private val LONE_HTTP_URL = Regex("^https?://\\S+$", RegexOption.IGNORE_CASE)

/** Blank or absent text is Empty; one http(s) link, surrounding whitespace trimmed, is a Url. */
fun classifyClipboardText(text: String?): ClipboardContent {
    val trimmed = text?.trim().orEmpty()
    return when {
        trimmed.isEmpty() -> ClipboardContent.Empty
        LONE_HTTP_URL.matches(trimmed) -> ClipboardContent.Url(trimmed)
        else -> ClipboardContent.Text(trimmed)
    }
}

/**
 * Reads the system clipboard every [pollMs] and emits its content whenever it changes, starting
 * with what it holds now. A poll that cannot reach the clipboard (headless, or held by another
 * program) is skipped.
 */
fun clipboardContents(pollMs: Long = 1000): Flow<ClipboardContent> = flow {
    while (true) {
        readClipboard()?.let { emit(it) }
        delay(pollMs)
    }
}.distinctUntilChanged().flowOn(Dispatchers.IO)

/** Null when the clipboard could not be read this time. */
private fun readClipboard(): ClipboardContent? = try {
    val clipboard = Toolkit.getDefaultToolkit().systemClipboard
    if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
        classifyClipboardText(clipboard.getData(DataFlavor.stringFlavor) as? String)
    } else {
        ClipboardContent.Empty
    }
} catch (e: HeadlessException) {
    null
} catch (e: IllegalStateException) {
    null
} catch (e: IOException) {
    null
}
