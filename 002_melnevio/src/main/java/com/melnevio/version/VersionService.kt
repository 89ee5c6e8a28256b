/*
 * Asks the release server whether a newer SVD exists and fetches its installer. The server's base
 * address comes from the system property svd.release.url; `GET <base>/latest.json?platform=<os>`
 * answers `{"version": "...", "url": "<installer>", "page": "<download page>"}`. Failures stay
 * quiet: they are written to the debug log and the app carries on as if no update existed.
 */
package com.melnevio.version

import com.melnevio.data.DebugLog
import com.melnevio.data.YtDlpBinary
import com.melnevio.data.downloadTo
import com.melnevio.presentation.MainViewModel.Companion.APP_VERSION
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Duration

/** A newer release: [downloadUrl] is its installer for this system, [pageUrl] its download page. */
data class VersionInfo(
    val latestVersion: String,
    val currentVersion: String,
    val downloadUrl: String?,
    val pageUrl: String,
)

class VersionService {
    @Serializable
    private data class Release(val version: String, val url: String? = null, val page: String? = null)

    private val json = Json { ignoreUnknownKeys = true }
    private val baseUrl = (System.getProperty("svd.release.url") ?: "https://releases.svd-app.example").trimEnd('/')
    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /** The newer release, or null when there is none or the server can't be reached. */
    suspend fun checkForUpdate(): VersionInfo? = withContext(Dispatchers.IO) {
        try {
            val request = HttpRequest.newBuilder(URI.create("$baseUrl/latest.json?platform=${platform()}"))
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build()
            val response = http.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() != 200) {
                DebugLog.log("update", "release check: HTTP ${response.statusCode()}")
                return@withContext null
            }
            val release = json.decodeFromString<Release>(response.body())
            DebugLog.log("update", "release check: latest ${release.version}, running $APP_VERSION")
            if (!YtDlpBinary.isNewer(release.version, APP_VERSION)) null
            else VersionInfo(release.version, APP_VERSION, release.url, release.page ?: baseUrl)
        } catch (e: Exception) {
            DebugLog.log("update", "release check failed: ${e.javaClass.simpleName} ${DebugLog.brief(e.message, 200)}")
            null
        }
    }

    /**
     * Downloads the installer into the Downloads folder (the temp folder when there is none),
     * reporting the share done (0..1) to [progress]. Null when there is no installer or it failed.
     */
    suspend fun downloadInstaller(info: VersionInfo, progress: (Float) -> Unit): File? = withContext(Dispatchers.IO) {
        val url = info.downloadUrl ?: return@withContext null
        val downloads = File(System.getProperty("user.home"), "Downloads")
        val dir = if (downloads.isDirectory) downloads else File(System.getProperty("java.io.tmpdir"))
        val name = url.substringBefore('?').substringAfterLast('/').ifBlank { "SVD-${info.latestVersion}" }
        val target = File(dir, name)
        val part = File(dir, "$name.part")
        try {
            http.downloadTo(url, part) { done, total -> if (total > 0) progress(done.toFloat() / total) }
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            DebugLog.log("update", "installer saved: $target")
            target
        } catch (e: Exception) {
            part.delete()
            DebugLog.log("update", "installer download failed: ${e.javaClass.simpleName} ${DebugLog.brief(e.message, 200)}")
            null
        }
    }

    private fun platform(): String {
        val os = System.getProperty("os.name").lowercase()
        return when {
            os.contains("mac") -> "mac"
            os.contains("windows") -> "windows"
            else -> "linux"
        }
    }
}
