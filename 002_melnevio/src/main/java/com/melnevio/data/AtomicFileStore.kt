/*
 * Keeps text state on disk so that a crash mid-write leaves either the old or the new contents,
 * never a mix. Writers go through writeStream, which first copies the current file to the .bak
 * sibling when it is trusted or parses, then fills a temp file, syncs it and moves it over the
 * target. The written ledger links successive writes, so a stamp recorded after one commit lets
 * the next write skip re-parsing. Reads fall back to the backup and copy it back over a bad
 * primary.
 */
package com.melnevio.data

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Crash-safe writes for on-disk text state.
 *
 * Each write goes to a temp file in the same directory, is flushed and `FileDescriptor.sync()`ed
 * before the close, and then replaces the target with `Files.move(ATOMIC_MOVE, REPLACE_EXISTING)`.
 * If the filesystem refuses `ATOMIC_MOVE`, a plain `REPLACE_EXISTING` move is used instead of
 * dropping the write. The previous good contents are kept at [backupOf] so [read] can fall back to them.
 */
object AtomicFileStore {

    /** Sibling backup file: `<name>.bak` in the same directory as [file]. */
    fun backupOf(file: File): File = File(file.parentFile, file.name + ".bak")

    /**
     * Atomically replaces [file]'s contents with [text] (UTF-8), keeping the prior contents at
     * [backupOf] when they are known to be good.
     *
     * [parse] is used to check that the PREVIOUS on-disk contents are readable before they are copied
     * over the backup, so an unreadable file never replaces a good backup.
     */
    @Synchronized
    fun <T> write(file: File, text: String, parse: (String) -> T) =
        writeStream(file, parse) { it.write(text.toByteArray(Charsets.UTF_8)) }

    /**
     * Raw-bytes variant of [write]: [body] writes into the buffered temp stream, which is then synced
     * and moved over [file] exactly as in [write].
     */
    @Synchronized
    fun <T> writeStream(file: File, parse: (String) -> T, body: (OutputStream) -> Unit) {
        val dir = file.parentFile
        if (dir != null) dir.mkdirs()
        val key = file.absolutePath
        // A file whose (length, mtime) matches what this process last committed is trusted without
        // re-parsing; anything else must pass [parse] before it may overwrite the backup.
        val trust = stamp(file)
        // A missing file stamps as (0, 0) and is skipped by exists(). For example, if the last
        // commit recorded (120, T) and the file still shows 120 bytes at mtime T, it is copied to
        // the backup unread, while a changed length or mtime forces a parse first.
        if (file.exists() && (written[key] == trust || isValid(file, parse)))
            Files.copy(file.toPath(), backupOf(file).toPath(), StandardCopyOption.REPLACE_EXISTING)
        val tmp = File.createTempFile("${file.name}.", ".tmp", file.parentFile)
        try {
            FileOutputStream(tmp).use { out ->
                val buf = BufferedOutputStream(out, 64 * 1024)
                body(buf)
                buf.flush()
                // Syncing before the close and the move makes the bytes durable before the rename
                // exposes them, so a crash cannot leave the target naming data that never reached
                // the disk.
                out.fd.sync()
            }
            moveReplacing(tmp, file)
            // The stamp is taken after the move, from the target itself, so the next write
            // recognises exactly these bytes.
            written[key] = stamp(file)
        } finally {
            // If body, sync or the move throws, the target and the ledger stay as they were and
            // the temp file is removed.
            tmp.delete()   // no-op after a successful move
        }
    }

    /**
     * In-process commit ledger: absolute path → (length, mtime) of whatever the last write put on
     * disk. Lets [writeStream] skip the [parse] probe for bytes this process committed itself.
     * The map starts empty in every process, so the first write of a file always runs the probe.
     */
    private val written = HashMap<String, Pair<Long, Long>>()

    private fun stamp(file: File): Pair<Long, Long> = file.length() to file.lastModified()

    /** Test seam: clears the commit ledger. */
    @Synchronized
    internal fun forgetTrustedForTest() = written.clear()

    /**
     * Parses [file], or — when it is unreadable — the copy at [backupOf], which then replaces [file].
     * A corrupt primary is first copied aside as `<name>.corrupt-<millis>` so its bytes aren't lost.
     * Returns `null` when neither the file nor its backup can be parsed.
     */
    @Synchronized
    fun <T> read(file: File, parse: (String) -> T): T? {
        if (file.exists()) {
            try {
                return parse(file.readText())
            } catch (e: Exception) {
                // The millisecond suffix keeps each corrupt copy distinct; the copy runs without
                // REPLACE_EXISTING and any failure is swallowed, so recovery from the backup still
                // goes ahead.
                val aside = File(file.parentFile, "${file.name}.corrupt-${System.currentTimeMillis()}")
                runCatching { Files.copy(file.toPath(), aside.toPath()) }
                DebugLog.log("persist", "${file.name} unreadable (${file.length()} bytes, ${e.javaClass.simpleName}) → kept as ${aside.name}")
            }
        }
        val bak = backupOf(file)
        if (!bak.exists()) return null
        return try {
            val value = parse(bak.readText())
            // Copying the backup back lets the next read succeed from the primary; the ledger is
            // not updated here, so the next write will still probe the restored file with parse.
            Files.copy(bak.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            DebugLog.log("persist", "${file.name} restored from ${bak.name}")
            value
        } catch (e: Exception) {
            DebugLog.log("persist", "${bak.name} unreadable too (${e.javaClass.simpleName})")
            null
        }
    }

    /** True when [parse] accepts the current contents of [file] without throwing. */
    private fun isValid(file: File, parse: (String) -> Any?): Boolean =
        runCatching { parse(file.readText()) }.isSuccess

    /** See the class doc — ATOMIC_MOVE first, plain REPLACE_EXISTING only if the filesystem refuses it. */
    private fun moveReplacing(from: File, to: File) {
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: AtomicMoveNotSupportedException) {
            // This fallback still replaces the target, but without the atomic guarantee.
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
