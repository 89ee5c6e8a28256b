/*
 * Describes a download backend: download emits its progress as a Flow of states, and the optional
 * format, m3u8, live-probe and recovery calls default to reporting no support, unknown, false or
 * empty, so a backend overrides only what it handles.
 */
package com.melnevio.domain

import kotlinx.coroutines.flow.Flow

interface Downloader {
    fun download(options: DownloadOptions): Flow<DownloadState>
    fun cancel()
    /**
     * These unsupported defaults return an error value instead of throwing.
     */
    suspend fun queryFormats(url: String, browser: String? = null): FormatQueryResult {
        return FormatQueryResult.Error("이 다운로더는 포맷 조회를 지원하지 않습니다.")
    }
    suspend fun extractM3u8FromPage(pageUrl: String, browser: String = "chrome"): Result<ExtractionResult> {
        return Result.failure(UnsupportedOperationException("이 다운로더는 m3u8 추출을 지원하지 않습니다."))
    }
    suspend fun probeIsLive(url: String, referer: String? = null): Boolean = false

    suspend fun probeLiveStatus(url: String, referer: String? = null): LiveProbeStatus {
        return LiveProbeStatus.UNKNOWN
    }

    suspend fun recoverInterruptedLiveRecordings(outputDirs: List<String>): List<String> = emptyList()

    fun getLastLiveFinalPath(): String? = null

    fun awaitLiveFinalize(timeoutMs: Long = 8_000L) {}
}
