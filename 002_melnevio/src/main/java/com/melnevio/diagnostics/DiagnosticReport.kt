/*
 * Turns the rotating debug logs and an optional GC log tail into one gzip upload body headed by a
 * single line. build reads each log file oldest first and scrubs cookie values with
 * redactLegacySecrets. It then appends the GC tail, and joinLogs keeps only the newest bytes so
 * that header plus logs stay within the byte cap. headerLine is measured in both its plain and
 * truncated forms so the cap can allow for whichever header ends up used.
 */
package com.melnevio.diagnostics

import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.zip.GZIPOutputStream

/**
 * Assembles the gzip-compressed diagnostic report.
 *
 *  - Input: the rotating debug `.log` files plus the tail of the GC log.
 *  - Scope: chronological join of the debug logs (oldest→newest), then keep
 *    only the trailing [MAX_PLAIN_BYTES] — the uncompressed hard cap.
 *  - One gzip stream always.
 *  - Secrets are scrubbed: legacy `cookie=<names>` download-activity details,
 *    yt-dlp "skipping cookie file entry …" raw values, and curl `> cookie:`
 *    / `< set-cookie:` header lines.
 */
object DiagnosticReport {
    /**
     * Cap on the uncompressed body, header included: 20,971,520 bytes.
     */
    const val MAX_PLAIN_BYTES = 20 * 1024 * 1024
    const val MAX_NOTE_CHARS = 500
    const val SUPPORT_EMAIL = "support@diagnostics.example"

    /** Oldest first (rotation renames .1 → .log, both can exist). */
    private val LOG_NAMES = listOf("svd-debug.1.log", "svd-debug.log")

    /**
     * plainSize counts the header and log bytes before compression.
     */
    class Built(val gzip: ByteArray, val plainSize: Int, val truncated: Boolean)

    fun headerLine(
        appVersion: String,
        os: String,
        sentAt: Instant,
        deviceId: String,
        truncated: Boolean,
    ): String {
        // Truncating to whole seconds keeps ISO_INSTANT from printing a fractional part.
        val sent = DateTimeFormatter.ISO_INSTANT.format(sentAt.truncatedTo(ChronoUnit.SECONDS))
        val base = "# SVD diagnostic report | app=$appVersion | os=$os | sent=$sent | device=$deviceId"
        return if (truncated) "$base | truncated=true" else base
    }

    /** `svd-debug.1.log` + `svd-debug.log` present in [logDir], in chronological order. */
    fun logFilesInOrder(logDir: File): List<File> =
        LOG_NAMES.map { File(logDir, it) }.filter { it.isFile }

    class Joined(val bytes: ByteArray, val truncated: Boolean)

    /**
     * Joins the raw log fragments and keeps only the newest [maxBytes]. A cut
     * mid-record is realigned at the next newline so the report never starts
     * with a partial log record.
     */
    fun joinLogs(parts: List<ByteArray>, maxBytes: Int): Joined {
        val out = ByteArrayOutputStream()
        for (p in parts) {
            out.write(p)
            // The added newline stops the next part's first record from being glued onto this
            // part's last line.
            if (p.isNotEmpty() && p.last() != '\n'.code.toByte()) out.write('\n'.code)
        }
        val all = out.toByteArray()
        if (all.size <= maxBytes) return Joined(all, truncated = false)
        /**
         * Example: parts "ab\n" and "cd" join to "ab\ncd\n" (6 bytes), and with maxBytes 4 the cut
         * starts at index 2.
         */
        var start = all.size - maxBytes.coerceAtLeast(0)
        /**
         * Realign only when the cut lands mid-record. In the example the byte before index 2 is
         * 'b', so the newline at index 2 moves start to 3 and the result is "cd\n", shorter than
         * maxBytes. If no newline follows, the partial record is kept.
         */
        if (start > 0 && all[start - 1] != '\n'.code.toByte()) {
            val nl = (start until all.size).firstOrNull { all[it] == '\n'.code.toByte() }
            if (nl != null) start = nl + 1
        }
        return Joined(all.copyOfRange(start, all.size), truncated = true)
    }

    /**
     * Best-effort secret scrub over log bytes (Latin-1 view keeps the
     * byte round-trip safe for non-UTF-8 log content).
     */
    fun redactLegacySecrets(bytes: ByteArray): ByteArray {
        // Latin-1 maps each byte to one char and back, so bytes outside the replaced spans return
        // unchanged.
        val text = String(bytes, Charsets.ISO_8859_1)
        // Every pattern below needs "cookie" in the text, so input without it returns the same
        // array.
        if (!text.contains("ookie", ignoreCase = true)) return bytes // no cookie residue → no edit
        // Each replacement keeps group 1, the prefix before the secret, and swaps only the value.
        val replaced = text
            .replace(legacyCookie) { it.groupValues[1] + "cookie=<redacted>" }
            .replace(curlCookieHeader) { it.groupValues[1] + " <redacted>" }
            .replace(ytdlpCookieEntry) { it.groupValues[1] + "<redacted>" }
        return replaced.toByteArray(Charsets.ISO_8859_1)
    }

    /**
     * Assembles the gzip upload body from [logDir] (svd-debug*.log files plus a
     * GC tail). Always single-stream gzip; the uncompressed body is capped at
     * [maxPlainBytes].
     */
    fun build(
        logDir: File,
        appVersion: String,
        os: String,
        sentAt: Instant,
        deviceId: String,
        maxPlainBytes: Int = MAX_PLAIN_BYTES,
    ): Built {
        val parts = buildList {
            for (f in logFilesInOrder(logDir)) {
                // A file that fails to read is skipped, and the report is built from the rest.
                runCatching { add(redactLegacySecrets(f.readBytes())) }
            }
            // The GC tail goes last, so truncation drops it only after all older log data.
            HeapDiagnostics.gcLogTail(logDir)?.let { tail ->
                add("# --- svd-gc.log (tail) ---\n".toByteArray() + tail)
            }
        }
        // First join assuming the plain header; if that truncates, re-join with room
        // for the longer truncated header so the total still fits the cap.
        val plainHeaderLen = (headerLine(appVersion, os, sentAt, deviceId, false) + "\n").toByteArray().size
        val cutHeaderLen = (headerLine(appVersion, os, sentAt, deviceId, true) + "\n").toByteArray().size
        // The log budget excludes the header. Example: with a cap of 100 and a 60-byte plain
        // header, the logs get 40 bytes. If that truncates, the header grows by " |
        // truncated=true" (17 bytes), so the re-join gets 23.
        var joined = joinLogs(parts, maxPlainBytes - plainHeaderLen)
        val header = if (joined.truncated) {
            joined = joinLogs(parts, maxPlainBytes - cutHeaderLen)
            (headerLine(appVersion, os, sentAt, deviceId, true) + "\n").toByteArray()
        } else {
            (headerLine(appVersion, os, sentAt, deviceId, false) + "\n").toByteArray()
        }
        val gz = ByteArrayOutputStream()
        // use closes the gzip stream, which writes its trailer before gz is read on the next line.
        GZIPOutputStream(gz).use { it.write(header); it.write(joined.bytes) }
        return Built(gz.toByteArray(), header.size + joined.bytes.size, joined.truncated)
    }

    /**
     * On "/download received: " lines, redacts the cookie= value up to " isLive=" or line end,
     * leaving values that start with "none " or "present(".
     */
    private val legacyCookie = ("(?dm)^(.*/download received: .*? )cookie=(?!none |present\\()[^\\n]*?" +
        "(?= isLive=|\$)").toRegex()
    /**
     * Keeps everything through the colon after "skipping cookie file entry" and redacts the rest
     * of the line.
     */
    private val ytdlpCookieEntry = ("(?dmi)(skipping cookie file entry[^\\n]*?: ).*\$").toRegex()
    /**
     * Blanks the value of "> cookie:" and "< set-cookie:" header lines, in any case.
     */
    private val curlCookieHeader = ("(?dmi)^(.*?[<>] (?:set-)?cookie:).*\$").toRegex()
}
