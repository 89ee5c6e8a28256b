/*
 * Delegates to YtDlpOnedir, passing the bundled path from a newly created YtDlpDownloader
 * instance.
 */
package com.melnevio.presentation

import com.melnevio.data.YtDlpDownloader
import com.melnevio.data.YtDlpOnedir

/**
 * Makes sure the yt-dlp onedir bundle is installed for the bundled `yt-dlp` path.
 */
fun ensureBundledYtDlp() {
    YtDlpOnedir.ensureInstalledForBundle(YtDlpDownloader().bundledYtDlpPath())
}
