/*
 * The problem report body: both debug logs oldest first under one header line, cookie values
 * scrubbed, and the byte cap keeping the newest whole lines.
 */
package com.melnevio.diagnostics

import java.io.File
import java.time.Instant
import java.util.zip.GZIPInputStream
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The report reads its logs from the folder `build` is given, so each test writes
 * `svd-debug.1.log` and `svd-debug.log` into a fresh temporary folder.
 */
class DiagnosticReportTest {
    @TempDir lateinit var dir: File
    /**
     * The instant carries .123 s, but the expected header shows `sent=2025-03-01T10:00:00Z`, so
     * the report drops the fractional seconds.
     */
    private val sentAt = Instant.parse("2025-03-01T10:00:00.123Z")

    /**
     * `Built.gzip` holds the compressed body; this inflates all of it and decodes it as UTF-8 so
     * the assertions can work on plain text.
     */
    private fun text(built: DiagnosticReport.Built) = GZIPInputStream(built.gzip.inputStream()).readBytes().decodeToString()

    @Test
    fun `logs join oldest first under the header with cookie values redacted`() {
        // `svd-debug.1.log` is the older log, and the expected order puts its lines before those
        // of `svd-debug.log`.
        File(dir, "svd-debug.1.log").writeText(
            "old 1\n[ext] /download received: url=https://a.example/v cookie=sid=SECRET1; x=2 isLive=false\n" +
                "[ext] /download received: url=https://a.example/w cookie=none isLive=true\n",
        )
        // The last line has no trailing newline, yet `new 2` must still come out as a line of its
        // own.
        File(dir, "svd-debug.log").writeText(
            "new 1\n> Cookie: sid=SECRET2\n< set-cookie: token=SECRET3; Path=/\n" +
                "WARNING: skipping cookie file entry due to invalid length 3: 'SECRET4\tx'\nnew 2",
        )
        val built = DiagnosticReport.build(dir, "3.0.28", "Linux", sentAt, "dev-1")
        val lines = text(built).lines()

        assertEquals("# SVD diagnostic report | app=3.0.28 | os=Linux | sent=2025-03-01T10:00:00Z | device=dev-1", lines[0])
        // Only the plain marker lines are kept, which checks the order old, then new.
        assertEquals(listOf("old 1", "new 1", "new 2"), lines.filter { it.startsWith("old") || it.startsWith("new") })
        val body = lines.joinToString("\n")
        assertFalse(Regex("SECRET\\d").containsMatchIn(body), body)
        // The whole value `sid=SECRET1; x=2` is replaced, spaces and semicolon included, while the
        // following ` isLive=false` stays intact.
        assertTrue("cookie=<redacted> isLive=false" in body)
        assertTrue("cookie=none isLive=true" in body)
        assertTrue("> Cookie: <redacted>" in body && "< set-cookie: <redacted>" in body)
        // The quoted entry after the length, tab included, is replaced by one marker.
        assertTrue("skipping cookie file entry due to invalid length 3: <redacted>" in body)
        assertFalse(built.truncated)
    }

    @Test
    fun `the cap keeps the newest whole lines and marks the header`() {
        // About 400 lines of roughly 13 bytes each, far beyond the 1000-byte cap.
        File(dir, "svd-debug.1.log").writeText((1..200).joinToString("") { "old line $it\n" })
        File(dir, "svd-debug.log").writeText((1..200).joinToString("") { "new line $it\n" })
        val cap = 1000
        val built = DiagnosticReport.build(dir, "3.0.28", "Linux", sentAt, "dev-1", maxPlainBytes = cap)
        val plain = text(built)

        assertTrue(built.truncated)
        // `plainSize` counts the uncompressed bytes, and it must match the decoded text exactly.
        assertTrue(built.plainSize <= cap && plain.toByteArray().size == built.plainSize)
        // Dropping the final newline keeps `lines()` from ending in an empty string, so `last()`
        // is the last real line.
        val lines = plain.trimEnd('\n').lines()
        assertTrue(lines[0].endsWith(" | truncated=true"))
        // The first body line is a complete `new line N`, so every old line was dropped and no
        // cut-off fragment leads the kept tail.
        assertTrue(Regex("new line \\d+").matches(lines[1]), lines[1])
        assertEquals("new line 200", lines.last())
    }
}
