/*
 * Turns a site page URL into a Resolution that tells the caller how to hand the stream to
 * Streamlink. resolve first tries to read a Chaturbate room slug; a slug leads to a form POST to
 * the edge endpoint through requestEdge, and the returned JSON goes to parseEdgeResponse. A URL
 * with no slug falls back to matching its host labels against the known plugin names.
 * chaturbateProbeStatus reuses the same parsing to report LIVE, OFFLINE or NOT_PUBLIC. Request
 * failures become short log strings with IPv4 addresses masked, and the object keeps no mutable
 * state between calls.
 */
package com.melnevio.data

import com.melnevio.domain.LiveProbeStatus
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Resolves a site page URL to something Streamlink can use: a Chaturbate room
 * goes through the edge endpoint for its HLS master URL, any other host with a
 * matching Streamlink plugin is passed through as the page URL.
 */
object LiveMasterResolver {

    /** Single path segments on chaturbate.com that are site sections, not rooms. */
    private val NON_ROOM_PATHS = setOf(
        "tag", "tags", "male-cams", "female-cams", "couple-cams", "trans-cams",
        "privateshows", "affiliates", "security", "accounts", "api", "terms",
        "privacy", "fullvideo", "in", "b", "p", "auth", "external_link"
    )

    /** `room_status` values meaning the room exists but isn't public right now. */
    private val NOT_PUBLIC_ROOM_STATUSES = setOf("private", "away", "hidden", "password protected")

    /** Extracts the room slug from a public chaturbate page URL, or null if not one. */
    fun chaturbateRoomSlug(url: String): String? {
        // runCatching turns a malformed URL into null instead of throwing, and trim drops
        // surrounding whitespace first.
        val parsed = runCatching { URL(url.trim()) }.getOrNull() ?: return null
        val host = parsed.host.lowercase()
        if (host != "chaturbate.com" && !host.endsWith(".chaturbate.com")) return null
        // Trimming slashes turns "/alice/" into "alice". The query string is not part of path, so
        // "?tour=1" has no effect.
        val path = parsed.path.trim('/')
        // A slash left after trimming means more than one segment, so "/tag/couples" is rejected
        // here.
        if (path.isBlank() || '/' in path) return null
        // The section check ignores case, but the slug is returned with its original casing.
        if (path.lowercase() in NON_ROOM_PATHS) return null
        // isLetterOrDigit also accepts non-ASCII Unicode letters.
        if (!path.all { it.isLetterOrDigit() || it == '_' || it == '-' }) return null
        return path
    }

    /**
     * parseEdgeResponse yields only Master, NotLive or Unsupported, and UsePageUrl comes only from
     * resolve's plugin fallback.
     */
    sealed interface Resolution {
        /** The HLS master URL reported by the edge endpoint. */
        data class Master(val url: String) : Resolution

        /** The host matches a Streamlink plugin; hand Streamlink the page URL as-is. */
        data class UsePageUrl(val url: String) : Resolution

        /** The room reported a non-public `room_status`. */
        data class NotLive(val status: String) : Resolution

        /** No usable response and no plugin fallback. */
        data object Unsupported : Resolution
    }

    /** Parses an edge-endpoint JSON response into a Resolution. Pure. */
    fun parseEdgeResponse(json: String?): Resolution {
        if (json.isNullOrBlank()) return Resolution.Unsupported
        // The regex takes the first "room_status" string value anywhere in the text, even one
        // inside a nested object.
        val status = Regex("\"room_status\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1)
        // The same first-match rule applies to the first "url" key.
        val hls = Regex("\"url\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1)
            // JSON escapes forward slashes in URLs.
            ?.replace("\\/", "/")
        // Status wins over URL: {"room_status":"away","url":"x"} gives NotLive("away"), while a
        // response with a url and no room_status at all gives Master.
        if (status != null && !status.equals("public", ignoreCase = true)) {
            return Resolution.NotLive(status)
        }
        // A public room whose url is missing or empty is reported as Unsupported.
        return if (hls.isNullOrBlank()) Resolution.Unsupported else Resolution.Master(hls)
    }

    /**
     * Maps an edge response to a probe status; null when the room state is
     * missing or unknown.
     */
    fun chaturbateProbeStatus(json: String?): LiveProbeStatus? = when (val resolution = parseEdgeResponse(json)) {
        is Resolution.Master -> LiveProbeStatus.LIVE
        is Resolution.NotLive -> when (resolution.status.lowercase()) {
            "offline" -> LiveProbeStatus.OFFLINE
            in NOT_PUBLIC_ROOM_STATUSES -> LiveProbeStatus.NOT_PUBLIC
            else -> null
        }
        // UsePageUrl cannot come out of parseEdgeResponse, but it is listed so that the when stays
        // exhaustive.
        Resolution.Unsupported, is Resolution.UsePageUrl -> null
    }

    /**
     * True when a label of [url]'s host (other than `www`) matches one of
     * [pluginNames], ignoring case.
     */
    fun hasStreamlinkPlugin(url: String, pluginNames: Set<String>): Boolean {
        // The host is split into whole labels, so "m.twitch.tv" is checked as m, twitch and tv,
        // and a name must equal a full label. An empty host gives one blank label and therefore
        // false.
        val host = runCatching { URL(url).host }.getOrNull()?.lowercase() ?: return false
        return host.split('.').any { label ->
            label.isNotBlank() && label != "www" && pluginNames.any { it.equals(label, ignoreCase = true) }
        }
    }

    /** Chaturbate's edge HLS endpoint. */
    private const val EDGE_ENDPOINT = "https://chaturbate.com/get_edge_hls_url_ajax/"
    private const val EDGE_USER_AGENT =
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0 Safari/537.36"

    /** Fetches the edge response for [roomSlug] with a 15 s timeout. */
    fun fetchChaturbateEdge(roomSlug: String): String? = fetchChaturbateEdge(roomSlug, 15000)

    /**
     * POSTs to Chaturbate's edge endpoint for [roomSlug] and returns the raw JSON,
     * or null on any network/HTTP error.
     */
    fun fetchChaturbateEdge(roomSlug: String, timeoutMs: Int): String? =
        when (val result = requestEdge(EDGE_ENDPOINT, roomSlug, timeoutMs)) {
            is EdgeResult.Ok -> result.body
            is EdgeResult.Failed -> {
                // The failure reason only goes to the debug log. Callers get null, which
                // parseEdgeResponse maps to Unsupported.
                DebugLog.log("live-master", "edge request failed room=$roomSlug ${result.reason}")
                null
            }
        }

    /** Outcome of one edge POST, with the failure reduced to a loggable reason. */
    sealed interface EdgeResult {
        data class Ok(val body: String) : EdgeResult
        data class Failed(val reason: String) : EdgeResult
    }

    /**
     * Codes below 400 give Ok with the whole body read as text, and everything else, including any
     * thrown Throwable, gives Failed. The endpoint is a parameter, not EDGE_ENDPOINT.
     */
    internal fun requestEdge(endpoint: String, roomSlug: String, timeoutMs: Int): EdgeResult {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                doOutput = true
                setRequestProperty("X-Requested-With", "XMLHttpRequest")
                setRequestProperty("User-Agent", EDGE_USER_AGENT)
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            // The slug is URL-encoded so it stays a single form field.
            val body = "room_slug=${URLEncoder.encode(roomSlug, "UTF-8")}&bandwidth=high"
            // The body must be written before responseCode is read, since reading it completes the
            // request.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code >= 400) {
                // Keep a few response headers plus a short, IP-masked body excerpt.
                val errorBody = runCatching {
                    conn.errorStream?.use {
                        // available() caps the read at bytes already readable, up to 512. It can
                        // be 0 even when the server sent a body, and then no excerpt is kept.
                        val n = minOf(it.available(), 512)
                        if (n <= 0) null else String(it.readNBytes(n), Charsets.UTF_8)
                    }
                }.getOrNull()
                EdgeResult.Failed(
                    describeHttpFailure(
                        code = code,
                        retryAfter = conn.getHeaderField("Retry-After"),
                        cfMitigated = conn.getHeaderField("cf-mitigated"),
                        body = errorBody
                    )
                )
            } else {
                EdgeResult.Ok(conn.inputStream.bufferedReader().use { it.readText() })
            }
        } catch (e: Throwable) {
            // Exception text is IP-masked as well.
            EdgeResult.Failed("error=${e.javaClass.simpleName}" +
                (e.message?.let { " (${DebugLog.brief(maskIps(it), 80)})" } ?: ""))
        } finally {
            // runCatching keeps a disconnect error from replacing the result returned from try or
            // catch.
            runCatching { conn?.disconnect() }
        }
    }

    /**
     * Compact description of an HTTP failure for the debug log: status code,
     * selected headers and a short body excerpt with IPs masked.
     */
    internal fun describeHttpFailure(
        code: Int,
        retryAfter: String?,
        cfMitigated: String?,
        body: String?
    ): String = buildString {
        // Example output: "http=429 retry-after=30 cf-mitigated=challenge body=...".
        append("http=").append(code)
        retryAfter?.let { append(" retry-after=").append(it.trim()) }
        cfMitigated?.let { append(" cf-mitigated=").append(it.trim()) }
        // Whitespace is collapsed, and masking happens before take(80), so an address near the cut
        // point is already replaced rather than left partly visible.
        body?.replace(Regex("\\s+"), " ")?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { append(" body=").append(maskIps(it).take(80)) }
    }

    /** Replaces dotted IPv4 addresses with `*.*.*.*`. */
    internal fun maskIps(text: String): String =
        text.replace(Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b"), "*.*.*.*")

    /**
     * Resolves [pageUrl] using [fetchEdgeJson] (injectable). A Chaturbate room slug
     * goes through the edge fetch and its parsed response. Any other URL whose host
     * matches a Streamlink plugin is passed through as-is. Everything else is
     * Unsupported.
     */
    fun resolve(
        pageUrl: String,
        pluginNames: Set<String>,
        fetchEdgeJson: (String) -> String? = { fetchChaturbateEdge(it) }
    ): Resolution {
        // The slug check runs first, so a room URL never reaches the plugin match, while non-room
        // Chaturbate pages such as "/tag" do.
        val slug = chaturbateRoomSlug(pageUrl)
        // A null fetch result, meaning a network or HTTP failure, becomes Unsupported through
        // parseEdgeResponse.
        if (slug != null) return parseEdgeResponse(fetchEdgeJson(slug))
        return if (hasStreamlinkPlugin(pageUrl, pluginNames)) Resolution.UsePageUrl(pageUrl) else Resolution.Unsupported
    }
}
