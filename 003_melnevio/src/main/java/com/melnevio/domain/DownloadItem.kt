package com.melnevio.domain

import kotlinx.serialization.Serializable

@Serializable
data class DownloadItem(
    val id: String,
    val url: String,
    val fileName: String?,
    val referer: String?,
    val formatId: String? = null,
    val formatName: String? = null,
    val isVideoOnly: Boolean = false,
    val isAudioOnly: Boolean = false,
    val formatHasAudio: Boolean = false,
    val isLive: Boolean = false,
    val state: DownloadState = DownloadState.Idle,
    val retryCount: Int = 0,
    val maxRetries: Int = 3,
    val source: String = "manual",
    val feedback: String? = null,
    val createdAtEpochMs: Long = 0,
    /** Whether this task has already been recorded against the trial. */
    val trialRecorded: Boolean = false,
    /** A watch part: the session .ts it continues. */
    val sessionFile: String? = null
) {
    /**
     * A retry needs an Error state and retryCount below maxRetries; with the default of 3, counts
     * 0, 1 and 2 allow a retry.
     */
    val canRetry: Boolean get() = state is DownloadState.Error && retryCount < maxRetries
}
