/*
 * The download job as the window runs it: MainViewModel with the real yt-dlp against media served
 * on 127.0.0.1, and a scripted yt-dlp for a link that needs a login.
 */
package com.melnevio.presentation

import com.melnevio.Media
import com.melnevio.data.YtDlpBinary
import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadState
import com.melnevio.domain.VideoQueryResult
import com.melnevio.errorText
import com.melnevio.fakeYtDlp
import com.melnevio.i18n.DownloadErrorText
import com.melnevio.i18n.Language
import com.melnevio.i18n.StringResources
import com.melnevio.licenseForTest
import com.melnevio.newHome
import com.melnevio.waitUntil
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DownloadJobTest {
    private lateinit var folder: File
    private lateinit var vm: MainViewModel
    /**
     * This scope belongs to the test, not the view model, so `tearDown` cancels it before
     * disposing `vm`.
     */
    private val watcher = CoroutineScope(Dispatchers.Default)
    /** Every state the list showed, in order. */
    private val seen = Collections.synchronizedList(mutableListOf<DownloadState>())

    @BeforeTest
    fun setUp() {
        // `newHome` gives each test a fresh home folder, so no list, settings or licence state
        // from an earlier test is loaded.
        val home = newHome()
        folder = File(home, "Downloads").apply { mkdirs() }
        // Port 0 leaves the choice of port to the system; `ExtensionAndClipboardTest` reads the
        // bound port back with `boundPort()`.
        vm = MainViewModel(extensionPort = 0)
        // Without this the trial's one-at-a-time rule would apply, as the last `ListJobTest` case
        // shows.
        vm.licenseManager.licenseForTest()
        vm.setDownloadDir(folder.path)
        // Every list the flow delivers is recorded, so states that pass quickly, such as
        // Downloading, can still be asserted after the item ends.
        watcher.launch { vm.downloads.collect { list -> list.forEach { seen += it.state } } }
    }

    @AfterTest
    fun tearDown() {
        watcher.cancel()
        vm.dispose()
    }

    /**
     * Polls for up to a minute until the item is Completed or Error. `single` fails the test if
     * the id is missing or appears twice.
     */
    private fun awaitEnd(id: String): DownloadState {
        waitUntil(60_000, "download end") {
            vm.downloads.value.single { it.id == id }.state.let { it is DownloadState.Completed || it is DownloadState.Error }
        }
        return vm.downloads.value.single { it.id == id }.state
    }

    @Test
    fun `a direct MP4 link downloads into the folder under its title`() {
        // A null id means the start was refused, and `!!` turns that into a test failure. With an
        // empty name the file is named after the media, here `sample`.
        val id = vm.startDownload("${Media.base}/sample.mp4", "", "", "manual")!!
        val state = awaitEnd(id)
        assertEquals(File(folder, "sample.mp4").path, (state as? DownloadState.Completed)?.filePath, "$state")
        // A size above 10 000 bytes rules out an empty or placeholder file.
        assertTrue(File(folder, "sample.mp4").length() > 10_000)
    }

    @Test
    fun `an HLS master lists its two qualities best first, and the chosen one downloads with progress`() {
        vm.queryVideo("${Media.base}/master.m3u8")
        // Null means no query yet, and the two in-progress states mean it is still running; any
        // other value is a final result.
        waitUntil(60_000, "query") { vm.videoQueryResult.value.let { it != null && it !is VideoQueryResult.QueryingFormats && it !is VideoQueryResult.ExtractingVideo } }
        val result = vm.videoQueryResult.value
        assertTrue(result is VideoQueryResult.Formats, "$result")
        assertEquals(listOf(360, 180), result.formats.map { it.height })

        // Index 1 is the lower quality, 180, because the formats come best first.
        vm.selectFormat(result.formats[1])
        // "clip" becomes the file name, giving `clip.mp4` in the folder.
        vm.startDownloadFromQuery("clip")
        // In this fresh view model the query's download is the only list item.
        val id = vm.downloads.value.single().id
        val state = awaitEnd(id)
        assertEquals(File(folder, "clip.mp4").path, (state as? DownloadState.Completed)?.filePath, "$state")
        assertTrue(seen.any { it is DownloadState.Downloading && it.progress > 0f }, "no progress among $seen")
    }

    @Test
    fun `a query that needs a login offers Chrome, and Switch to Chrome queries the link again`() {
        // The scripted binary prints this login prompt, which must map to LOGIN_REQUIRED. Each
        // line of `calls` records one run and ends with the link it was given.
        val calls = fakeYtDlp("ERROR: [youtube] abc: Sign in to confirm your age. Use --cookies-from-browser or --cookies for the authentication.")
        try {
            // Starting from Firefox makes the switch to Chrome visible in `preferredBrowser`.
            vm.setPreferredBrowser("firefox")
            vm.queryVideo("${Media.base}/private")
            waitUntil(what = "the cookie nudge") { vm.cookieNudgeVisible.value }
            assertEquals(DownloadErrorCode.LOGIN_REQUIRED, (vm.videoQueryResult.value as VideoQueryResult.Error).code)

            vm.retryWithChrome()
            // A second recorded run means the link was queried again. It ends in Error once more
            // because the script always prints the same message.
            waitUntil(what = "the second query") { calls.readLines().size == 2 && vm.videoQueryResult.value is VideoQueryResult.Error }
            assertTrue(calls.readLines().all { it.endsWith("${Media.base}/private") })
            assertEquals("chrome", vm.preferredBrowser.value)
        } finally {
            // Being in `finally`, this runs even when an assertion fails, before the next test
            // sets up.
            YtDlpBinary.invalidate()
        }
    }

    @Test
    fun `a missing file ends in the download error text of the chosen language, 404 in its details`() {
        // Spanish makes the expected text differ from the default language's.
        vm.setLanguage(Language.SPANISH)
        // With auto-retry off the item ends after a single attempt.
        vm.setAutoRetryEnabled(false)
        val id = vm.startDownload("${Media.base}/missing.mp4", "", "", "manual")!!
        val state = awaitEnd(id) as DownloadState.Error
        // The raw 404 stays in `message` as the details, while the text shown to the user comes
        // from the code.
        assertTrue("HTTP Error 404" in state.message, state.message)
        assertEquals(DownloadErrorCode.DOWNLOAD_FAILED, state.code)
        // The text is looked up through the view model's current language, so this checks that
        // `setLanguage` took effect.
        assertEquals(
            DownloadErrorText.of(DownloadErrorCode.DOWNLOAD_FAILED, Language.SPANISH),
            errorText(StringResources.get(vm.language.value), state),
        )
        assertNull(state.firstAttemptCode, "a 404 ends the retry chain at the first attempt")
    }
}
