/*
 * Runs a small JSON-over-HTTP endpoint on the loopback interface for a browser extension, and
 * turns its requests into calls on the callbacks passed to the constructor. Calling start binds
 * the socket and registers /ping, /detected, /download and, only when a watch handler is supplied,
 * /watch. The handlers share one Json instance and the CORS and response helpers. /detected and
 * /download answer at once and hand their callback to the Main dispatcher. /watch runs its handler
 * on the server thread and reports the handler's counts. Calling stop releases the port, and start
 * can then bind again.
 */
package com.melnevio.data

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * Callbacks are nullable where an endpoint is optional: with onVideoDetected null, /detected still
 * answers ok but does nothing. acceptsCookies decides both whether "cookies" is advertised and
 * whether cookies reach cookieJar.
 */
class ExtensionServer(
    private val onDownloadRequest: (url: String, referer: String, fileName: String, isLive: Boolean) -> Unit,
    private val onVideoDetected: ((url: String, tabUrl: String, type: String) -> Unit)? = null,
    private val onWatchRequest: ((url: String) -> WatchRequestResult)? = null,
    private val appVersion: String = "",
    private val port: Int = 52525,
    private val cookieJar: ExtensionCookieJar = ExtensionCookieJar.shared,
    private val acceptsCookies: Boolean = CookieArgs.acceptsExtensionCookies,
) {
    /**
     * Null until start succeeds and again after stop; boundPort reads the live port from it.
     */
    private var server: HttpServer? = null
    /**
     * ignoreUnknownKeys lets the extension send fields these classes lack without a decode error.
     * encodeDefaults makes PingResponse emit status and version, which otherwise would be left out
     * as defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * The port actually bound once [start] has succeeded, otherwise the
     * configured port.
     */
    fun boundPort(): Int = server?.address?.port ?: port

    /**
     * Only url is required in the body, and every other field falls back to null. In this class,
     * the single cookie string is only inspected for the log line and is not forwarded anywhere.
     */
    @Serializable
    internal data class DownloadRequest(
        val url: String,
        val referer: String? = null,
        val fileName: String? = null,
        val cookie: String? = null,
        val cookies: List<BrowserCookie>? = null,
        val isLive: Boolean? = null
    )

    /**
     * status and version are fixed defaults, so only appVersion and features vary between pings.
     */
    @Serializable
    private data class PingResponse(
        val status: String = "ok",
        val version: String = "1.0.0",
        val appVersion: String,
        // Optional capabilities the extension can check for before using them.
        val features: List<String>
    )

    @Serializable
    private data class WatchRequest(val url: String)

    /**
     * error has no default and is written as null on success, so the extension always sees all
     * five keys.
     */
    @Serializable
    private data class WatchResponse(
        val status: String,
        val error: String?,
        val added: Int,
        val duplicate: Int,
        val invalid: Int
    )

    /**
     * size and fileName are decoded but not passed to onVideoDetected, which receives only url,
     * tabUrl and type.
     */
    @Serializable
    internal data class DetectedVideo(
        val url: String,
        val type: String? = null,
        val tabUrl: String? = null,
        val size: String? = null,
        val fileName: String? = null
    )

    fun start() {
        try {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                createContext("/ping") { exchange ->
                    handleCors(exchange)
                    // CORS preflight gets headers from handleCors and an empty 204, where -1 means
                    // no response body.
                    if (exchange.requestMethod == "OPTIONS") {
                        exchange.sendResponseHeaders(204, -1)
                    } else {
                        // "watch" is only advertised while a watch handler is wired up.
                        val features = buildList {
                            if (onWatchRequest != null) add("watch")
                            // Advertised only while extension cookies are accepted.
                            if (acceptsCookies) add("cookies")
                        }
                        // With a watch handler set and cookies accepted, features is
                        // ["watch","cookies"]; with neither it is an empty list.
                        val response = json.encodeToString(PingResponse(appVersion = appVersion, features = features))
                        sendJsonResponse(exchange, 200, response)
                    }
                }

                createContext("/detected") { exchange ->
                    handleCors(exchange)
                    if (exchange.requestMethod == "OPTIONS") {
                        exchange.sendResponseHeaders(204, -1)
                    } else if (exchange.requestMethod == "POST") {
                        try {
                            val body = exchange.requestBody.bufferedReader().readText()
                            // Malformed JSON or a missing url throws here and falls to the 400
                            // branch.
                            val video = json.decodeFromString<DetectedVideo>(body)

                            onVideoDetected?.let { callback ->
                                CoroutineScope(Dispatchers.Main).launch {
                                    // Missing fields default here: an absent tabUrl becomes "" and
                                    // an absent type becomes "video".
                                    callback(video.url, video.tabUrl ?: "", video.type ?: "video")
                                }
                            }

                            sendJsonResponse(exchange, 200, """{"status":"ok","message":"Video detected"}""")
                        } catch (e: Exception) {
                            // JsonPrimitive quotes and escapes the exception text so the body
                            // stays valid JSON; a null message becomes the string "null".
                            sendJsonResponse(exchange, 400, """{"status":"error","message":${JsonPrimitive(e.message.toString())}}""")
                        }
                    } else {
                        exchange.sendResponseHeaders(405, -1)
                    }
                }

                createContext("/download") { exchange ->
                    handleCors(exchange)
                    if (exchange.requestMethod == "OPTIONS") {
                        exchange.sendResponseHeaders(204, -1)
                    } else if (exchange.requestMethod == "POST") {
                        // Requests carrying any Origin other than the extension's own
                        // (such as a webpage's fetch()) are rejected.
                        val origin = exchange.requestHeaders.getFirst("Origin")
                        // A request with no Origin header at all passes this check, but later
                        // counts as not from the extension, so its cookies are dropped.
                        if (origin != null && !origin.startsWith("chrome-extension://")) {
                            DebugLog.log("ExtensionServer", "/download rejected: origin=${DebugLog.brief(origin, 120)}")
                            sendJsonResponse(exchange, 403, """{"status":"error","message":"FORBIDDEN"}""")
                            return@createContext
                        }
                        try {
                            val body = exchange.requestBody.bufferedReader().readText()
                            val request = json.decodeFromString<DownloadRequest>(body)
                            // Only the extension's own origin counts, not merely a
                            // missing Origin header — an ordinary webpage's fetch()
                            // always sends an Origin of its own. This keeps web pages
                            // from injecting cookies for arbitrary hosts.
                            val fromExtension = exchange.requestHeaders.getFirst("Origin")
                                ?.startsWith("chrome-extension://") == true
                            // Cookie values are never logged, only their count.
                            val cookies = request.cookies.orEmpty()
                            // Cookies from requests without the extension's origin are
                            // silently dropped, not rejected — the download itself still proceeds.
                            if (cookies.isNotEmpty() && fromExtension && acceptsCookies) {
                                // Cookies are stored before the download callback is scheduled, so
                                // the jar already holds them when onDownloadRequest runs.
                                cookieJar.put(request.url, request.referer, cookies)
                            }
                            DebugLog.log(
                                "ExtensionServer",
                                "/download received: url=${DebugLog.brief(request.url, 200)} " +
                                    "fileName=${DebugLog.brief(request.fileName, 120)} " +
                                    "referer=${DebugLog.brief(request.referer, 200)} " +
                                    "cookie=${if (request.cookie.isNullOrEmpty()) "none" else "present(${request.cookie.length})"} " +
                                    "cookies=${if (fromExtension) cookies.size else "ignored(${cookies.size})"} isLive=${request.isLive}"
                            )
                            // The callback is only launched here, so the 200 below is sent before
                            // the download callback has run and says nothing about whether it
                            // succeeds.
                            CoroutineScope(Dispatchers.Main).launch {
                                onDownloadRequest(
                                    request.url,
                                    request.referer ?: "",
                                    request.fileName ?: "",
                                    request.isLive ?: false
                                )
                            }
                            sendJsonResponse(exchange, 200, """{"status":"ok","message":"Download started"}""")
                        } catch (e: Exception) {
                            sendJsonResponse(exchange, 400, """{"status":"error","message":${JsonPrimitive(e.message.toString())}}""")
                        }
                    } else {
                        exchange.sendResponseHeaders(405, -1)
                    }
                }

                // Without a handler no /watch context exists, and the server gives its default
                // not-found reply, matching the missing "watch" feature in /ping.
                onWatchRequest?.let { handler ->
                    createContext("/watch") { exchange ->
                        handleWatch(exchange, handler)
                    }
                }

                // A null executor makes HttpServer use its default, so every exchange is handled
                // one at a time on the thread start() creates; a slow watch handler delays all
                // other endpoints.
                executor = null
                start()
            }
            // This prints the configured port, not the bound one; with port 0 it prints 0 while
            // boundPort reports the real port.
            println("Extension server started on port $port")
        } catch (e: Exception) {
            // Any bind or setup failure is swallowed: server keeps its previous value, and callers
            // learn of it only through this message.
            println("Failed to start extension server: ${e.message}")
        }
    }

    fun stop() {
        // A delay of 0 closes the listener without waiting for open exchanges. Calling this before
        // start is harmless because server is null-checked.
        server?.stop(0)
        server = null
        println("Extension server stopped")
    }

    private fun handleWatch(exchange: HttpExchange, onWatchRequest: (String) -> WatchRequestResult) {
        handleCors(exchange)
        when (exchange.requestMethod) {
            "OPTIONS" -> exchange.sendResponseHeaders(204, -1)
            "POST" -> {
                // Requests carrying any Origin other than the extension's own
                // (such as a webpage's fetch()) are rejected.
                val origin = exchange.requestHeaders.getFirst("Origin")
                if (origin != null && !origin.startsWith("chrome-extension://")) {
                    DebugLog.log("ExtensionServer", "/watch rejected: origin=${DebugLog.brief(origin, 120)}")
                    sendJsonResponse(exchange, 403, """{"status":"error","error":"FORBIDDEN"}""")
                    return
                }
                // Unlike /download, a bad body here answers with the fixed code BAD_REQUEST
                // instead of the exception text.
                val req = try {
                    json.decodeFromString<WatchRequest>(exchange.requestBody.bufferedReader().readText())
                } catch (e: Exception) {
                    sendJsonResponse(exchange, 400, """{"status":"error","error":"BAD_REQUEST"}""")
                    return
                }
                val trimmedUrl = req.url.trim()
                DebugLog.log("ExtensionServer", "/watch received: url=${DebugLog.brief(trimmedUrl, 200)}")

                // The handler runs synchronously so its outcome is reported in
                // the response. A throwing handler is reported as FAILED, so it
                // can't be mistaken for a result that merely added nothing.
                val result = if (!trimmedUrl.startsWith("http://") && !trimmedUrl.startsWith("https://"))
                    WatchRequestResult(error = "INVALID_URL", added = 0, duplicate = 0, invalid = 0)
                else try {
                    onWatchRequest(trimmedUrl)
                } catch (e: Exception) {
                    DebugLog.log("ExtensionServer", "/watch failed: ${e.message}")
                    WatchRequestResult(error = "FAILED", added = 0, duplicate = 0, invalid = 0)
                }

                val response = json.encodeToString(
                    WatchResponse(
                        status = if (result.error == null) "ok" else "error",
                        error = result.error,
                        added = result.added,
                        duplicate = result.duplicate,
                        invalid = result.invalid,
                    )
                )
                // Every decoded request answers 200, even INVALID_URL and FAILED, so the extension
                // must read status or error; only bad bodies (400) and foreign origins (403) use
                // other codes.
                sendJsonResponse(exchange, 200, response)
            }
            else -> exchange.sendResponseHeaders(405, -1)
        }
    }

    /**
     * This is called first in every handler, so even 403 and 405 replies carry these headers; the
     * wildcard origin lets the extension's page read the replies.
     */
    private fun handleCors(exchange: HttpExchange) {
        exchange.responseHeaders.apply {
            add("Access-Control-Allow-Origin", "*")
            add("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
            add("Access-Control-Allow-Headers", "Content-Type")
        }
    }

    /**
     * toByteArray encodes as UTF-8, so the declared length counts bytes, not characters: "é" is
     * one character but two bytes.
     */
    private fun sendJsonResponse(exchange: HttpExchange, statusCode: Int, response: String) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        val bytes = response.toByteArray()
        exchange.sendResponseHeaders(statusCode, bytes.size.toLong())
        // Closing the body stream through use finishes the exchange; without it the client would
        // wait for more data.
        exchange.responseBody.use { it.write(bytes) }
    }
}
