/*
 * Models a format lookup as one of three states: formats found, still loading, or failed with a
 * message and optional code.
 */
package com.melnevio.domain

sealed interface FormatQueryResult {
    data class Success(
        val formats: List<VideoFormat>,
        val title: String? = null,
        val isLive: Boolean = false
    ) : FormatQueryResult
    
    data object Loading : FormatQueryResult
    
    data class Error(
        val message: String,
        val code: DownloadErrorCode? = null
    ) : FormatQueryResult
}
