/*
 * Models a download as a sealed set of states, so a when over it can be exhaustive; stages without
 * data are objects and the others are data classes.
 */
package com.melnevio.domain

import kotlinx.serialization.Serializable

@Serializable
sealed interface DownloadState {
    @Serializable
    data object Idle : DownloadState
    @Serializable
    data object Preparing : DownloadState
    @Serializable
    data class Downloading(
        val progress: Float,
        val speed: String = "",
        val eta: String = "",
        val fileName: String? = null,
        val isLive: Boolean = false,
        val elapsedSeconds: Long? = null
    ) : DownloadState
    @Serializable
    data class Converting(val progress: Float) : DownloadState
    @Serializable
    data class Merging(
        val progress: Float,
        val remainingSeconds: Long? = null
    ) : DownloadState
    @Serializable
    data class Completed(
        val filePath: String,
        val qualityRatio: Double? = null
    ) : DownloadState
    /**
     * Holds the last failure and, in separate fields, the first attempt's message and code; every
     * field except message defaults to null.
     */
    @Serializable
    data class Error(
        val message: String,
        val detail: String? = null,
        val code: DownloadErrorCode? = null,
        val firstAttemptError: String? = null,
        val firstAttemptCode: DownloadErrorCode? = null,
    ) : DownloadState

    companion object {
        const val INCOMPLETE_RATIO = 0.7
    }
}
