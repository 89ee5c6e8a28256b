/*
 * Tells links to media files and streaming manifests apart from page links by the extension of
 * the URL's path; the query and fragment are ignored.
 */
package com.melnevio.data

import java.net.URI

private val DIRECT_MEDIA_EXTENSIONS = setOf(
    "mp4", "m4v", "webm", "mkv", "mov", "ts", "flv", "avi", "wmv", "3gp",
    "mp3", "m4a", "aac", "ogg", "opus", "wav", "flac",
)

private val STREAMING_MANIFEST_EXTENSIONS = setOf("m3u8", "mpd")

/** Lower-case extension of the URL's last path segment, or null for an unparsable URL. */
private fun pathExtension(url: String): String? {
    val path = runCatching { URI(url.trim()).path }.getOrNull() ?: return null
    val last = path.substringAfterLast('/')
    return if ('.' in last) last.substringAfterLast('.').lowercase() else null
}

/** A link straight to a video or audio file, such as `https://host/clip.mp4?token=1`. */
fun isDirectMediaUrl(url: String): Boolean = pathExtension(url) in DIRECT_MEDIA_EXTENSIONS

/** A link to an HLS (`.m3u8`) or DASH (`.mpd`) manifest. */
fun isStreamingManifestUrl(url: String): Boolean = pathExtension(url) in STREAMING_MANIFEST_EXTENSIONS
