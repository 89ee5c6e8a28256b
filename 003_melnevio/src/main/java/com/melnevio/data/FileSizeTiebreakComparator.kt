package com.melnevio.data

import com.melnevio.domain.VideoFormat

/**
 * Tiebreaker comparator that breaks ties between formats using file size (larger first).
 * Wraps another comparator for the primary sort, then uses the numeric part of the
 * file size to order formats with identical primary sort keys.
 */
class FileSizeTiebreakComparator(
    private val previous: Comparator<VideoFormat>,
) : Comparator<VideoFormat> {
    override fun compare(a: VideoFormat, b: VideoFormat): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        val aSize = fileSizeValue(a)
        val bSize = fileSizeValue(b)
        return compareValues(bSize, aSize) // larger file first
    }

    /**
     * Units are stripped and only the number is compared: "12.5MiB" gives 12.5. A missing or
     * unparseable size gives 0.0 and sorts last.
     */
    private fun fileSizeValue(f: VideoFormat): Double {
        val raw = f.fileSize ?: return 0.0
        return raw.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 0.0
    }
}
