package com.melnevio.domain

/**
 * Unlike DownloadItem, this also carries outputDir, userAgent and browser, while the format flags
 * mirror DownloadItem's fields.
 */
data class DownloadOptions(
    val url: String,
    val outputDir: String,
    val fileName: String? = null,
    val referer: String? = null,
    val userAgent: String? = null,
    val formatId: String? = null,
    val isVideoOnly: Boolean = false,
    val isAudioOnly: Boolean = false,
    val formatHasAudio: Boolean = false,
    /** Browser name for cookie extraction. */
    val browser: String? = null,
    /** Whether the source resource is a live or ongoing stream. */
    val isLive: Boolean = false,
    /** A watch recording: the part stays .ts, so the watch can finish its session as one file. */
    val keepTs: Boolean = false,
    /** The session .ts a watch recording continues: the part's bytes are appended to it. */
    val appendTo: String? = null
)
