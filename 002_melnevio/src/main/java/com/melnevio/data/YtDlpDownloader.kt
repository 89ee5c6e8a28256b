/*
 * The yt-dlp backend behind Downloader. A normal download runs YtDlpDownloadFlow, which calls
 * executeDownloadWithRealtimeEmit once per step of its retry chain; each step runs yt-dlp with
 * --newline and turns its progress lines into Downloading states. A live download is recorded by
 * LiveRecording (YtDlpLive.kt). queryFormats reads `yt-dlp -J`; the live probes read the HLS
 * manifest itself, because yt-dlp does not report a plain HLS stream as live. One instance serves
 * one download, so cancel stops whatever this instance is running.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadOptions
import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import com.melnevio.domain.ExtractionResult
import com.melnevio.domain.FormatQueryResult
import com.melnevio.domain.LiveProbeStatus
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.classifyDownloadFailure
import com.melnevio.domain.stopsRetryChain
import io.sentry.Sentry
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class YtDlpDownloader : Downloader {

    /** The yt-dlp or curl process of the attempt now running, if any. */
    @Volatile private var process: Process? = null
    @Volatile private var stopRequested = false
    @Volatile private var live: LiveRecording? = null

    /**
     * One attempt's outcome. userStopped marks a cancel() during the attempt, which the retry chain
     * never retries.
     */
    data class DownloadResult(
        val success: Boolean,
        val userStopped: Boolean = false,
        val errorMessage: String? = null,
        val errorDetail: String? = null,
        val errorCode: DownloadErrorCode? = null,
    )

    override fun download(options: DownloadOptions): Flow<DownloadState> {
        stopRequested = false
        if (options.isLive) return LiveRecording(this, options).also { live = it }.flow()
        return flow { YtDlpDownloadFlow(options, this@YtDlpDownloader)(this) }.flowOn(Dispatchers.IO)
    }

    /**
     * A normal download: kills the process tree; the running attempt then removes its partial files
     * and reports userStopped. A live recording: Stop & Save, which ends the recorder with SIGINT so
     * the .ts stays valid, then finalizes it to MP4.
     */
    override fun cancel() {
        stopRequested = true
        live?.let { it.stopAndSave(); return }
        process?.let { killTree(it) }
    }

    /** yt-dlp shipped beside the app in the compose resources folder, if there is one. */
    fun bundledYtDlpPath(): String? {
        val dir = System.getProperty("compose.application.resources.dir")
            ?: System.getProperty("app.resources.dir") ?: return null
        return File(dir, YtDlpBinary.binaryName()).takeIf { it.isFile }?.absolutePath
    }

    fun findYtDlpPath(): String? = YtDlpBinary.resolve(bundledYtDlpPath()) ?: findOnPath(YtDlpBinary.binaryName())

    fun defaultCookieBrowser(): String = "chrome"

    /**
     * Runs one yt-dlp attempt, emitting Downloading for each progress line and Converting once a
     * merge or fixup starts. On success it emits Completed with the final file; on failure it emits
     * nothing and returns the error, classified, for the retry chain to judge.
     */
    suspend fun executeDownloadWithRealtimeEmit(
        ytDlp: String,
        options: DownloadOptions,
        tryImpersonate: Boolean,
        tryCookies: Boolean,
        collector: FlowCollector<DownloadState>,
        preferExtensionCookies: Boolean = true,
    ): DownloadResult {
        if (stopRequested) return STOPPED
        // yt-dlp writes the final path (after merge and move) here, so no console line has to be trusted for it.
        val pathFile = File.createTempFile("svd-path", ".txt")
        val cookies = if (tryCookies) CookieArgs.build(
            urls = listOfNotNull(options.url, options.referer),
            browser = options.browser ?: defaultCookieBrowser(),
            allowExtension = preferExtensionCookies && !options.isLive,
        ) else null
        try {
            val cmd = buildList {
                addAll(listOf(ytDlp, "--newline", "--no-playlist", "--no-mtime"))
                if (tryImpersonate) addAll(listOf("--impersonate", "chrome"))
                cookies?.let { addAll(it.args) }
                addAll(headerArgs(options))
                options.formatId?.let {
                    add("-f")
                    add(if (options.isVideoOnly && !options.formatHasAudio) "$it+bestaudio/$it" else it)
                }
                bundledTool("ffmpeg")?.let { addAll(listOf("--ffmpeg-location", it)) }
                addAll(listOf("--merge-output-format", "mp4"))
                addAll(listOf("--print-to-file", "after_move:filepath", pathFile.absolutePath))
                addAll(listOf("-o", outputTemplate(options), options.url))
            }
            log("[DEBUG] run: impersonate=$tryImpersonate cookies=${cookies?.args?.firstOrNull()} format=${options.formatId}")
            val proc = startProcess(cmd)
            process = proc
            if (stopRequested) killTree(proc)
            val tail = ArrayDeque<String>()
            val partials = linkedSetOf<String>()
            var fileName: String? = null
            var converting = false
            try {
                for (line in lineChannel(proc.inputStream)) {
                    tail.addLast(line)
                    if (tail.size > 40) tail.removeFirst()
                    DESTINATION.find(line)?.let {
                        partials += it.groupValues[1]
                        fileName = File(it.groupValues[1]).name
                    }
                    val progress = PROGRESS.find(line)
                    if (progress != null) {
                        converting = false
                        collector.emit(DownloadState.Downloading(
                            progress = (progress.groupValues[1].toFloat() / 100f).coerceIn(0f, 1f),
                            speed = progress.groupValues[2].takeUnless { it.startsWith("Unknown") }.orEmpty(),
                            eta = progress.groupValues[3].takeUnless { it == "Unknown" }.orEmpty(),
                            fileName = fileName,
                        ))
                    } else if (!converting && POSTPROCESS.containsMatchIn(line)) {
                        converting = true
                        MERGE_TARGET.find(line)?.let { partials += it.groupValues[1] }
                        collector.emit(DownloadState.Converting(0f))
                    }
                }
            } finally {
                if (proc.isAlive) killTree(proc)
            }
            val rc = proc.waitFor()
            process = null
            if (stopRequested) {
                removePartials(partials)
                log("[DEBUG] download stopped by user, partial files removed")
                return STOPPED
            }
            val output = tail.joinToString("\n")
            if (rc == 0) {
                val path = runCatching { pathFile.readLines().lastOrNull { it.isNotBlank() } }.getOrNull()
                    ?: partials.lastOrNull()
                if (path != null && File(path).isFile) {
                    collector.emit(DownloadState.Completed(path))
                    return DownloadResult(success = true)
                }
                return DownloadResult(false, errorMessage = "다운로드한 파일을 찾을 수 없습니다", errorDetail = output,
                    errorCode = DownloadErrorCode.DOWNLOAD_FAILED)
            }
            val message = tail.lastOrNull { it.startsWith("ERROR:") }?.removePrefix("ERROR:")?.trim()
                ?: tail.lastOrNull { it.isNotBlank() } ?: "yt-dlp exited with code $rc"
            log("[DEBUG] yt-dlp rc=$rc: ${DebugLog.brief(message, 300)}")
            return DownloadResult(false, errorMessage = message, errorDetail = output, errorCode = classifyYtDlpFailure(output))
        } finally {
            cookies?.close()
            pathFile.delete()
        }
    }

    /**
     * Ends the chain when another attempt with impersonation or cookies cannot help: a code that
     * stops the chain, or a missing page, unsupported link or unreachable host. Emits the terminal
     * Error (with [first]'s error as the first attempt's) and returns true in that case.
     */
    suspend fun emitIfRetryFutile(result: DownloadResult, collector: FlowCollector<DownloadState>, first: DownloadResult?): Boolean {
        val message = result.errorMessage.orEmpty()
        val futile = result.errorCode?.stopsRetryChain == true || FUTILE_MARKERS.any { message.contains(it) }
        if (!futile) return false
        log("[DEBUG] download: retry futile (${result.errorCode}): ${DebugLog.brief(message, 200)}")
        collector.emit(DownloadState.Error(
            message.ifBlank { "다운로드 실패" },
            result.errorDetail,
            result.errorCode ?: DownloadErrorCode.DOWNLOAD_FAILED,
            firstAttemptError = first?.errorMessage,
            firstAttemptCode = first?.errorCode,
        ))
        return true
    }

    /** Fetches a direct file with curl (the SSL/TLS fallback), emitting its progress bar as Downloading. */
    suspend fun downloadWithCurl(options: DownloadOptions, collector: FlowCollector<DownloadState>): DownloadResult {
        if (stopRequested) return STOPPED
        val urlName = runCatching { URLDecoder.decode(URI(options.url).path.substringAfterLast('/'), "UTF-8") }.getOrNull()
        val ext = urlName?.substringAfterLast('.', "")?.takeIf { it.length in 2..4 } ?: "mp4"
        val name = options.fileName?.takeIf { it.isNotBlank() }?.let { "${stripMediaExt(it)}.$ext" }
            ?: urlName?.takeIf { it.isNotBlank() } ?: "download.$ext"
        val out = uniqueFile(File(options.outputDir), name.substringBeforeLast('.'), name.substringAfterLast('.', ext))
        val cmd = buildList {
            addAll(listOf("curl", "-L", "--fail", "--progress-bar", "-o", out.absolutePath, "-w", "HTTP_CODE=%{http_code}\n"))
            options.referer?.takeIf { it.isNotBlank() }?.let { addAll(listOf("-e", it)) }
            options.userAgent?.takeIf { it.isNotBlank() }?.let { addAll(listOf("-A", it)) }
            add(options.url)
        }
        val proc = ProcessBuilder(cmd).start()
        process = proc
        val stdout = StringBuilder()
        val reader = Thread { stdout.append(runCatching { proc.inputStream.bufferedReader().readText() }.getOrDefault("")) }
            .apply { isDaemon = true; start() }
        val errors = ArrayDeque<String>()
        try {
            for (chunk in lineChannel(proc.errorStream)) {
                val progress = CURL_PROGRESS.find(chunk)
                if (progress != null) {
                    collector.emit(DownloadState.Downloading((progress.groupValues[1].toFloat() / 100f).coerceIn(0f, 1f), fileName = out.name))
                } else if (chunk.isNotBlank()) {
                    errors.addLast(chunk.trim())
                    if (errors.size > 20) errors.removeFirst()
                }
            }
        } finally {
            if (proc.isAlive) killTree(proc)
        }
        val rc = proc.waitFor()
        reader.join(5_000)
        process = null
        if (stopRequested) {
            out.delete()
            return STOPPED
        }
        if (rc == 0 && out.isFile) {
            collector.emit(DownloadState.Completed(out.absolutePath))
            return DownloadResult(success = true)
        }
        out.delete()
        val detail = (errors + stdout.toString().trim()).joinToString("\n")
        log("[DEBUG] curl rc=$rc: ${DebugLog.brief(detail, 300)}")
        return DownloadResult(false, errorMessage = errors.lastOrNull { it.startsWith("curl:") } ?: "curl exited with code $rc",
            errorDetail = detail, errorCode = classifyDownloadFailure(detail))
    }

    override suspend fun queryFormats(url: String, browser: String?): FormatQueryResult = withContext(Dispatchers.IO) {
        val ytDlp = findYtDlpPath()
            ?: return@withContext FormatQueryResult.Error("yt-dlp를 찾을 수 없습니다. yt-dlp를 설치해주세요.", DownloadErrorCode.YTDLP_NOT_FOUND)
        val cookies = browser?.let { CookieArgs.build(urls = listOf(url), browser = it) }
        val run = try {
            runCapture(listOf(ytDlp, "-J", "--no-playlist", "--no-warnings") + cookies?.args.orEmpty() + url, QUERY_TIMEOUT_SECONDS)
        } finally {
            cookies?.close()
        }
        if (run.timedOut) return@withContext FormatQueryResult.Error("포맷 조회 시간 초과 (60초)", DownloadErrorCode.QUERY_TIMEOUT)
        if (run.exitCode != 0) {
            val message = run.err.lines().lastOrNull { it.startsWith("ERROR:") }?.removePrefix("ERROR:")?.trim()
                ?: run.err.lines().lastOrNull { it.isNotBlank() } ?: "포맷 조회 실패"
            log("[DEBUG] query rc=${run.exitCode}: ${DebugLog.brief(message, 300)}")
            val code = classifyYtDlpFailure(run.err).takeUnless { it == DownloadErrorCode.DOWNLOAD_FAILED }
                ?: DownloadErrorCode.QUERY_FAILED
            return@withContext FormatQueryResult.Error(message, code)
        }
        val info = runCatching { Json.parseToJsonElement(run.out).jsonObject }.getOrNull()
            ?.let { root -> if (root.str("_type") == "playlist") root["entries"]?.jsonArray?.firstOrNull()?.jsonObject else root }
            ?: return@withContext FormatQueryResult.Error("포맷 조회 실패", DownloadErrorCode.QUERY_FAILED)
        val raw = (info["formats"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: listOf(info)
        val formats = raw.filter { it.str("ext") != "mhtml" && !(it.str("vcodec") == "none" && it.str("acodec") == "none") }
            .mapNotNull { toVideoFormat(it) }
            .sortedWith(compareByDescending<VideoFormat> { it.height ?: -1 }.then(FileSizeTiebreakComparator(AvcFirstComparator())))
        if (formats.isEmpty()) return@withContext FormatQueryResult.Error("사용 가능한 포맷이 없습니다", DownloadErrorCode.NO_FORMATS)
        // yt-dlp leaves is_live empty for a plain HLS stream, so a media playlist without ENDLIST decides it.
        val isLive = info.bool("is_live") == true || info.str("live_status") == "is_live" ||
            raw.firstOrNull { it.str("protocol")?.startsWith("m3u8") == true }?.str("url")
                ?.let { hlsIsLive(it, null) } == true
        FormatQueryResult.Success(formats, info.str("title"), isLive)
    }

    override suspend fun extractM3u8FromPage(pageUrl: String, browser: String): Result<ExtractionResult> = withContext(Dispatchers.IO) {
        val page = fetch(pageUrl, null)
            ?: return@withContext Result.failure(IllegalStateException("페이지를 불러올 수 없습니다"))
        if (page.status >= 400) return@withContext Result.failure(IllegalStateException("HTTP ${page.status}"))
        val m3u8 = if (page.body.trimStart().startsWith("#EXTM3U")) pageUrl else findM3u8(page.body, pageUrl)
            ?: return@withContext Result.failure(IllegalStateException("페이지에서 m3u8을 찾지 못했습니다"))
        val title = TITLE.find(page.body)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
        Result.success(ExtractionResult(m3u8, pageUrl, title))
    }

    override suspend fun probeIsLive(url: String, referer: String?): Boolean =
        probeLiveStatus(url, referer) == LiveProbeStatus.LIVE

    /**
     * LIVE for a manifest without ENDLIST, OFFLINE for a 404/410 or a finished manifest. A page
     * with no manifest in it is asked of yt-dlp, paced by DirectProbeGate. Anything else is UNKNOWN.
     */
    override suspend fun probeLiveStatus(url: String, referer: String?): LiveProbeStatus = withContext(Dispatchers.IO) {
        val (status, path) = probe(url, referer)
        val decision = ProbeLogThrottle.shared.record(url, status.name, System.currentTimeMillis(), path)
        if (decision.logLine) DebugLog.log("probe", "$status via $path ${DebugLog.brief(url, 120)}")
        decision.summary?.let { DebugLog.log("probe", it) }
        status
    }

    private suspend fun probe(url: String, referer: String?): Pair<LiveProbeStatus, String> {
        LiveMasterResolver.chaturbateRoomSlug(url)?.let { slug ->
            return (LiveMasterResolver.chaturbateProbeStatus(LiveMasterResolver.fetchChaturbateEdge(slug)) ?: LiveProbeStatus.UNKNOWN) to "edge"
        }
        val page = fetch(url, referer) ?: return LiveProbeStatus.UNKNOWN to "http"
        if (page.status == 404 || page.status == 410) return LiveProbeStatus.OFFLINE to "http"
        if (page.status >= 400) return LiveProbeStatus.UNKNOWN to "http"
        val manifest = if (page.body.trimStart().startsWith("#EXTM3U")) url else findM3u8(page.body, url)
        if (manifest != null) {
            val status = when (hlsIsLive(manifest, referer ?: url)) {
                true -> LiveProbeStatus.LIVE
                false -> LiveProbeStatus.OFFLINE
                null -> LiveProbeStatus.UNKNOWN
            }
            return status to "manifest"
        }
        val ytDlp = findYtDlpPath() ?: return LiveProbeStatus.UNKNOWN to "page"
        val wait = DirectProbeGate.shared.reserve() ?: return LiveProbeStatus.UNKNOWN to "paused"
        delay(wait)
        val run = runCapture(listOf(ytDlp, "--print", "is_live", "--no-playlist", "--no-warnings", url), 30)
        val status = classifyLiveProbeOutput(run.out + "\n" + run.err, run.timedOut)
        DirectProbeGate.shared.record(status != LiveProbeStatus.UNKNOWN)
        return status to "yt-dlp"
    }

    override suspend fun recoverInterruptedLiveRecordings(outputDirs: List<String>): List<String> =
        withContext(Dispatchers.IO) { recoverLeftoverRecordings(outputDirs) }

    override fun getLastLiveFinalPath(): String? = live?.finalPath

    override fun awaitLiveFinalize(timeoutMs: Long) {
        live?.awaitFinalize(timeoutMs)
    }

    /**
     * Remuxes a finished .ts recording to MP4 and deletes the .ts; null (the .ts kept) on failure.
     * [partStarts] are the byte offsets where a watch session's later parts start: when
     * decidePartsRemux says so, the parts are joined by their concat list instead.
     */
    fun finalizeRecordingToMp4(tsPath: String, partStarts: List<Long> = emptyList()): String? {
        val ts = File(tsPath)
        if (partStarts.isEmpty()) return remuxTsToMp4(ts)
        val starts = partStarts.filter { it in 1..<ts.length() }.distinct()
        val decision = decidePartsRemux(ts, starts)
        log("[DEBUG] remux: ${ts.name} has ${starts.size + 1} parts, concat=${decision.remux} (${decision.reason})")
        return remuxTsToMp4(ts, if (decision.remux) buildPartConcatList(ts.absolutePath, starts, ts.length()) else null)
    }

    private fun toVideoFormat(f: JsonObject): VideoFormat? {
        val id = f.str("format_id") ?: return null
        val vcodec = f.str("vcodec")
        val acodec = f.str("acodec")
        val bytes = f.num("filesize") ?: f.num("filesize_approx")
        return VideoFormat(
            formatId = id,
            ext = f.str("ext"),
            height = f.num("height")?.toInt(),
            vcodec = vcodec,
            acodec = acodec,
            fileSize = bytes?.let { String.format(Locale.ROOT, "%.1fMiB", it / (1 shl 20)) },
            note = f.str("format_note") ?: f.str("resolution"),
            isVideoOnly = vcodec != "none" && acodec == "none",
            isAudioOnly = vcodec == "none" && acodec != "none",
            // An unknown audio codec (null) is taken as audio present, as yt-dlp's generic formats leave it empty.
            hasAudio = acodec != "none",
        )
    }

    private fun outputTemplate(options: DownloadOptions): String {
        val base = options.fileName?.takeIf { it.isNotBlank() }?.let { stripMediaExt(it).replace("%", "%%") } ?: "%(title)s"
        return File(options.outputDir, "$base.%(ext)s").absolutePath
    }

    private fun removePartials(paths: Collection<String>) {
        for (path in paths) {
            val f = File(path)
            f.parentFile?.listFiles()?.filter {
                it.name.startsWith(f.name) && (it.name == f.name || it.name.endsWith(".part") ||
                    it.name.endsWith(".ytdl") || it.name.contains(".part-Frag"))
            }?.forEach { it.delete() }
        }
    }

    companion object {
        private const val QUERY_TIMEOUT_SECONDS = 60L

        private val STOPPED = DownloadResult(false, userStopped = true, errorMessage = "취소됨", errorCode = DownloadErrorCode.CANCELED)

        /** `[download]  24.5% of ~  61.29KiB at 13.15MiB/s ETA 00:00 (frag 3/9)`: percent, speed, eta. */
        private val PROGRESS = Regex("""^\[download]\s+([\d.]+)%(?:.*?\sat\s+(\S+(?: B/s)?))?(?:.*?\sETA\s+(\S+))?""")
        private val DESTINATION = Regex("""^\[download] Destination: (.+)$""")
        private val MERGE_TARGET = Regex("""^\[Merger] Merging formats into "(.+)"$""")
        private val POSTPROCESS = Regex("""^\[(Merger|Fixup\w*|VideoConvertor|VideoRemuxer|ExtractAudio)]""")
        private val CURL_PROGRESS = Regex("""(\d+(?:\.\d+)?)%""")
        private val TITLE = Regex("""<title[^>]*>([^<]*)</title>""", RegexOption.IGNORE_CASE)

        private val FUTILE_MARKERS = listOf(
            "HTTP Error 404", "HTTP Error 410", "Unsupported URL", "Connection refused", "Name or service not known",
        )

        fun log(message: String) = DebugLog.log("yt-dlp", message)

        /** Reports a failed attempt to Sentry with the link as the url tag, and to the debug log. */
        fun captureError(message: String, url: String) {
            DebugLog.log("yt-dlp", "$message url=${DebugLog.brief(url, 200)}")
            runCatching { Sentry.captureMessage(message) { scope -> scope.setTag("url", url.take(200)) } }
        }
    }
}

/**
 * Maps yt-dlp's output to an error code; what no marker here names goes through
 * classifyDownloadFailure (403, else DOWNLOAD_FAILED).
 */
internal fun classifyYtDlpFailure(output: String): DownloadErrorCode = when {
    output.contains("HTTP Error 429") || output.contains("Too Many Requests") -> DownloadErrorCode.RATE_LIMITED
    output.contains("No space left on device") -> DownloadErrorCode.DISK_FULL
    output.contains("database is locked") -> DownloadErrorCode.BROWSER_RUNNING
    output.contains("safari", ignoreCase = true) && output.contains("Operation not permitted") -> DownloadErrorCode.COOKIE_ACCESS_SAFARI
    output.contains("cookies database") || output.contains("Could not copy") || output.contains("Failed to decrypt") ->
        DownloadErrorCode.COOKIE_ACCESS
    output.contains("Private video") || output.contains("This video is private") -> DownloadErrorCode.PRIVATE_VIDEO
    output.contains("Sign in to confirm") || output.contains("login required", ignoreCase = true) ||
        output.contains("--cookies-from-browser or --cookies for the authentication") -> DownloadErrorCode.LOGIN_REQUIRED
    output.contains("Requested format is not available") || output.contains("No video formats found") -> DownloadErrorCode.NO_FORMATS
    else -> classifyDownloadFailure(output)
}

/** `--referer`/`--user-agent` from the options, when given. */
private fun headerArgs(options: DownloadOptions): List<String> = buildList {
    options.referer?.takeIf { it.isNotBlank() }?.let { addAll(listOf("--referer", it)) }
    options.userAgent?.takeIf { it.isNotBlank() }?.let { addAll(listOf("--user-agent", it)) }
}

/** A file name typed with its extension loses it, since yt-dlp appends the real one. */
private fun stripMediaExt(name: String): String =
    name.replace(Regex("""\.(mp4|mkv|webm|mov|ts|m4a|mp3)$""", RegexOption.IGNORE_CASE), "")
