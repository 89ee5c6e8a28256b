package com.melnevio.presentation

import com.melnevio.data.YtDlpDownloader

/**
 * Converts a finished `.ts` recording to MP4 ([partStarts]: where a watch session's later parts start).
 * Returns the result on success, otherwise null.
 */
fun finalizeRecordingMp4(tsPath: String, partStarts: List<Long> = emptyList()): String? =
    runCatching { YtDlpDownloader().finalizeRecordingToMp4(tsPath, partStarts) }.getOrNull()
