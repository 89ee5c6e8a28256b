/*
 * The cookie jar the extension fills: which cookies it keeps, which it hands to a link, how long
 * it keeps them, and the Netscape file yt-dlp reads.
 */
package com.melnevio.data

import kotlin.test.Test
import kotlin.test.assertEquals

class ExtensionCookieJarTest {
    /**
     * The jar reads time through the lambda, so advancing now moves its clock for expiry and TTL.
     */
    private var now = 1_800_000_000_000L
    private val jar = ExtensionCookieJar { now }

    private fun names(url: String) = jar.cookiesFor(listOf(url)).map { it.name }.sorted()

    @Test
    fun `cookies are kept for the link's hosts and handed out by domain, path, expiry and age`() {
        // The cookies are stored under both links' hosts. The .other.com cookie and the one
        // expired a second before now are expected to be dropped.
        jar.put(
            "https://video.example.com/v/1", "https://www.example.com/page",
            listOf(
                BrowserCookie(".example.com", "sid", "1"),
                BrowserCookie("www.example.com", "host", "2", hostOnly = true),
                BrowserCookie("example.com", "pathed", "3", path = "/v"),
                BrowserCookie(".other.com", "foreign", "4"),
                BrowserCookie(".example.com", "expired", "5", expirationDate = now / 1000.0 - 1),
            ),
        )
        assertEquals(listOf("pathed", "sid"), names("https://video.example.com/v/1"))
        assertEquals(listOf("host", "sid"), names("https://www.example.com/vx"))
        assertEquals(emptyList(), names("https://other.com/"))

        // Only the www entry is marked used just before the TTL. Two seconds past it, pathed is
        // gone for the video link while sid still comes through.
        now += ExtensionCookieJar.ENTRY_TTL_MS - 1_000
        jar.markUsed(listOf("https://www.example.com/"))
        now += 2_000
        assertEquals(listOf("sid"), names("https://video.example.com/v/1"), "unused entries go after the TTL")
    }

    @Test
    fun `the Netscape file marks domain, host-only, HttpOnly, secure and session cookies`() {
        val text = ExtensionCookieJar.toNetscape(
            listOf(
                BrowserCookie(".example.com", "sid", "1", secure = true, httpOnly = true),
                BrowserCookie("www.example.com", "h", "2", hostOnly = true, expirationDate = 1.9e9),
            )
        )
        // A leading-dot domain is TRUE and host-only is FALSE. HttpOnly adds a #HttpOnly_ prefix,
        // a session cookie has expiry 0, and 1.9e9 is written as the whole number 1900000000.
        assertEquals(
            "# Netscape HTTP Cookie File\n" +
                "#HttpOnly_.example.com\tTRUE\t/\tTRUE\t0\tsid\t1\n" +
                "www.example.com\tFALSE\t/\tFALSE\t1900000000\th\t2\n",
            text,
        )
    }
}
