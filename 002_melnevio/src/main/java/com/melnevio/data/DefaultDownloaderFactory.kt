package com.melnevio.data

import com.melnevio.domain.DownloaderFactory

/** The default factory, building a [YtDlpDownloader] with its default settings. */
val defaultDownloaderFactory: DownloaderFactory = DownloaderFactory { YtDlpDownloader() }
