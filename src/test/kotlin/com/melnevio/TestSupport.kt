/*
 * What the tests share: a private user.home per test (the SVD data folder follows it), the licensed
 * state, media made with ffmpeg and served on 127.0.0.1, the stub release server, and a wait that polls.
 */
package com.melnevio

import com.melnevio.data.YtDlpBinary
import com.melnevio.license.LicenseManager
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** A fresh folder set as user.home; yt-dlp's resolved path is forgotten, as it may lie in the old one. */
fun newHome(): File {
    val home = Files.createTempDirectory("svd-home").toFile()
    System.setProperty("user.home", home.absolutePath)
    YtDlpBinary.invalidate()
    return home
}

/**
 * Makes [LicenseManager] licensed, as a SUCCESS from the licence server would: its private flag is
 * set by reflection and the state recomputed. Only tests do this; the program has no way to.
 */
fun LicenseManager.licenseForTest() {
    LicenseManager::class.java.getDeclaredField("licensed").apply { isAccessible = true }.setBoolean(this, true)
    LicenseManager::class.java.getDeclaredMethod("refresh").apply { isAccessible = true }.invoke(this)
}

/**
 * A scripted yt-dlp in the override folder (which YtDlpBinary.resolve prefers): it logs its
 * arguments to the returned file, prints [reply] on stderr and fails (or, with [hang], sleeps).
 */
fun fakeYtDlp(reply: String, hang: Boolean = false): File {
    val dir = YtDlpBinary.overrideDir().apply { mkdirs() }
    File(dir, "reply").writeText(reply + "\n")
    YtDlpBinary.recordInstalledVersion("2023.03.04") // so resolve need not run it for its version
    YtDlpBinary.overrideFile().apply {
        writeText(
            "#!/bin/sh\nd=\$(dirname \"\$0\")\necho \"\$*\" >> \"\$d/calls.log\"\n" +
                (if (hang) "exec sleep 30\n" else "") + "cat \"\$d/reply\" >&2\nexit 1\n"
        )
        setExecutable(true)
    }
    YtDlpBinary.invalidate()
    return File(dir, "calls.log")
}

/** Polls [condition] every 50 ms until it holds, failing after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 30_000, what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(50)
    }
}

/** The length of a media file in seconds, as ffprobe reads it. */
fun durationOf(file: File): Double {
    val proc = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path).start()
    return proc.inputStream.bufferedReader().readText().trim().toDouble().also { proc.waitFor() }
}

fun runTool(vararg cmd: String, dir: File? = null) {
    val proc = ProcessBuilder(*cmd).directory(dir).redirectErrorStream(true).start()
    val out = proc.inputStream.bufferedReader().readText()
    check(proc.waitFor(60, TimeUnit.SECONDS) && proc.exitValue() == 0) { "${cmd.first()} failed: $out" }
}

/**
 * Media made once per run: sample.mp4 (2 s) and an HLS VOD, master.m3u8 with 180p
 * and 360p variants.
 */
object Media {
    val dir: File by lazy {
        val d = Files.createTempDirectory("svd-media").toFile()
        runTool(
            "ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x180:rate=25",
            "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", "2",
            "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac",
            "-movflags", "+faststart", "sample.mp4", dir = d,
        )
        runTool(
            "ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=640x360:rate=25",
            "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", "4",
            "-filter_complex", "[0:v]split=2[a][b];[a]scale=320:180[v0];[b]scale=640:360[v1]",
            "-map", "[v0]", "-map", "1:a", "-map", "[v1]", "-map", "1:a",
            "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac",
            "-f", "hls", "-hls_time", "1", "-hls_playlist_type", "vod", "-master_pl_name", "master.m3u8",
            "-var_stream_map", "v:0,a:0,name:180p v:1,a:1,name:360p",
            "-hls_segment_filename", "hls_%v_%03d.ts", "hls_%v.m3u8", dir = d,
        )
        d
    }

    /** Where [dir] is served until the JVM ends. */
    val base: String by lazy { serveFolder(dir).base }
}

/** Serves the files under [dir] on 127.0.0.1 (404 "File not found" for anything else). */
fun serveFolder(dir: File): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { ex ->
        val f = File(dir, ex.requestURI.path.removePrefix("/"))
        // A live playlist's segments may go between the check and the read.
        val body = if (f.isFile) runCatching { f.readBytes() }.getOrNull() else null
        ex.sendResponseHeaders(if (body == null) 404 else 200, (body ?: NOT_FOUND).size.toLong())
        ex.responseBody.use { it.write(body ?: NOT_FOUND) }
    }
    executor = Executors.newFixedThreadPool(4) { r -> Thread(r).apply { isDaemon = true } }
    start()
}

private val NOT_FOUND = "File not found".toByteArray()

/** The address a [serveFolder] server listens on. */
val HttpServer.base: String get() = "http://127.0.0.1:${address.port}"

/** stubs/release_server.py serving [folder] on a free port; [close] stops it. */
class StubServer(folder: File) : AutoCloseable {
    private val proc = ProcessBuilder("python3", File("stubs/release_server.py").absolutePath, "0", folder.absolutePath)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val base: String = proc.inputStream.bufferedReader().readLine()
        ?.substringAfter(" on ")?.trim() ?: error("stub server did not start")

    override fun close() {
        proc.destroy()
        proc.waitFor(5, TimeUnit.SECONDS)
    }
}
