package com.melnevio.data

import com.melnevio.domain.VideoFormat

/**
 * Tiebreaker comparator that breaks ties between formats using file size (larger first).
 * Wraps another comparator for the primary sort, then uses the file size, read with its unit,
 * to order formats with identical primary sort keys.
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
     * The number is scaled by its unit, so sizes in different units compare as bytes: "12.5MiB"
     * gives 12.5 × 1024², "12.5MB" 12.5 × 1000². A missing or unparseable size gives 0.0 and sorts last.
     */
    private fun fileSizeValue(f: VideoFormat): Double {
        val raw = f.fileSize ?: return 0.0
        val number = raw.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: return 0.0
        val unit = raw.filter { it.isLetter() }.uppercase()
        val power = "KMGT".indexOf(unit.firstOrNull() ?: ' ') + 1
        return number * Math.pow(if ("IB" in unit) 1024.0 else 1000.0, power.toDouble())
    }
}
