/*
 * Maps downloader output text to an error code, separating HTTP 403 responses from every other
 * failure.
 */
package com.melnevio.domain

fun classifyDownloadFailure(output: String?): DownloadErrorCode =
    if (output.isNullOrBlank()) DownloadErrorCode.DOWNLOAD_FAILED
    else when {
        // Any one of these three 403 spellings is enough; null or blank output never reaches here.
        output.contains("HTTP Error 403") ||
            output.contains("403 Forbidden") ||
            output.contains("HTTP_CODE=403") -> DownloadErrorCode.ACCESS_FORBIDDEN
        else -> DownloadErrorCode.DOWNLOAD_FAILED
    }
