/*
 * Live recording for YtDlpDownloader. LiveRecording records one stream into a .ts file: plain
 * ffmpeg for an .m3u8 link or a master URL that LiveMasterResolver finds, Streamlink for a page one
 * of its plugins handles, otherwise yt-dlp with its ffmpeg downloader. While it runs it emits the
 * elapsed time every second and feeds the growing file to a LiveTsMonitor; a stalled stream ends the
 * part, as VideoStallPolicy allows. When the recorder ends (stream over, Stop & Save, stall) the .ts
 * is remuxed to MP4; a watch part instead stays .ts, appended to the session it continues, and the
 * watch remuxes the session once it ends. The same remux finalizes .ts files a killed run left behind.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadOptions
import com.melnevio.domain.DownloadState
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/** .ts files being recorded by this process, or watch sessions still open, which recovery must leave alone. */
internal val activeRecordings: MutableSet<String> = ConcurrentHashMap.newKeySet()

/** Seconds between two LiveTsMonitor checks. */
private const val MONITOR_EVERY_SECONDS = 5

/** A recording spanning less media than this is not worth keeping. */
private const val MIN_RECORDING_SECONDS = 1.0

internal class LiveRecording(
    private val downloader: YtDlpDownloader,
    private val options: DownloadOptions,
) {
    @Volatile private var process: Process? = null
    @Volatile private var stopRequested = false
    private val finished = CountDownLatch(1)

    /** The MP4 (or the kept .ts, when the remux failed) once the recording is finalized. */
    @Volatile var finalPath: String? = null
        private set

    /** Stop & Save: the recorder gets SIGINT and the flow finalizes what it wrote. */
    fun stopAndSave() {
        stopRequested = true
        process?.let { interruptTree(it) }
    }

    fun awaitFinalize(timeoutMs: Long) {
        finished.await(timeoutMs, TimeUnit.MILLISECONDS)
    }

    fun flow(): Flow<DownloadState> = flow {
        try {
            record(this)
        } finally {
            finished.countDown()
        }
    }.flowOn(Dispatchers.IO)

    private suspend fun record(collector: FlowCollector<DownloadState>) {
        collector.emit(DownloadState.Preparing)
        if (isSaveFolderMissing(options.outputDir)) {
            collector.emit(DownloadState.Error("저장 폴더를 찾을 수 없습니다", code = DownloadErrorCode.SAVE_FOLDER_MISSING))
            return
        }
        val base = options.fileName?.takeIf { it.isNotBlank() }?.removeSuffix(".ts")?.removeSuffix(".mp4")
            ?: "live_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
        val ts = uniqueFile(File(options.outputDir), base, "ts")
        val cmd = when (val source = recorderCommand(ts)) {
            is Either.Cmd -> source.cmd
            is Either.Fail -> {
                collector.emit(DownloadState.Error(source.message, code = DownloadErrorCode.DOWNLOAD_FAILED))
                return
            }
        }
        YtDlpDownloader.log("[DEBUG] live: recording ${cmd.first().substringAfterLast(File.separatorChar)} -> ${ts.name}")
        val proc = try {
            startProcess(cmd)
        } catch (e: Exception) {
            collector.emit(DownloadState.Error("녹화 프로그램을 실행할 수 없습니다: ${e.message}", code = DownloadErrorCode.DOWNLOAD_FAILED))
            return
        }
        process = proc
        activeRecordings += ts.absolutePath
        if (stopRequested) interruptTree(proc)
        val tail = ArrayDeque<String>()
        Thread {
            runCatching {
                proc.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { line ->
                    synchronized(tail) { tail.addLast(line); if (tail.size > 40) tail.removeFirst() }
                }
            }
        }.apply { isDaemon = true; name = "live-output" }.start()

        val monitor = LiveTsMonitor(ts, chunkBytes = LIVE_MONITOR_CHUNK_BYTES)
        val key = options.url
        val startedAt = System.currentTimeMillis()
        var stallStopped = false
        var outcome: DownloadState? = null
        try {
            var tick = 0
            while (proc.isAlive) {
                delay(1_000)
                val elapsed = (System.currentTimeMillis() - startedAt) / 1000
                collector.emit(DownloadState.Downloading(0f, fileName = ts.name, isLive = true, elapsedSeconds = elapsed))
                if (++tick % MONITOR_EVERY_SECONDS != 0 || stallStopped || stopRequested) continue
                if (monitor.check() && VideoStallPolicy.shared.allowStop(key, System.currentTimeMillis())) {
                    VideoStallPolicy.shared.recordStop(key, System.currentTimeMillis())
                    stallStopped = true
                    YtDlpDownloader.log("[DEBUG] live: ${monitor.stalledStream?.label} stalled for ${monitor.stallStreak} checks, ending this part")
                    interruptTree(proc)
                }
            }
        } finally {
            // Also runs when the collector is cancelled (app closing), so the file is still saved.
            withContext(NonCancellable) {
                stopGracefully(proc)
                process = null
                val output = synchronized(tail) { tail.joinToString("\n") }
                outcome = finish(ts, proc.exitValue(), stallStopped, monitor, startedAt, output)
                activeRecordings -= ts.absolutePath
            }
        }
        outcome?.let { collector.emit(it) }
    }

    /** Finalizes the recording after the recorder exited and picks the terminal state. */
    private fun finish(ts: File, exitCode: Int, stallStopped: Boolean, monitor: LiveTsMonitor, startedAt: Long, output: String): DownloadState {
        monitor.check()
        VideoStallPolicy.shared.recordPartEnded(options.url, monitor.videoSeconds(), monitor.audioSeconds())
        val normal = liveEndedNormally(exitCode, stallStopped, stopRequested)
        YtDlpDownloader.log("[DEBUG] live: recorder exited rc=$exitCode normal=$normal userStopped=$stopRequested " +
            formatStreamSpans(monitor.videoSeconds(), monitor.audioSeconds()))
        // yt-dlp may leave its output as .part after SIGINT.
        val part = File(ts.path + ".part")
        if (!ts.exists() && part.isFile) part.renameTo(ts)
        if (!ts.isFile || ts.length() == 0L) {
            ts.delete()
            if (!normal && !stopRequested) {
                val message = output.lines().lastOrNull { it.startsWith("ERROR:") }?.removePrefix("ERROR:")?.trim()
                    ?: output.lines().lastOrNull { it.isNotBlank() } ?: "녹화 실패"
                return DownloadState.Error(message, output, classifyYtDlpFailure(output))
            }
            return DownloadState.Error("녹화 파일을 찾을 수 없습니다", code = DownloadErrorCode.RECORDING_FILE_MISSING)
        }
        val seconds = listOfNotNull(monitor.videoSeconds(), monitor.audioSeconds()).maxOrNull() ?: 0.0
        if (seconds < MIN_RECORDING_SECONDS) {
            ts.delete()
            return DownloadState.Error("녹화가 너무 짧아 저장할 수 없습니다", code = DownloadErrorCode.RECORDING_TOO_SHORT)
        }
        finalPath = if (options.keepTs) keepAsSessionPart(ts) else remuxTsToMp4(ts) ?: ts.absolutePath
        // Share of the wall-clock time that reached the file as media.
        val wallSeconds = (System.currentTimeMillis() - startedAt) / 1000.0
        val ratio = if (wallSeconds > 0) (seconds / wallSeconds).coerceIn(0.0, 1.0) else null
        return DownloadState.Completed(finalPath!!, ratio)
    }

    /** A watch part: appended to the session .ts it continues (the part file goes), else it starts one. */
    private fun keepAsSessionPart(ts: File): String {
        val session = options.appendTo?.let(::File)?.takeIf { it.isFile } ?: return ts.absolutePath
        YtDlpDownloader.log("[DEBUG] live: ${ts.name} appended to ${session.name} at byte ${session.length()}")
        FileOutputStream(session, true).use { out -> ts.inputStream().use { it.copyTo(out) } }
        ts.delete()
        return session.absolutePath
    }

    private sealed interface Either {
        class Cmd(val cmd: List<String>) : Either
        class Fail(val message: String) : Either
    }

    private fun recorderCommand(ts: File): Either {
        val url = options.url
        if (isM3u8(url)) return Either.Cmd(ffmpegCommand(url, ts))
        return when (val resolution = LiveMasterResolver.resolve(url, streamlinkPlugins)) {
            is LiveMasterResolver.Resolution.Master -> Either.Cmd(ffmpegCommand(resolution.url, ts))
            is LiveMasterResolver.Resolution.UsePageUrl -> findOnPath("streamlink")?.let { Either.Cmd(streamlinkCommand(it, resolution.url, ts)) }
                ?: ytDlpCommand(url, ts)
            is LiveMasterResolver.Resolution.NotLive -> Either.Fail("방송 중이 아닙니다 (${resolution.status})")
            LiveMasterResolver.Resolution.Unsupported -> ytDlpCommand(url, ts)
        }
    }

    private fun ffmpegCommand(url: String, ts: File): List<String> = buildList {
        addAll(listOf(ffmpegPath(), "-hide_banner", "-loglevel", "warning"))
        options.userAgent?.takeIf { it.isNotBlank() }?.let { addAll(listOf("-user_agent", it)) }
        options.referer?.takeIf { it.isNotBlank() }?.let { addAll(listOf("-headers", "Referer: $it\r\n")) }
        addAll(listOf("-i", url, "-c", "copy", "-f", "mpegts", ts.absolutePath))
    }

    private fun streamlinkCommand(streamlink: String, url: String, ts: File): List<String> = buildList {
        addAll(listOf(streamlink, "--loglevel", "warning"))
        options.referer?.takeIf { it.isNotBlank() }?.let { addAll(listOf("--http-header", "Referer=$it")) }
        options.userAgent?.takeIf { it.isNotBlank() }?.let { addAll(listOf("--http-header", "User-Agent=$it")) }
        addAll(listOf("-o", ts.absolutePath, url, "best"))
    }

    private fun ytDlpCommand(url: String, ts: File): Either {
        val ytDlp = downloader.findYtDlpPath() ?: return Either.Fail("yt-dlp를 찾을 수 없습니다. yt-dlp를 설치해주세요.")
        return Either.Cmd(buildList {
            addAll(listOf(ytDlp, "--newline", "--no-playlist", "--no-part", "--downloader", "ffmpeg", "--hls-use-mpegts"))
            options.referer?.takeIf { it.isNotBlank() }?.let { addAll(listOf("--referer", it)) }
            options.userAgent?.takeIf { it.isNotBlank() }?.let { addAll(listOf("--user-agent", it)) }
            bundledTool("ffmpeg")?.let { addAll(listOf("--ffmpeg-location", it)) }
            addAll(listOf("-o", ts.absolutePath, url))
        })
    }

    private fun isM3u8(url: String): Boolean =
        runCatching { URI(url.trim()).path.orEmpty().lowercase().endsWith(".m3u8") }.getOrDefault(false)

    companion object {
        /** Streamlink's plugin names (`streamlink --plugins --json`), read once; empty without Streamlink. */
        val streamlinkPlugins: Set<String> by lazy {
            val streamlink = findOnPath("streamlink") ?: return@lazy emptySet()
            runCatching {
                val proc = ProcessBuilder(streamlink, "--plugins", "--json", "--loglevel", "warning").start()
                val text = proc.inputStream.bufferedReader().readText()
                proc.waitFor(30, TimeUnit.SECONDS)
                Json.parseToJsonElement(text).jsonArray.map { it.jsonPrimitive.content }.toSet()
            }.getOrDefault(emptySet())
        }
    }
}

/**
 * `ffmpeg -i in.ts -c copy -movflags +faststart out.mp4` within remuxTimeoutSeconds, when the disk
 * has room for it; with a [concatList] (buildPartConcatList) ffmpeg's concat demuxer reads the .ts
 * part by part instead. The .ts is deleted only once the MP4 is written; null keeps it.
 */
internal fun remuxTsToMp4(ts: File, concatList: String? = null): String? {
    if (!ts.isFile || ts.length() == 0L) {
        YtDlpDownloader.log("[DEBUG] remux: no recording at ${ts.path}")
        return null
    }
    val size = ts.length()
    val dir = ts.absoluteFile.parentFile
    if (!hasSpaceForRemux(dir.usableSpace, size)) {
        YtDlpDownloader.log("[DEBUG] remux: not enough space for ${ts.name} (${size / 1024 / 1024}MB), .ts kept")
        return null
    }
    val out = uniqueFile(dir, ts.nameWithoutExtension, "mp4")
    val list = concatList?.let { File.createTempFile("svd-parts", ".txt").apply { writeText(it) } }
    val input = list?.let { listOf("-f", "concat", "-safe", "0", "-protocol_whitelist", "file,subfile", "-i", it.absolutePath) }
        ?: listOf("-i", ts.absolutePath)
    val proc = startProcess(listOf(ffmpegPath(), "-hide_banner", "-nostdin", "-y") + input +
        listOf("-c", "copy", "-movflags", "+faststart", out.absolutePath))
    val lines = mutableListOf<String>()
    val reader = Thread { runCatching { proc.inputStream.bufferedReader().forEachLine { synchronized(lines) { lines += it } } } }
        .apply { isDaemon = true; start() }
    val done = proc.waitFor(remuxTimeoutSeconds(size), TimeUnit.SECONDS)
    list?.delete()
    if (!done) {
        killTree(proc)
        out.delete()
        YtDlpDownloader.log("[DEBUG] remux: timed out for ${ts.name}, .ts kept")
        return null
    }
    reader.join(5_000)
    val summary = summarizeRemuxOutput(synchronized(lines) { lines.toList() })
    if (proc.exitValue() != 0 || !out.isFile || out.length() == 0L) {
        out.delete()
        YtDlpDownloader.log("[DEBUG] remux: failed rc=${proc.exitValue()} for ${ts.name}: $summary")
        return null
    }
    YtDlpDownloader.log("[DEBUG] remux: ${ts.name} -> ${out.name} $summary")
    ts.delete()
    return out.absolutePath
}

/** Finalizes the .ts (or yt-dlp's .ts.part) files a killed run left in [dirs]; returns the MP4s made. */
internal fun recoverLeftoverRecordings(dirs: List<String>): List<String> = dirs.distinct().flatMap { dir ->
    File(dir).listFiles().orEmpty()
        .filter { it.isFile && it.length() > 0 && (it.name.endsWith(".ts") || it.name.endsWith(".ts.part")) }
        .filter { it.absolutePath.removeSuffix(".part") !in activeRecordings }
        .mapNotNull { f ->
            val ts = if (f.name.endsWith(".part")) File(f.path.removeSuffix(".part")).takeIf { !it.exists() && f.renameTo(it) } else f
            ts?.let { remuxTsToMp4(it) }?.also { YtDlpDownloader.log("[DEBUG] recovered interrupted recording -> $it") }
        }
}
