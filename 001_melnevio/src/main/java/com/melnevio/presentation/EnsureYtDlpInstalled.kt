package com.melnevio.presentation

import com.melnevio.data.YtDlpDownloader
import com.melnevio.data.YtDlpOnedir
import kotlinx.coroutines.CoroutineScope

// Makes sure the yt-dlp bundle shipped with the app is installed.
internal val ensureYtDlpInstalled: suspend CoroutineScope.() -> Unit = {
    YtDlpOnedir.ensureInstalledForBundle(YtDlpDownloader().bundledYtDlpPath())
}
