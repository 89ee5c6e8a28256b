/*
 * Holds in memory the cookies the browser extension sends with a /download request, so that
 * CookieArgs can hand them to yt-dlp as a Netscape cookie file. Cookies match a URL by domain and
 * path as a browser would send them; expired ones are never handed out. Entries not sent again or
 * used for ENTRY_TTL_MS are forgotten.
 */
package com.melnevio.data

import java.net.URI

class ExtensionCookieJar(private val now: () -> Long = System::currentTimeMillis) {

    private data class Key(val domain: String, val path: String, val name: String)

    private class Entry(val cookie: BrowserCookie, var touchedAtMs: Long)

    private val entries = LinkedHashMap<Key, Entry>()

    /**
     * Stores [cookies] sent for a download of [url] from the page [referer]. Only cookies that
     * belong to one of those two hosts are kept; a cookie with the same domain, path and name
     * replaces the stored one.
     */
    @Synchronized
    fun put(url: String, referer: String?, cookies: List<BrowserCookie>) {
        val hosts = listOfNotNull(url, referer).mapNotNull { hostOf(it) }
        val at = now()
        cookies.filter { c -> hosts.any { domainMatches(c, it) } }.forEach { c ->
            entries[Key(c.domain.lowercase(), c.path, c.name)] = Entry(c, at)
        }
    }

    /** The unexpired cookies a browser would send to any of [urls], each once. */
    @Synchronized
    fun cookiesFor(urls: List<String>): List<BrowserCookie> {
        dropStale()
        val nowSec = now() / 1000.0
        val targets = urls.mapNotNull { u -> hostOf(u)?.let { it to pathOf(u) } }
        return entries.values.map { it.cookie }.filter { c ->
            (c.expirationDate == null || c.expirationDate > nowSec) &&
                targets.any { (host, path) -> domainMatches(c, host) && pathMatches(c.path, path) }
        }
    }

    /** Notes that the cookies for [urls] were just handed to yt-dlp, which keeps them for a retry. */
    @Synchronized
    fun markUsed(urls: List<String>) {
        val used = cookiesFor(urls).toSet()
        val at = now()
        entries.values.filter { it.cookie in used }.forEach { it.touchedAtMs = at }
    }

    private fun dropStale() {
        val cutoff = now() - ENTRY_TTL_MS
        entries.values.removeAll { it.touchedAtMs < cutoff }
    }

    companion object {
        /** How long an entry lives after it was last sent by the extension or used. */
        const val ENTRY_TTL_MS = 60 * 60_000L

        /** The jar the extension server fills and downloads read. */
        val shared = ExtensionCookieJar()

        /**
         * The cookies as a Netscape cookie file, the form yt-dlp's `--cookies` reads: a domain
         * with a leading dot matches subdomains (flag TRUE), a host-only cookie does not, HttpOnly
         * cookies carry the `#HttpOnly_` prefix and session cookies expire at 0.
         */
        fun toNetscape(cookies: List<BrowserCookie>): String = buildString {
            append("# Netscape HTTP Cookie File\n")
            for (c in cookies) {
                val bare = c.domain.removePrefix(".")
                val domain = if (c.hostOnly) bare else ".$bare"
                if (c.httpOnly) append("#HttpOnly_")
                append(domain).append('\t')
                append(if (c.hostOnly) "FALSE" else "TRUE").append('\t')
                append(c.path).append('\t')
                append(if (c.secure) "TRUE" else "FALSE").append('\t')
                append(c.expirationDate?.toLong() ?: 0L).append('\t')
                append(c.name).append('\t')
                append(c.value).append('\n')
            }
        }

        private fun hostOf(url: String): String? =
            runCatching { URI(url.trim()).host }.getOrNull()?.lowercase()

        private fun pathOf(url: String): String =
            runCatching { URI(url.trim()).path }.getOrNull()?.takeIf { it.isNotEmpty() } ?: "/"

        /** A host-only cookie goes to its host alone, any other to the domain and its subdomains. */
        private fun domainMatches(c: BrowserCookie, host: String): Boolean {
            val domain = c.domain.removePrefix(".").lowercase()
            return host == domain || (!c.hostOnly && host.endsWith(".$domain"))
        }

        /** RFC 6265 path match: "/a" matches "/a", "/a/" and "/a/b", not "/ab". */
        private fun pathMatches(cookiePath: String, path: String): Boolean =
            path == cookiePath ||
                (path.startsWith(cookiePath) && (cookiePath.endsWith("/") || path[cookiePath.length] == '/'))
    }
}
