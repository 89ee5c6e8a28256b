/*
 * The rules the download job rests on: how yt-dlp's messages become error codes, the order of
 * tied formats, and the retry chain of YtDlpDownloadFlow, run through YtDlpDownloader.download
 * with a scripted yt-dlp.
 */
package com.melnevio.data

import com.melnevio.Media
import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadOptions
import com.melnevio.domain.DownloadState
import com.melnevio.domain.VideoFormat
import com.melnevio.domain.classifyDownloadFailure
import com.melnevio.fakeYtDlp
import com.melnevio.newHome
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.Arguments
import org.junit.jupiter.params.provider.MethodSource
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DownloadRulesTest {

    /**
     * The test name shows the expected code.
     */
    @ParameterizedTest(name = "{1}")
    @MethodSource("messages")
    fun `yt-dlp's messages are classified`(output: String?, expected: DownloadErrorCode) {
        // A null output goes through classifyDownloadFailure and text through
        // classifyYtDlpFailure, so both entry points are covered by one table.
        assertEquals(expected, if (output == null) classifyDownloadFailure(null) else classifyYtDlpFailure(output))
    }

    @Test
    fun `tied formats put the larger file first whatever unit its size is given in`() {
        // Both formats are avc1, so AvcFirstComparator ties them and the size tiebreak decides.
        // Sizes must be normalized: 900 KiB is less than 2 MiB (2048 KiB), so "large" comes first.
        // Comparing the raw strings would rank "900.0KiB" above "2.0MiB".
        val small = VideoFormat("small", vcodec = "avc1", fileSize = "900.0KiB")
        val large = VideoFormat("large", vcodec = "avc1", fileSize = "2.0MiB")
        val order = listOf(small, large).sortedWith(FileSizeTiebreakComparator(AvcFirstComparator()))
        assertEquals(listOf("large", "small"), order.map { it.formatId })
    }

    /** The retry chain, one case per branch. */
    @ParameterizedTest(name = "{0}")
    @MethodSource("chainCases")
    fun `the retry chain stops, retries or falls back as the failure says`(
        case: String, reply: String, attempts: Int, code: DownloadErrorCode?, firstCode: DownloadErrorCode?,
    ) {
        val home = newHome()
        // The scripted yt-dlp always prints the reply on stderr and exits 1. Each run appends one
        // line to calls.log, so the line count is the number of attempts.
        val calls = fakeYtDlp(reply)
        val out = File(home, "out").apply { mkdirs() }
        val states = runBlocking {
            YtDlpDownloader().download(DownloadOptions("${Media.base}/sample.mp4", out.path, browser = "chrome")).toList()
        }
        val last = states.last()
        val runs = calls.readLines()
        assertEquals(attempts, runs.size, "yt-dlp runs")
        if (code == null) {
            // The scripted yt-dlp never succeeds, so a Completed here must come from the fallback
            // fetching sample.mp4 from the local server. Over 10,000 bytes rules out an empty
            // file.
            assertTrue(last is DownloadState.Completed && File(last.filePath).length() > 10_000, "$last")
        } else {
            assertTrue(last is DownloadState.Error, "$last")
            assertEquals(code, last.code)
            // firstAttemptCode keeps the first failure's code. It is null when the chain stops
            // after one run, as on a 429.
            assertEquals(firstCode, last.firstAttemptCode)
        }
        if (attempts == 3) {
            // Three attempts must run in this order: plain, then --impersonate, then
            // --cookies-from-browser chrome.
            assertTrue("--impersonate" !in runs[0] && "--impersonate" in runs[1] && "--cookies-from-browser chrome" in runs[2], "$runs")
        }
    }

    @Test
    fun `a cancel during an attempt ends the chain as CANCELED`() {
        val home = newHome()
        // hang makes the script sleep, so the attempt is still running when cancel arrives.
        // calls.log appearing shows yt-dlp has started.
        val calls = fakeYtDlp("", hang = true)
        val downloader = YtDlpDownloader()
        val states = runBlocking {
            val collected = mutableListOf<DownloadState>()
            // The collection runs on Dispatchers.Default so runBlocking's thread is free to poll
            // for calls.log and call cancel.
            val job = launch(Dispatchers.Default) { downloader.download(DownloadOptions("${Media.base}/sample.mp4", home.path)).toList(collected) }
            com.melnevio.waitUntil(10_000) { calls.isFile }
            downloader.cancel()
            job.join()
            collected
        }
        assertEquals(DownloadErrorCode.CANCELED, (states.last() as DownloadState.Error).code)
        // Exactly one run: a cancel must not trigger a retry.
        assertEquals(1, calls.readLines().size)
    }

    @AfterTest
    fun forgetFake() = YtDlpBinary.invalidate()

    companion object {
        // yt-dlp's trailing report-this-issue text. Sharing it across messages means the
        // classification must rest on the HTTP status, not on this tail.
        private const val BOILERPLATE = "; please report this issue on  https://github.com/yt-dlp/yt-dlp/issues?q= , " +
            "filling out the appropriate issue template. Confirm you are on the latest version using  yt-dlp -U"
        private const val E403 = "ERROR: [generic] None: Unable to download webpage: HTTP Error 403: Forbidden " +
            "(caused by <HTTPError 403: 'Forbidden'>)$BOILERPLATE"
        private const val E404 = "ERROR: [generic] None: Unable to download webpage: HTTP Error 404: File not found " +
            "(caused by <HTTPError 404: 'File not found'>)$BOILERPLATE"

        // The last two cases cover a cookie database error and curl output with HTTP_CODE=403.
        @JvmStatic
        fun messages() = listOf(
            Arguments.of(E403, DownloadErrorCode.ACCESS_FORBIDDEN),
            Arguments.of(E404, DownloadErrorCode.DOWNLOAD_FAILED),
            Arguments.of("ERROR: Unsupported URL: http://127.0.0.1:8791/", DownloadErrorCode.DOWNLOAD_FAILED),
            Arguments.of(
                "ERROR: [youtube] jNQXAC9IVRw: Sign in to confirm your age. This video may be inappropriate for some users. " +
                    "Use --cookies-from-browser or --cookies for the authentication.",
                DownloadErrorCode.LOGIN_REQUIRED,
            ),
            Arguments.of(
                "ERROR: [instagram] Cx1: Requested content is not available, rate-limit reached or login required.",
                DownloadErrorCode.LOGIN_REQUIRED,
            ),
            Arguments.of("ERROR: [youtube] abc: Private video. Sign in if you've been granted access", DownloadErrorCode.PRIVATE_VIDEO),
            Arguments.of("ERROR: Unable to download video data: HTTP Error 429: Too Many Requests", DownloadErrorCode.RATE_LIMITED),
            Arguments.of(
                "FileNotFoundError: could not find chrome cookies database in \"/root/.config/google-chrome\"",
                DownloadErrorCode.COOKIE_ACCESS,
            ),
            Arguments.of("curl: (22) The requested URL returned error: 403\nHTTP_CODE=403", DownloadErrorCode.ACCESS_FORBIDDEN),
            Arguments.of(null, DownloadErrorCode.DOWNLOAD_FAILED),
        )

        @JvmStatic
        fun chainCases() = listOf(
            Arguments.of(
                "429 stops the chain", "ERROR: Unable to download video data: HTTP Error 429: Too Many Requests",
                1, DownloadErrorCode.RATE_LIMITED, null,
            ),
            Arguments.of("403: impersonate, then cookies", E403, 3, DownloadErrorCode.ACCESS_FORBIDDEN, DownloadErrorCode.ACCESS_FORBIDDEN),
            Arguments.of(
                "SSL failure falls back to curl",
                "ERROR: [generic] None: Unable to download webpage: [SSL: CERTIFICATE_VERIFY_FAILED] certificate verify failed",
                3, null, null,
            ),
        )
    }
}
