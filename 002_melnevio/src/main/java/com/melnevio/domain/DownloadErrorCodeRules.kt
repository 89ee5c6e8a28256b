package com.melnevio.domain

/** True for failures that are treated as not succeeding if the identical command is
 *  retried. [QUERY_TIMEOUT]/[QUERY_FAILED] are not included. */
fun DownloadErrorCode.isPermanent(): Boolean = when (this) {
    // Account/content access.
    DownloadErrorCode.ACCESS_FORBIDDEN,
    DownloadErrorCode.LOGIN_REQUIRED,
    DownloadErrorCode.PRIVATE_VIDEO,
    DownloadErrorCode.NO_FORMATS,
        // Requires user setup.
    DownloadErrorCode.YTDLP_NOT_FOUND,
    DownloadErrorCode.COOKIE_ACCESS,
    DownloadErrorCode.COOKIE_ACCESS_SAFARI,
    DownloadErrorCode.BROWSER_RUNNING,
        // User-initiated stop.
    DownloadErrorCode.CANCELED,
        // Recording reported less coverage than needed.
    DownloadErrorCode.RECORDING_TOO_SHORT,
        // Environmental: disk full or destination folder gone.
    DownloadErrorCode.DISK_FULL,
    DownloadErrorCode.SAVE_FOLDER_MISSING,
        // Rate limit.
    DownloadErrorCode.RATE_LIMITED,
        // Merge failures.
    DownloadErrorCode.MERGE_INCOMPATIBLE,
    DownloadErrorCode.MERGE_FAILED -> true

    // Transient: an identical retry can succeed.
    DownloadErrorCode.DOWNLOAD_FAILED,
    DownloadErrorCode.QUERY_TIMEOUT,
    DownloadErrorCode.QUERY_FAILED,
    DownloadErrorCode.RECORDING_FILE_MISSING,
    DownloadErrorCode.INTERRUPTED_RESTART -> false
}

/** True for failures that must terminate the remaining retry/fallback chain. */
val DownloadErrorCode.stopsRetryChain: Boolean
    get() = this == DownloadErrorCode.RATE_LIMITED ||
        this == DownloadErrorCode.DISK_FULL ||
        this == DownloadErrorCode.SAVE_FOLDER_MISSING
