/*
 * Joins finished videos into one file with ffmpeg's concat demuxer, streams copied as they are.
 * Files of different shapes (codec, size, frame rate, time base, audio format) would give a broken
 * file that way, so ffprobe compares them first and such a selection is refused as incompatible.
 * The source files are never touched.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadState
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The stream fields that must match across the files for a copy join. */
private val SHAPE_FIELDS = listOf(
    "codec_type", "codec_name", "width", "height", "pix_fmt", "r_frame_rate", "time_base", "sample_rate", "channels",
)

object VideoMerger {
    /** `<first>_joined.<ext>` beside the first file, numbered when that name is taken. */
    fun outputFor(first: File): File =
        uniqueFile(first.absoluteFile.parentFile, first.nameWithoutExtension + "_joined", first.extension.ifBlank { "mp4" })

    /** Joins [files] in order into [output]: Merging with progress, then Completed or Error. */
    fun merge(files: List<File>, output: File): Flow<DownloadState> = flow {
        val probes = files.map { probe(it) }
        if (probes.any { it == null }) {
            emit(DownloadState.Error("ffprobe로 파일을 읽을 수 없습니다", code = DownloadErrorCode.MERGE_FAILED))
            return@flow
        }
        if (probes.map { it!!.shape }.distinct().size > 1) {
            DebugLog.log("merge", "refused, shapes differ: ${probes.map { it!!.shape }}")
            emit(DownloadState.Error("영상 형식이 서로 다릅니다", code = DownloadErrorCode.MERGE_INCOMPATIBLE))
            return@flow
        }
        val totalSeconds = probes.sumOf { it!!.seconds }
        val list = File.createTempFile("svd-join-", ".txt")
        // The concat list quotes each path; a quote inside one is closed, escaped and reopened.
        list.writeText(files.joinToString("\n") { "file '" + it.absolutePath.replace("'", "'\\''") + "'" })
        val cmd = buildList {
            addAll(listOf(ffmpegPath(), "-hide_banner", "-nostdin", "-loglevel", "error", "-y"))
            addAll(listOf("-f", "concat", "-safe", "0", "-i", list.absolutePath, "-c", "copy"))
            if (output.extension.equals("mp4", ignoreCase = true)) addAll(listOf("-movflags", "+faststart"))
            addAll(listOf("-progress", "pipe:1", "-nostats", output.absolutePath))
        }
        val startedAt = System.currentTimeMillis()
        val proc = startProcess(cmd)
        val tail = ArrayDeque<String>()
        try {
            proc.inputStream.bufferedReader().useLines { lines ->
                for (line in lines) {
                    val micros = line.substringAfter("out_time_us=", "").toLongOrNull()
                    if (micros == null) {
                        if ("=" !in line) { tail.addLast(line); if (tail.size > 20) tail.removeFirst() }
                        continue
                    }
                    if (micros < 0 || totalSeconds <= 0) continue
                    val done = micros / 1_000_000.0
                    val wall = (System.currentTimeMillis() - startedAt) / 1000.0
                    // Remaining time at the pace so far.
                    val remaining = if (done > 0) ((totalSeconds - done) * wall / done).toLong().coerceAtLeast(0) else null
                    emit(DownloadState.Merging((done / totalSeconds).toFloat().coerceIn(0f, 1f), remaining))
                }
            }
            proc.waitFor()
        } finally {
            if (proc.isAlive) killTree(proc)
            list.delete()
        }
        if (proc.exitValue() != 0 || !output.isFile || output.length() == 0L) {
            output.delete()
            DebugLog.log("merge", "ffmpeg failed rc=${proc.exitValue()}: ${tail.joinToString(" | ")}")
            emit(DownloadState.Error("ffmpeg 합치기 실패", detail = tail.joinToString("\n"), code = DownloadErrorCode.MERGE_FAILED))
            return@flow
        }
        DebugLog.log("merge", "${files.size} files -> ${output.name}")
        emit(DownloadState.Completed(output.absolutePath))
    }.flowOn(Dispatchers.IO)

    private class Probe(val shape: List<Map<String, String>>, val seconds: Double)

    /** The streams' shape and the duration of [file], or null when ffprobe cannot read it. */
    private fun probe(file: File): Probe? = runCatching {
        val proc = ProcessBuilder(
            ffprobePath(), "-v", "error", "-of", "json",
            "-show_entries", "format=duration:stream=" + SHAPE_FIELDS.joinToString(","), file.absolutePath,
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val text = proc.inputStream.bufferedReader().readText()
        if (!proc.waitFor(30, TimeUnit.SECONDS) || proc.exitValue() != 0) return null
        val root = Json.parseToJsonElement(text).jsonObject
        val streams = root["streams"]!!.jsonArray.map { s ->
            (s as JsonObject).filterKeys { it in SHAPE_FIELDS }.mapValues { it.value.jsonPrimitive.content }
        }
        Probe(streams, root["format"]!!.jsonObject["duration"]!!.jsonPrimitive.content.toDouble())
    }.getOrNull()

    /** ffprobe beside the ffmpeg in use (ffmpeg.exe -> ffprobe.exe), or the one on the PATH. */
    private fun ffprobePath(): String {
        val ffmpeg = File(ffmpegPath())
        return File(ffmpeg.parentFile, ffmpeg.name.replace("ffmpeg", "ffprobe")).path
    }
}
