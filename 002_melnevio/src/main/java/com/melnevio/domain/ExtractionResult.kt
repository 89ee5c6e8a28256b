/*
 * A stream link found inside a web page, and the factory that hands out the downloader.
 */
package com.melnevio.domain

data class ExtractionResult(val m3u8Url: String, val referer: String, val title: String?)

fun interface DownloaderFactory {
    fun create(): Downloader
}
