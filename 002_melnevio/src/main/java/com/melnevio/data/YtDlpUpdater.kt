/*
 * Keeps yt-dlp current. Site changes break yt-dlp's extractors, and its error texts then say so
 * (isUpdateNeeded). The newest release is read from the releases address in the system property
 * svd.ytdlp.url (default yt-dlp's GitHub releases): `<base>/latest` redirects to `<base>/tag/<v>`,
 * and `<base>/download/<v>/<asset>` is the program for this platform. update installs it as the
 * per-user override that YtDlpBinary prefers when it is newer.
 */
package com.melnevio.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** [version] on success; otherwise [error], and [canReDownload] when a fresh copy may help. */
data class YtDlpUpdateResult(val version: String?, val error: String?, val canReDownload: Boolean)

object YtDlpUpdater {
    private val baseUrl: String
        get() = (System.getProperty("svd.ytdlp.url") ?: "https://github.com/yt-dlp/yt-dlp/releases").trimEnd('/')

    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    private val downloads = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /**
     * What yt-dlp prints when its extractors no longer match a site and a newer release is needed.
     * Not "please report this issue … yt-dlp -U": yt-dlp appends that to any unexpected error, a 404 too.
     */
    private val outdatedSigns = listOf(
        "unable to extract",
        "nsig extraction failed",
        "signature extraction failed",
        "please update",
    )

    fun isUpdateNeeded(message: String): Boolean {
        val m = message.lowercase()
        return outdatedSigns.any { m.contains(it) }
    }

    /** True when a newer yt-dlp than the one in use is released; null when either is unknown. */
    suspend fun isUpdateAvailable(): Boolean? = withContext(Dispatchers.IO) {
        val latest = latestVersion() ?: return@withContext null
        val installed = installedVersion() ?: return@withContext null
        YtDlpBinary.isNewer(latest, installed)
    }

    /**
     * Installs the newest yt-dlp as the override, unless the one in use is already that new and
     * [force] is false. [onProgress] hears the share done (0..1) and a line to show.
     */
    suspend fun update(force: Boolean = false, onProgress: (Float, String) -> Unit): YtDlpUpdateResult =
        withContext(Dispatchers.IO) {
            onProgress(0f, "yt-dlp…")
            val latest = latestVersion()
                ?: return@withContext YtDlpUpdateResult(null, "최신 yt-dlp 버전을 확인할 수 없습니다 ($baseUrl)", false)
            if (!force) {
                val installed = installedVersion()
                if (installed != null && !YtDlpBinary.isNewer(latest, installed)) {
                    DebugLog.log("yt-dlp", "update: $installed is current")
                    return@withContext YtDlpUpdateResult(installed, null, false)
                }
            }
            val target = YtDlpBinary.overrideFile()
            target.parentFile.mkdirs()
            val tmp = File.createTempFile("yt-dlp.", ".part", target.parentFile)
            try {
                downloads.downloadTo("$baseUrl/download/$latest/${assetName()}", tmp) { done, total ->
                    val mb = "%.1f".format(done / 1_048_576.0)
                    val of = if (total > 0) " / %.1f MB".format(total / 1_048_576.0) else " MB"
                    onProgress(if (total > 0) done.toFloat() / total else 0f, "yt-dlp $latest: $mb$of")
                }
            } catch (e: Exception) {
                tmp.delete()
                DebugLog.log("yt-dlp", "update download failed: ${e.javaClass.simpleName} ${DebugLog.brief(e.message, 200)}")
                return@withContext YtDlpUpdateResult(null, "다운로드 실패: ${e.message ?: e.javaClass.simpleName}", false)
            }
            tmp.setExecutable(true, false)
            onProgress(1f, "yt-dlp $latest")

            // A download that cannot start (a PyInstaller build missing its libraries, say) is
            // reported with its own output and a fresh download is offered; the copy in use stays.
            val (ok, output) = runVersion(tmp)
            if (!ok) {
                tmp.delete()
                DebugLog.log("yt-dlp", "downloaded yt-dlp does not start: ${DebugLog.brief(output, 300)}")
                return@withContext YtDlpUpdateResult(null, output.ifBlank { "yt-dlp를 실행할 수 없습니다" }, true)
            }
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            val version = output.lines().lastOrNull { it.isNotBlank() }?.trim() ?: latest
            YtDlpBinary.recordInstalledVersion(version)
            YtDlpBinary.invalidate()
            DebugLog.log("yt-dlp", "updated to $version at $target")
            YtDlpUpdateResult(version, null, false)
        }

    /** The tag `<base>/latest` redirects to, or null when it can't be read. */
    private fun latestVersion(): String? = try {
        val request = HttpRequest.newBuilder(URI.create("$baseUrl/latest"))
            .timeout(Duration.ofSeconds(15))
            .GET()
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.discarding())
        response.headers().firstValue("Location").orElse(null)
            ?.substringAfter("/tag/", "")?.substringBefore('?')?.trim()?.ifBlank { null }
            .also { if (it == null) DebugLog.log("yt-dlp", "latest version: HTTP ${response.statusCode()} without a tag") }
    } catch (e: Exception) {
        DebugLog.log("yt-dlp", "latest version unknown: ${e.javaClass.simpleName} ${DebugLog.brief(e.message, 200)}")
        null
    }

    /** The version of the yt-dlp the app runs now. */
    private fun installedVersion(): String? {
        val path = YtDlpDownloader().findYtDlpPath() ?: return null
        return if (File(path) == YtDlpBinary.overrideFile()) YtDlpBinary.overrideVersion() else YtDlpBinary.readVersion(path)
    }

    private fun assetName(): String {
        val os = System.getProperty("os.name").lowercase()
        val arm = System.getProperty("os.arch").let { it == "aarch64" || it == "arm64" }
        return when {
            os.contains("windows") -> "yt-dlp.exe"
            os.contains("mac") -> "yt-dlp_macos"
            arm -> "yt-dlp_linux_aarch64"
            else -> "yt-dlp_linux"
        }
    }

    /** Runs `<binary> --version`: whether it exited 0, and its output (stderr included). */
    private fun runVersion(binary: File): Pair<Boolean, String> = try {
        val proc = ProcessBuilder(binary.absolutePath, "--version").redirectErrorStream(true).start()
        val out = CompletableFuture.supplyAsync { runCatching { proc.inputStream.bufferedReader().readText() }.getOrDefault("") }
        if (!proc.waitFor(60, TimeUnit.SECONDS)) {
            proc.destroyForcibly()
            false to "yt-dlp --version did not finish in 60 s"
        } else {
            val text = out.get(5, TimeUnit.SECONDS).trim()
            (proc.exitValue() == 0) to text
        }
    } catch (e: Exception) {
        false to (e.message ?: e.javaClass.simpleName)
    }
}

/** Streams [url] into [into], reporting bytes done and the total (-1 when unknown); a non-200 answer throws. */
internal fun HttpClient.downloadTo(url: String, into: File, progress: (Long, Long) -> Unit) {
    val response = send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofInputStream())
    if (response.statusCode() != 200) {
        response.body().close()
        throw IOException("HTTP ${response.statusCode()} for $url")
    }
    val total = response.headers().firstValueAsLong("Content-Length").orElse(-1)
    response.body().use { input ->
        into.outputStream().use { out ->
            val buf = ByteArray(64 * 1024)
            var done = 0L
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                done += n
                progress(done, total)
            }
        }
    }
}
