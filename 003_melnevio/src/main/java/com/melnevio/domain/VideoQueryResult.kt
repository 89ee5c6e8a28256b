/*
 * Models each stage of resolving a video link: two in-progress states, a format list, an extracted
 * m3u8 address with its referer, a direct stream, an error, or cancellation.
 */
package com.melnevio.domain

sealed interface VideoQueryResult {
    data object QueryingFormats : VideoQueryResult
    data object ExtractingVideo : VideoQueryResult
    
    data class Formats(
        val formats: List<VideoFormat>,
        val title: String? = null,
        val isLive: Boolean = false,
        val queriedUrl: String? = null
    ) : VideoQueryResult
    
    data class Extracted(
        val m3u8Url: String,
        val referer: String,
        val title: String?
    ) : VideoQueryResult
    
    data object DirectStream : VideoQueryResult
    
    data class Error(
        val message: String,
        val code: DownloadErrorCode? = null
    ) : VideoQueryResult
    
    data object Cancelled : VideoQueryResult
    
    /**
     * Only the two in-progress objects count as loading, so results, errors and cancellation all
     * return false.
     */
    fun isLoading() = this is QueryingFormats || this is ExtractingVideo
}
