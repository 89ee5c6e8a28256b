package com.melnevio.domain

/**
 * isPermanent uses an exhaustive when over these values, so any new constant must be classified
 * there or the build fails.
 */
enum class DownloadErrorCode {
    /**
     * CANCELED counts as permanent, so isPermanent never treats a canceled task as worth
     * repeating.
     */
    CANCELED,
    INTERRUPTED_RESTART,
    DOWNLOAD_FAILED,
    YTDLP_NOT_FOUND,
    COOKIE_ACCESS,
    COOKIE_ACCESS_SAFARI,
    BROWSER_RUNNING,
    LOGIN_REQUIRED,
    PRIVATE_VIDEO,
    NO_FORMATS,
    QUERY_TIMEOUT,
    QUERY_FAILED,
    RECORDING_FILE_MISSING,
    /** The remote server rejected the direct media URL (HTTP 403). */
    ACCESS_FORBIDDEN
}

/**
 * Returns true when retrying the same task can only repeat the same failure.
 */
fun DownloadErrorCode.isPermanent(): Boolean = when (this) {
    // Content or account access problems.
    DownloadErrorCode.LOGIN_REQUIRED,
    DownloadErrorCode.PRIVATE_VIDEO,
    DownloadErrorCode.NO_FORMATS -> true

    // Local configuration must be fixed before another identical attempt can succeed.
    DownloadErrorCode.YTDLP_NOT_FOUND,
    DownloadErrorCode.COOKIE_ACCESS,
    DownloadErrorCode.COOKIE_ACCESS_SAFARI,
    DownloadErrorCode.BROWSER_RUNNING -> true

    // Cancellation by the user is final.
    DownloadErrorCode.CANCELED -> true

    // The server refused the URL; repeating the same request cannot succeed.
    DownloadErrorCode.ACCESS_FORBIDDEN -> true

    // Failures that may succeed on another attempt.
    DownloadErrorCode.INTERRUPTED_RESTART,
    DownloadErrorCode.DOWNLOAD_FAILED,
    DownloadErrorCode.QUERY_TIMEOUT,
    DownloadErrorCode.QUERY_FAILED,
    DownloadErrorCode.RECORDING_FILE_MISSING -> false
}
