/*
 * Links from outside the window: the browser extension's server as the view model starts it, and
 * the clipboard rule (links pass on only while auto-detect is on).
 */
package com.melnevio.presentation

import com.melnevio.data.classifyClipboardText
import com.melnevio.domain.DownloadOptions
import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import com.melnevio.licenseForTest
import com.melnevio.newHome
import com.melnevio.waitUntil
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ExtensionAndClipboardTest {
    /**
     * Emits Preparing and then suspends until cancelled, so items stay in the list without any
     * network.
     */
    private val idle = object : Downloader {
        override fun download(options: DownloadOptions): Flow<DownloadState> = flow { emit(DownloadState.Preparing); awaitCancellation() }
        override fun cancel() {}
    }

    @Test
    fun `the extension's download request becomes a list item, a web page's is refused, ping answers the version`() {
        newHome()
        val vm = MainViewModel({ idle }, extensionPort = 0)
        vm.licenseManager.licenseForTest()
        // `extensionServer` is read only after `start()`; `!!` fails the test if no server was
        // created.
        vm.start()
        try {
            val base = "http://127.0.0.1:${vm.extensionServer!!.boundPort()}"
            val http = HttpClient.newHttpClient()
            // Returns only the status code, because only acceptance or refusal is asserted.
            fun post(origin: String, body: String) = http.send(
                HttpRequest.newBuilder(URI.create("$base/download")).header("Origin", origin)
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString(),
            ).statusCode()

            val request = """{"url":"https://site.example/v.m3u8","referer":"https://site.example/watch","fileName":"clip","isLive":false}"""
            assertEquals(200, post("chrome-extension://abcdef", request))
            waitUntil(10_000, "list item") { vm.downloads.value.isNotEmpty() }
            val item = vm.downloads.value.single()
            assertEquals(
                listOf("https://site.example/v.m3u8", "https://site.example/watch", "clip", "extension"),
                listOf(item.url, item.referer, item.fileName, item.source),
            )

            // A web page's origin gets 403. The link is changed so that a wrongly accepted request
            // would show up as a second item.
            assertEquals(403, post("https://evil.example", request.replace("v.m3u8", "other.m3u8")))
            // Gives a wrongly accepted request time to reach the list before the count is checked.
            Thread.sleep(300)
            assertEquals(1, vm.downloads.value.size)

            val ping = http.send(HttpRequest.newBuilder(URI.create("$base/ping")).build(), HttpResponse.BodyHandlers.ofString())
            // `/ping` answers with JSON carrying `MainViewModel.APP_VERSION`.
            assertTrue("\"appVersion\":\"${MainViewModel.APP_VERSION}\"" in ping.body(), ping.body())
        } finally {
            vm.dispose()
        }
    }

    @ParameterizedTest
    @CsvSource(
        "'https://x.example/v/1', true, 'https://x.example/v/1'",
        "'  https://x.example/v/1 ', true, 'https://x.example/v/1'",
        "'https://x.example/v/1', false, ''",
        "'see https://x.example/v/1', true, ''",
        "'ftp://x.example/v/1', true, ''",
    )
    /**
     * The cases: a lone link passes, trimmed; nothing passes with auto-detect off; nothing passes
     * when the link sits inside other text or uses ftp. An empty `passed` means null is expected.
     */
    fun `copied text reaches the link field only as a lone link with auto-detect on`(text: String, autoDetect: Boolean, passed: String) {
        newHome()
        val vm = MainViewModel({ idle }, extensionPort = 0)
        try {
            vm.setClipboardMonitorEnabled(autoDetect)
            val got = runBlocking {
                // UNDISPATCHED subscribes before the emit below, so a passed link cannot be
                // missed. The 300 ms timeout gives null when nothing passes.
                val next = async(start = CoroutineStart.UNDISPATCHED) { withTimeoutOrNull(300) { vm.detectedClipboardUrl.first() } }
                // The classified text goes straight to the collector, so the system clipboard is
                // never touched.
                ClipboardUrlCollector(vm).emit(classifyClipboardText(text))
                next.await()
            }
            assertEquals(passed.ifEmpty { null }, got)
        } finally {
            vm.dispose()
        }
    }
}
