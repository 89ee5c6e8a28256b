/*
 * Chooses how yt-dlp gets cookies for a download and owns the temporary cookie file when one is
 * written. The companion's build checks its gates in order: extension allowed, a Chromium browser
 * on Windows, and jar cookies for the URLs. It then writes those cookies in Netscape form to a new
 * private file, and any failure falls back to forwarding the browser. Only the file path keeps a
 * file, which close deletes. willUseExtensionCookies repeats the gates without writing, and
 * cleanupLeftovers sweeps the shared temp directory.
 */
package com.melnevio.data

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

/**
 * Builds the yt-dlp cookie arguments for a download, and owns any temporary cookie file.
 *
 * By default it forwards the browser (`--cookies-from-browser X`) and yt-dlp reads the cookies
 * itself. On Windows for a Chromium browser, when extension cookies are allowed and available,
 * yt-dlp is instead handed a pre-exported Netscape cookie file (`--cookies FILE`) of what the
 * extension read. Otherwise the browser path is used.
 *
 * Use as `CookieArgs.build(...).use { it.args }` so the temp file is deleted afterwards.
 */
class CookieArgs private constructor(val args: List<String>, private val file: File?) : AutoCloseable {

    // Exposed so callers can react to the extension path specifically.
    val usesExtensionCookies: Boolean get() = file != null

    /**
     * When delete fails but the file is still there, deletion is put off until JVM exit; a file
     * already gone is left alone, so a second close does nothing.
     */
    override fun close() {
        file?.let { f -> if (!f.delete() && f.exists()) f.deleteOnExit() }
    }

    companion object {
        /**
         * Read once when the companion initialises and used as the default for every isWindows
         * parameter, which tests can override.
         */
        private val isWindowsOs =
            System.getProperty("os.name").lowercase().contains("windows")

        // Chromium-family browsers for which extension cookies are preferred on Windows.
        // Matches both the bare browser ("chrome") and a profile form ("chrome:Default").
        private val CHROMIUM = setOf("chrome", "chromium", "edge", "brave", "opera", "vivaldi", "whale")

        /**
         * Lazy, so the temp-dir property is read only when a default directory is needed; build
         * and cleanupLeftovers share it.
         */
        private val defaultDir: File by lazy { File(System.getProperty("java.io.tmpdir"), "svd-cookies") }

        /**
         * Sweeps leftover cookie temp files in [dir] that are older than [minAgeMs], so that no
         * in-flight download still needs them. Returns how many files were removed.
         */
        fun cleanupLeftovers(
            dir: File = defaultDir,
            minAgeMs: Long = 2 * 60_000L,
            now: Long = System.currentTimeMillis(),
        ): Int {
            // listFiles gives null when the directory is missing, which becomes an empty list and
            // a result of 0. With the defaults, a file last modified 150000 ms before now is
            // removed, while one exactly 120000 ms old is kept because the test is strict.
            val stale = dir.listFiles()
                ?.filter { it.isFile && now - it.lastModified() > minAgeMs }
                .orEmpty()
            var removed = 0
            // Files that fail to delete are not counted, so the result can be smaller than the
            // stale list.
            for (f in stale) if (f.delete()) removed++
            if (removed > 0) DebugLog.log("cookies", "removed leftover cookie files: $removed")
            return removed
        }

        // Extension cookies are preferred only for Chromium-family browsers on Windows.
        fun prefersExtensionCookies(browser: String, isWindows: Boolean = isWindowsOs): Boolean =
            isWindows && browser.lowercase().substringBefore(':') in CHROMIUM

        // The jar (extension cookies) is only fed to yt-dlp on Windows.
        val acceptsExtensionCookies: Boolean get() = isWindowsOs

        // Whether build() would take the extension path for this download (same gates) — without
        // building the file.
        fun willUseExtensionCookies(
            urls: List<String>,
            browser: String,
            jar: ExtensionCookieJar = ExtensionCookieJar.shared,
            isWindows: Boolean = isWindowsOs,
            allowExtension: Boolean = true,
        ): Boolean = allowExtension && prefersExtensionCookies(browser, isWindows) && jar.cookiesFor(urls).isNotEmpty()

        fun build(
            urls: List<String>,
            browser: String,
            jar: ExtensionCookieJar = ExtensionCookieJar.shared,
            dir: File = defaultDir,
            isWindows: Boolean = isWindowsOs,
            allowExtension: Boolean = true,
        ): CookieArgs {
            // Built up front as the one fallback for every early return and for the catch branch.
            val fromBrowser = CookieArgs(listOf("--cookies-from-browser", browser), null)
            if (!allowExtension || !prefersExtensionCookies(browser, isWindows)) return fromBrowser

            // Looked up before anything touches the disk, so a download with no extension cookies
            // never creates a file.
            val cookies = jar.cookiesFor(urls)
            if (cookies.isEmpty()) {
                DebugLog.log("cookies", "no extension cookies for this download — falling back to browser $browser")
                return fromBrowser
            }
            var created: File? = null
            return try {
                // Any exception while creating or writing the file lands in the catch below, so
                // markUsed is skipped, a file already created is deleted and yt-dlp still gets
                // the browser arguments.
                val f = createPrivateFile(dir).also { created = it }
                f.writeText(ExtensionCookieJar.toNetscape(cookies))
                jar.markUsed(urls)   // record only once the file actually exists for yt-dlp
                DebugLog.log("cookies", "using extension cookies: count=${cookies.size}")
                CookieArgs(listOf("--cookies", f.absolutePath), f)
            } catch (e: Exception) {
                created?.delete()
                DebugLog.log("cookies", "extension cookie file failed: ${e.javaClass.simpleName} — falling back to browser")
                fromBrowser
            }
        }

        /**
         * Creates the directory if needed and returns a new, uniquely named empty file with prefix
         * c and suffix .txt; on POSIX systems owner-only permissions are set as part of creation.
         */
        private fun createPrivateFile(dir: File): File {
            dir.mkdirs()
            val os = System.getProperty("os.name").lowercase()
            // POSIX: create the file 0600 atomically (no umask race). Windows: use the default temp file.
            val path = if (os.contains("windows")) {
                Files.createTempFile(dir.toPath(), "c", ".txt")
            } else {
                Files.createTempFile(
                    dir.toPath(), "c", ".txt",
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")),
                )
            }
            return path.toFile()
        }
    }
}
