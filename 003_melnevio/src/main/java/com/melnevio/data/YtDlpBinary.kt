package com.melnevio.data

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Resolves the yt-dlp binary the app should run: either the copy bundled with the
 * installed release, or a user-updated override.
 *
 * The override lives in a per-user directory. We take whichever of the two is newer;
 * when versions can't be determined we fall back to the bundled copy.
 */
object YtDlpBinary {
    /**
     * The check lowercases "os.name" and matches a substring, so "Windows 11" and "Mac OS X" both
     * match.
     */
    private val isWindows = System.getProperty("os.name").lowercase().contains("windows")
    private val isMac = System.getProperty("os.name").lowercase().contains("mac")

    /**
     * The cached result only applies to the bundlePath it was resolved for; resolvedOnce tells a
     * cached null apart from "not yet resolved".
     */
    @Volatile private var resolvedPath: String? = null
    @Volatile private var resolvedForBundle: String? = null
    @Volatile private var resolvedOnce = false
    // Cached bundle version, so `yt-dlp --version` on the bundled binary runs only once.
    @Volatile private var bundleVersionCache: String? = null

    /** Platform binary file name. */
    fun binaryName(): String = if (isWindows) "yt-dlp.exe" else "yt-dlp"

    /** Directory holding the updatable override binary (SVD/bin). */
    fun overrideDir(): File {
        val home = System.getProperty("user.home")
        return if (isMac) {
            File(home, "Library/Application Support/SVD/bin")
        } else if (isWindows) {
            // If LOCALAPPDATA is unset, it falls back to the usual AppData\Local under the home
            // directory.
            val local = System.getenv("LOCALAPPDATA") ?: File(home, "AppData\\Local").path
            File(local, "SVD\\bin")
        } else {
            File(home, ".local/share/SVD/bin")
        }
    }

    fun overrideFile(): File = File(overrideDir(), binaryName())

    // Sidecar recording the installed override version, so the override binary
    // doesn't have to be run to learn it.
    private fun versionFile(): File = File(overrideDir(), "version.txt")

    /**
     * Clears every cache, including the bundle version, so the next resolve() probes and picks
     * again.
     */
    fun invalidate() {
        resolvedOnce = false
        resolvedPath = null
        resolvedForBundle = null
        bundleVersionCache = null
    }

    /** Record the version freshly downloaded into the override (or clear it). */
    fun recordInstalledVersion(version: String?) {
        runCatching {
            overrideDir().mkdirs()
            // A null or blank version deletes the sidecar, so overrideVersion() falls back to
            // running the binary.
            if (version.isNullOrBlank()) versionFile().delete()
            else versionFile().writeText(version.trim())
        }
    }

    /**
     * The override's version: the cached value written when it was installed.
     * Only falls back to executing it if no cached value exists.
     */
    fun overrideVersion(): String? {
        if (!overrideFile().exists()) return null
        val cached = runCatching {
            versionFile().takeIf { it.exists() }?.readText()?.trim()
        }.getOrNull()
        // A blank sidecar counts as missing.
        return if (!cached.isNullOrBlank()) cached else readVersion(overrideFile().absolutePath)
    }

    /**
     * Resolve the binary to use given precomputed facts:
     * neither → null; only one → it; both but a version can't be read → bundled;
     * both → the override if its version is newer, else bundled.
     */
    internal fun pickPath(
        bundlePath: String?,
        bundleVersion: String?,
        overridePath: String?,
        overrideVersion: String?,
    ): String? = when {
        overridePath == null -> bundlePath
        bundlePath == null -> overridePath
        // If either version can't be read, the bundled copy is preferred rather than guessing.
        overrideVersion == null || bundleVersion == null -> bundlePath
        else -> if (isNewer(overrideVersion, bundleVersion)) overridePath else bundlePath
    }

    /** Pick the binary to use: newer of override vs bundled, else whichever exists. */
    fun resolve(bundlePath: String?): String? {
        // A cached path is reused only while its file still exists; a cached null is returned as
        // is, so an override installed later is seen only after invalidate().
        if (resolvedOnce && resolvedForBundle == bundlePath) {
            val cached = resolvedPath
            if (cached == null || File(cached).exists()) return cached
        }
        val override = overrideFile().takeIf { it.exists() }
        // Only version-probe (runs `yt-dlp --version`) when there are actually two candidates.
        val bundleVersion = if (override != null && bundlePath != null)
            // Only a successful read is cached; a failed probe is retried on the next resolve.
            bundleVersionCache ?: readVersion(bundlePath)?.also { bundleVersionCache = it }
        else null
        val chosen = pickPath(bundlePath, bundleVersion, override?.absolutePath, override?.let { overrideVersion() })
        // Sets the execute bit for all users (ownerOnly = false) when the chosen file lacks it.
        chosen?.let { val f = File(it); if (f.exists() && !f.canExecute()) f.setExecutable(true, false) }
        resolvedPath = chosen; resolvedForBundle = bundlePath; resolvedOnce = true
        return chosen
    }

    /** True if [candidate] is a strictly newer dotted version than [base]. */
    fun isNewer(candidate: String, base: String): Boolean =
        compareVersions(candidate, base) > 0

    /** Compare two dotted numeric versions. */
    fun compareVersions(a: String, b: String): Int {
        val pa = parseVersionParts(a)
        val pb = parseVersionParts(b)
        val len = maxOf(pa.size, pb.size)
        for (i in 0 until len) {
            // Missing parts count as 0, so "2024.1" equals "2024.1.0"; "2024.10.7" vs "2024.9.30"
            // is positive because 10 > 9.
            val diff = (pa.getOrNull(i) ?: 0).compareTo(pb.getOrNull(i) ?: 0)
            if (diff != 0) return diff
        }
        return 0
    }

    /** Run `<binary> --version` with a timeout; last non-blank line is the version. */
    fun readVersion(path: String): String? = try {
        val proc = ProcessBuilder(listOf(path, "--version")).redirectErrorStream(true).start()
        // Capture output async — bounded read so a hung/slow yt-dlp can't hang us.
        val outFuture = CompletableFuture.supplyAsync {
            // Draining output on another thread keeps a full pipe from blocking the process before
            // waitFor returns.
            runCatching { proc.inputStream.bufferedReader().readText() }.getOrDefault("")
        }
        if (!proc.waitFor(15, TimeUnit.SECONDS)) { proc.destroyForcibly(); null }
        else if (proc.exitValue() == 0)
            // stderr is merged in, so the last non-blank line is used; a get() timeout is caught
            // and gives null.
            outFuture.get(5, TimeUnit.SECONDS).lines().lastOrNull { it.isNotBlank() }?.trim()
        else null
    } catch (_: Exception) { null }

    /**
     * Each part keeps its leading digits: "2024.08.06" gives [2024, 8, 6], "2rc3" gives 2, and a
     * part with no leading digit gives 0.
     */
    private fun parseVersionParts(v: String): List<Int> =
        v.trim().split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
}
