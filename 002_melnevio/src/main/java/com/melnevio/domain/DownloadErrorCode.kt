/*
 * Lists the failure kinds a download can end with; isPermanent splits them into permanent and
 * transient, and stopsRetryChain marks three of them.
 */
package com.melnevio.domain

enum class DownloadErrorCode {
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
    RECORDING_TOO_SHORT,
    MERGE_INCOMPATIBLE,
    MERGE_FAILED,
    /** The remote server rejected the direct media URL (HTTP 403). */
    ACCESS_FORBIDDEN,
    DISK_FULL,
    SAVE_FOLDER_MISSING,
    RATE_LIMITED
}
