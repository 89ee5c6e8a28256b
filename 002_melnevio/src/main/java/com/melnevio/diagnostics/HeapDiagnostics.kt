/*
 * Reads JVM diagnostics through the DiagnosticCommand MBean and HotSpot VM options, and the calls
 * that invoke the JVM (enableGcLog, regionSizeMb, histogramLine, disableGcLogForTest) catch their
 * errors and return a Result or null. enableGcLog sends the vmLog arguments built by gcLogArgs,
 * then checks that the log file exists. gcLogTail later reads the rotated files back as one
 * bounded byte array. histogramLine runs gcClassHistogram, and formatHistogram condenses its text
 * with the ROW and TOTAL patterns, className and count. The object holds only constant patterns
 * and tables, so its calls share no mutable state.
 */
package com.melnevio.diagnostics

import com.sun.management.HotSpotDiagnosticMXBean
import java.io.File
import java.io.RandomAccessFile
import java.lang.management.ManagementFactory
import java.util.Locale
import javax.management.ObjectName

/**
 * JVM self-diagnostics over the DiagnosticCommand MBean: an always-on GC log,
 * a heap class histogram parser and a GC-log tail reader. Everything here is
 * best-effort and must never take the process down.
 */
internal object HeapDiagnostics {

    private val DCMD: ObjectName = ObjectName("com.sun.management:type=DiagnosticCommand")

    // `gcClassHistogram` rows: " num: #instances #bytes class.name".
    private val ROW = Regex("""^\s*\d+:\s+(\d+)\s+(\d+)\s+(\S+)""")
    /**
     * Group 1 is the total instance count and group 2 the total bytes, the same order as in ROW.
     */
    private val TOTAL = Regex("""^\s*Total\s+(\d+)\s+(\d+)""")

    private const val HISTOGRAM_TOP = 20

    /**
     * Byte values are divided by this with integer division, so 1.5 MB shows as 1MB.
     */
    private const val MB = 1024L * 1024

    /**
     * Invoke one DiagnosticCommand operation over the platform MBean server
     * and return its console-output string (empty if it returned none).
     */
    private fun dcmd(op: String, vararg args: String): String {
        val server = ManagementFactory.getPlatformMBeanServer()
        // The varargs array goes in as one String[] argument, matching the single String[]
        // signature. A result that is not a String becomes an empty string.
        return server.invoke(DCMD, op, arrayOf<Any>(args), arrayOf(Array<String>::class.java.name)) as? String ?: ""
    }

    // --- Always-on GC log (OOM attribution) ----------------------------------
    //
    // Heap exhaustion is often an allocation/promotion problem the heap counter
    // can't see. This enables a rotated, timestamped JVM GC log so the first
    // occurrence leaves the GC timeline behind.

    /** Base name of the rotated GC log in the diagnostics dir; `.log.N` = older. */
    const val GC_LOG_NAME = "svd-gc.log"

    /** Per-report tail budget: how many bytes of GC log a diagnostic report carries. */
    const val GC_LOG_REPORT_BYTES = 8 * 1024 * 1024

    /** Take a heap histogram every Nth GC-log-bearing status report. */
    const val HISTOGRAM_EVERY_REPORTS = 6

    /**
     * `vmLog` arguments for the GC log in [dir]: GC at `info` plus the G1
     * initiating-heap-occupancy trace, time/uptime/tag decorators, rotated over
     * 4 files of 20 MB.
     */
    fun gcLogArgs(dir: File): Array<String> = arrayOf(
        "output=\"file=" + File(dir, GC_LOG_NAME).absolutePath.replace('\\', '/') + "\"",
        "what=gc=info,gc+ihop=debug",
        "decorators=time,uptimemillis,tags",
        "output_options=filecount=4,filesize=20M",
    )

    /**
     * Enable rotated GC logging into [dir] (the diagnostics folder). Returns the
     * `vmLog` console output on success, or a FAILURE if the output signals a
     * rejection or the log file isn't there afterwards — a silent vmLog rejection
     * would otherwise leave an empty dir that reads as "no GC history" instead of
     * "logging failed".
     */
    fun enableGcLog(dir: File): Result<String> = runCatching {
        // The directory must exist before vmLog can create the file in it. A mkdirs failure is
        // caught by the file check below.
        dir.mkdirs()
        val out = dcmd("vmLog", *gcLogArgs(dir)).trim()
        // Output may look fine while no file appears, so both the text and the file are checked.
        if (looksFailed(out) || !File(dir, GC_LOG_NAME).isFile) {
            // Blank output would make an empty message, so a fixed text stands in.
            throw IllegalStateException(out.ifBlank { "log file not created" })
        }
        out
    }

    /** Whether the `vmLog` output signals a rejected command ("error" or "failed", case-insensitive). */
    internal fun looksFailed(vmLogOutput: String) =
        vmLogOutput.contains("error", true) ||
            vmLogOutput.contains("failed", true)

    /** The G1 heap region size in MB (`G1HeapRegionSize`); `null` when it can't be read. */
    fun regionSizeMb(): Long? =
        runCatching {
            // The option value is a string of bytes, for example 4194304 → 4 MB. A missing or
            // non-numeric value throws, and that becomes null.
            val bytes = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean::class.java)
                .getVMOption("G1HeapRegionSize").value.toLong()
            bytes / MB
        }.getOrNull()

    /** Tests: switch the GC log off again so it doesn't bleed into the next test class. */
    internal fun disableGcLogForTest(dir: File) {
        // The same output argument is reused so the command switches off exactly the output that
        // gcLogArgs opened.
        runCatching { dcmd("vmLog", gcLogArgs(dir)[0], "what=all=off") }
    }

    /**
     * One-line heap class histogram: how long the histogram took, the used heap
     * before and after it, and the [HISTOGRAM_TOP] largest classes.
     */
    fun histogramLine(): Result<String> = runCatching {
        val mem = ManagementFactory.getMemoryMXBean()
        val before = mem.heapMemoryUsage.used
        // Only the dcmd call is timed, and used heap is read on both sides so the line shows any
        // change across it.
        val t0 = System.nanoTime()
        val raw = dcmd("gcClassHistogram")
        val tookMs = (System.nanoTime() - t0) / 1_000_000
        val after = mem.heapMemoryUsage.used
        "heap_top took=${tookMs}ms heap=${before / MB}->${after / MB}MB " + formatHistogram(raw, HISTOGRAM_TOP)
    }

    /** Condense `gcClassHistogram` output to the total and the first [top] rows as `class:MB/count`. */
    fun formatHistogram(raw: String, top: Int): String {
        val rows = ArrayList<String>(top)
        var total = ""
        for (line in raw.lineSequence()) {
            // Every line is tested for the Total row, and the last match wins. Without one, total
            // stays empty and the result starts with "top=".
            TOTAL.find(line)?.let { m ->
                total = "total=${m.groupValues[2].toLong() / MB}MB/${count(m.groupValues[1].toLong())} "
            }
            // Once top rows are collected, scanning goes on only to reach the Total line that
            // follows them.
            if (rows.size < top) {
                val m = ROW.find(line) ?: continue
                // For example, " 1: 1204567 52428800 [B" becomes "byte[]:50MB/1.2M".
                rows += "${className(m.groupValues[3])}:${m.groupValues[2].toLong() / MB}MB/${count(m.groupValues[1].toLong())}"
            }
        }
        return total + "top=" + rows.joinToString(",")
    }

    /**
     * The content of the rotated GC log (`svd-gc.log`, `.log.0`…) as the bounded tail
     * the report carries: the live log first, then the newest rotations, up to
     * [maxBytes] in total, each chunk cut to whole lines and joined oldest-first.
     * Uses random-access reads so it works even with the appender's file handle open.
     * `null` when no GC log exists.
     */
    fun gcLogTail(dir: File, maxBytes: Int = GC_LOG_REPORT_BYTES): ByteArray? {
        // listFiles returns null when dir is missing or is not a directory, and the prefix also
        // admits the rotations like svd-gc.log.0.
        val files = (dir.listFiles { f -> f.isFile && f.name.startsWith(GC_LOG_NAME) } ?: return null)
            .sortedWith(compareByDescending<File> { it.name == GC_LOG_NAME }
                .thenByDescending { it.lastModified() })   // live first, then newest rotation
        if (files.isEmpty()) return null
        val chunks = ArrayList<ByteArray>()
        var left = maxBytes
        for (f in files) {
            // The budget shrinks by each chunk's actual size, which can be smaller than requested
            // once a partial line is dropped.
            if (left <= 0) break
            // An unreadable file is skipped, and its budget passes to the next file.
            val c = runCatching { readTail(f, left) }.getOrNull() ?: continue
            chunks += c
            left -= c.size
        }
        if (chunks.isEmpty()) return null
        // Oldest-first → newest-last, no separators.
        return chunks.asReversed().fold(ByteArray(0)) { acc, b -> acc + b }
    }

    /** Last up to [max] bytes of [f] as lines-aligned bytes (skips a leading partial line). */
    private fun readTail(f: File, max: Int): ByteArray =
        RandomAccessFile(f, "r").use { raf ->
            val len = raf.length()
            // The value fits in an Int because it never exceeds max.
            val n = minOf(len, max.toLong()).toInt()
            val buf = ByteArray(n)
            raf.seek(len - n)
            raf.readFully(buf)
            // When the whole file fits, nothing is trimmed, since the first line is complete.
            if (n.toLong() == len) {
                buf
            } else {
                // With max 8 over "aaa\nbbb\nccc\n", the window "\nbbb\nccc\n" starts at the
                // newline and yields "bbb\nccc\n". A window without a newline yields nothing.
                val nl = buf.indexOf('\n'.code.toByte())
                if (nl < 0) ByteArray(0) else buf.copyOfRange(nl + 1, n)
            }
        }

    /**
     * Maps single-letter JVM type descriptors to their Java names.
     */
    private val PRIMITIVE = mapOf(
        'B' to "byte", 'C' to "char", 'I' to "int", 'J' to "long",
        'S' to "short", 'Z' to "boolean", 'F' to "float", 'D' to "double",
    )

    /** JVM binary name → Java-readable: `[B`→`byte[]`, `[Ljava.lang.Object;`→`java.lang.Object[]`. */
    fun className(raw: String): String {
        var dims = 0
        // Each leading '[' adds one array dimension, so "[[I" gives dims 2, elem "I" and then
        // "int[][]".
        while (dims < raw.length && raw[dims] == '[') dims++
        if (dims == 0) return raw
        val elem = raw.substring(dims)
        val base = when {
            elem.startsWith("L") && elem.endsWith(";") -> elem.substring(1, elem.length - 1)
            // An unknown single letter stays as it is.
            elem.length == 1 -> PRIMITIVE[elem[0]] ?: elem
            else -> elem
        }
        return base + "[]".repeat(dims)
    }

    /** Instance counts as compact SI prefixes (1_204_567→1.2M, 8_400→8k). */
    private fun count(n: Long): String = when {
        // Locale.ROOT keeps the decimal point a dot, so 1_204_567 gives "1.2M".
        n >= 1_000_000 -> "%.1fM".format(Locale.ROOT, n / 1e6)
        // Integer division truncates, so 8_999 shows as "8k".
        n >= 1_000 -> "${n / 1_000}k"
        else -> n.toString()
    }

}
