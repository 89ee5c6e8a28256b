package com.melnevio.presentation

import com.melnevio.data.YtDlpDownloader

/**
 * Converts a finished `.ts` recording to MP4.
 * Returns the result on success, otherwise null.
 */
fun finalizeRecordingMp4(tsPath: String): String? =
    runCatching { YtDlpDownloader().finalizeRecordingToMp4(tsPath) }.getOrNull()
