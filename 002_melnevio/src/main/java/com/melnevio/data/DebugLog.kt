/*
 * The debug log: timestamped lines appended to svd-debug.log in the logs folder of the per-user
 * SVD folder (beside yt-dlp's override folder). When the file passes MAX_BYTES it is renamed to
 * svd-debug.1.log, replacing the older one, as DiagnosticReport expects.
 */
package com.melnevio.data

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object DebugLog {
    const val MAX_BYTES = 5L * 1024 * 1024
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    /** Read at each call, so a changed user.home (tests) moves the log with it. */
    val dir: File get() = File(YtDlpBinary.overrideDir().parentFile, "logs")
    val path: File get() = File(dir, "svd-debug.log")

    @Synchronized
    fun log(tag: String, message: String) {
        val line = "${LocalDateTime.now().format(stamp)} [$tag] $message\n"
        runCatching {
            val file = path
            file.parentFile.mkdirs()
            if (file.length() > MAX_BYTES) {
                val old = File(file.parentFile, "svd-debug.1.log")
                old.delete()
                file.renameTo(old)
            }
            file.appendText(line)
        }
    }

    /** [s] cut to [max] characters for a log line, "null" when absent. */
    fun brief(s: String?, max: Int): String = when {
        s == null -> "null"
        s.length <= max -> s
        else -> s.take(max) + "…(${s.length})"
    }
}
