/*
 * The problem report through the view model: a licensed device sends the logs to a report server
 * started here and shows the server's answer; without a licence, or with too long a note, nothing
 * is sent.
 */
package com.melnevio.presentation

import com.melnevio.data.DebugLog
import com.melnevio.licenseForTest
import com.melnevio.presentation.MainViewModel.ProblemReportState
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * JUnit builds a new instance of this class for each test, so each test gets its own server on its
 * own port and its own empty `received` list; `status` starts at 200 each time.
 */
class ProblemReportTest {
    @TempDir lateinit var home: File
    /**
     * One request as the server saw it: the URI path, the raw body before any unzipping, and the
     * two headers, each null when the request did not send it.
     */
    private class Received(val path: String, val body: ByteArray, val device: String?, val note: String?)
    /**
     * The handler runs on the server's own thread and the test reads on its thread, so the
     * requests are collected in a list that can be written and read from both.
     */
    private val received = CopyOnWriteArrayList<Received>()
    private var status = 200
    /**
     * Port 0 makes the system pick a free port, which `server.address.port` then reports.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            received += Received(
                ex.requestURI.path, ex.requestBody.readBytes(),
                ex.requestHeaders.getFirst("X-Device-Id"), ex.requestHeaders.getFirst("X-Report-Note"),
            )
            // The handler reads `status` at each request, so the answer code is whatever the test
            // set before sending. A length of -1 sends the headers with no response body.
            ex.sendResponseHeaders(status, -1)
            ex.close()
        }
        // The server is started when the object is built, so it is already listening when `setUp`
        // reads its port into the report URL.
        start()
    }
    private lateinit var vm: MainViewModel

    @BeforeEach
    fun setUp() {
        System.setProperty("user.home", home.path)
        // Both properties are set before the view model is built; the report path asserted below
        // is this URL with `/v1/reports` appended.
        System.setProperty("svd.report.url", "http://127.0.0.1:${server.address.port}/report")
        vm = MainViewModel(extensionPort = 0)
    }

    @AfterEach
    fun tearDown() {
        vm.dispose()
        // The server is stopped inside `runCatching` because the unreachable-server test has
        // already stopped it.
        runCatching { server.stop(0) }
        System.clearProperty("svd.report.url")
    }

    private fun finalState() = runBlocking {
        // Waits for the first state that is neither `Idle` nor `Sending`. If none comes within 20
        // s, `withTimeout` throws and the test fails.
        withTimeout(20_000) { vm.problemReportState.first { it !is ProblemReportState.Idle && it !is ProblemReportState.Sending } }
    }

    @ParameterizedTest
    @CsvSource("200, Sent", "429, reportErrorRateLimited", "503, reportErrorUnavailable")
    fun `a licensed device sends the logs and shows the answer`(code: Int, expected: String) {
        status = code
        vm.licenseManager.licenseForTest()
        DebugLog.log("test", "something went wrong here")
        vm.sendProblemReport("It stopped after 30 minutes")

        val state = finalState()
        // A 200 answer gives `Sent`. The 429 and 503 rows expect an `Error` carrying the key from
        // the CSV row.
        assertEquals(if (code == 200) ProblemReportState.Sent else ProblemReportState.Error(expected), state)
        // `single()` needs exactly one request, so a refused answer must not lead to a second try.
        val report = received.single()
        assertEquals("/report/v1/reports", report.path)
        assertEquals(vm.licenseManager.deviceId, report.device)
        // The note travels URL-encoded in a header, so it is decoded before it is compared.
        assertEquals("It stopped after 30 minutes", URLDecoder.decode(report.note, Charsets.UTF_8))
        // The body is gzip: it is unzipped and read as text, and the first line holds the app and
        // device fields.
        val text = GZIPInputStream(report.body.inputStream()).readBytes().decodeToString()
        assertTrue(text.startsWith("# SVD diagnostic report | app=3.0.28 | "), text)
        assertTrue("device=${vm.licenseManager.deviceId}" in text.lineSequence().first())
        assertTrue("[test] something went wrong here" in text, text)
    }

    @ParameterizedTest
    @CsvSource("false, 0, reportErrorNoLicense", "true, 501, reportErrorNoteTooLong")
    fun `a report is refused before any request`(licensed: Boolean, noteChars: Int, expected: String) {
        if (licensed) vm.licenseManager.licenseForTest()
        vm.sendProblemReport("x".repeat(noteChars))

        // The state is read right after the call with no waiting, so a refusal must be set before
        // `sendProblemReport` returns. For example, 501 `x` characters from a licensed device give
        // `reportErrorNoteTooLong`.
        assertEquals(ProblemReportState.Error(expected), vm.problemReportState.value)
        assertTrue(received.isEmpty())
    }

    @Test
    fun `an unreachable server is a network error`() {
        vm.licenseManager.licenseForTest()
        // The server is stopped before the send, so the connection is refused rather than
        // answered.
        server.stop(0)
        vm.sendProblemReport()
        assertEquals(ProblemReportState.Error("reportErrorNetwork"), finalState())
    }
}
