/*
 * One downloadable format of a video as yt-dlp lists it, shown in the quality picker. fileSize is
 * the display text ("12.5MiB"), which FileSizeTiebreakComparator reads back as a number.
 */
package com.melnevio.domain

import kotlinx.serialization.Serializable

@Serializable
data class VideoFormat(
    val formatId: String,
    val ext: String? = null,
    val height: Int? = null,
    val vcodec: String? = null,
    val acodec: String? = null,
    val fileSize: String? = null,
    val note: String? = null,
    val isVideoOnly: Boolean = false,
    val isAudioOnly: Boolean = false,
    val hasAudio: Boolean = false,
)
