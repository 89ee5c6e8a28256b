/*
 * Helpers for remuxing a recording. They build a concat list that slices one .ts file into its
 * parts and summarize remux output lines. They also set a time limit and run a free-space test,
 * both sized from the source bytes.
 */
package com.melnevio.data

/**
 * Build the ffmpeg concat-demuxer list that walks the parts of one `.ts` file
 * back-to-back, each entry sliced to the part's byte range
 * (`subfile,,start,<start>,end,<end>,,:<path>`).
 *
 * `boundaries` are the byte offsets where each part after the first starts;
 * `totalSize` closes the last part.
 *
 * Entries are emitted only for parts with `end > start`; empty or backwards
 * ranges are skipped. The list ends with a newline.
 */
fun buildPartConcatList(tsPath: String, boundaries: List<Long>, totalSize: Long): String {
    // Example: boundaries [100, 100, 250] with totalSize 400 give edges 0, 100, 100, 250, 400. The
    // 100 to 100 pair is dropped, which leaves three entries.
    val edges = listOf(0L) + boundaries + totalSize
    // Escape a single-quote in the path so it can't terminate the quoted filename early.
    val escaped = tsPath.replace("'", "'\\''")
    // Each quote becomes quote, backslash-quote, quote: this closes the quoted name, adds a
    // literal quote and reopens it.
    return edges.zipWithNext()
        .filter { (start, end) -> end > start }
        .joinToString("\n", postfix = "\n") { (start, end) ->
            "file 'subfile,,start,$start,end,$end,,:$escaped'"
        }
}

fun summarizeRemuxOutput(lines: List<String>): RemuxOutputSummary {
    val counter = RemuxOutputCounter()
    // Every line goes, in order, to one fresh counter, so counts never carry over between calls.
    lines.forEach(counter::add)
    return counter.summary()
}

/**
 * Timeout for a single remux: 5 min base + 1 min per started GB of source,
 * capped at 1 h.
 */
fun remuxTimeoutSeconds(sourceBytes: Long): Long {
    // This is ceiling division by 2^30, and negative sizes count as 0. Example: 0 bytes gives 0 GB
    // and 300 s, and one byte gives 1 GB and 360 s. From 55 GB on, the 3600 s cap applies.
    val gb = (sourceBytes.coerceAtLeast(0L) + (1L shl 30) - 1) / (1L shl 30)
    return (300L + 60L * gb).coerceAtMost(3600L)
}

/**
 * True when [usableBytes] exceeds [sourceBytes] plus 2 GB of headroom and a
 * 50 MB margin.
 */
fun hasSpaceForRemux(usableBytes: Long, sourceBytes: Long): Boolean =
    usableBytes > sourceBytes + (2L shl 30) + (50L shl 20)
