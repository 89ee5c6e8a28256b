/*
 * The update decisions (which version is newer, which yt-dlp runs, which errors call for a new
 * yt-dlp) and one run of each update path against stubs/release_server.py: the app update offered
 * and its installer fetched, and yt-dlp installed into the override folder with the failed
 * download retried.
 */
package com.melnevio

import com.melnevio.data.YtDlpBinary
import com.melnevio.data.YtDlpUpdater
import com.melnevio.domain.DownloadOptions
import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import com.melnevio.i18n.Language
import com.melnevio.presentation.MainViewModel
import com.melnevio.version.VersionInfo
import com.melnevio.version.VersionService
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Collections
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class UpdateTest {

    /**
     * Only the sign of compareVersions is checked, so any magnitude passes. Parts compare as
     * numbers, not text: 3.0.9 against 3.0.28 gives -1 because 9 < 28, though as strings "9" sorts
     * after "28". A missing trailing part counts as zero, so 2024.1 equals 2024.1.0, and leading
     * zeros in a part are ignored.
     */
    @ParameterizedTest
    @CsvSource("2024.10.7, 2024.9.30, 1", "2024.1, 2024.1.0, 0", "3.0.9, 3.0.28, -1", "2023.03.04, 2023.3.4, 0", "3.1.0, 3.0.28, 1")
    fun `versions compare by number, part by part`(a: String, b: String, sign: Int) {
        assertEquals(sign, Integer.signum(YtDlpBinary.compareVersions(a, b)))
    }

    /**
     * Columns are bundled path, bundled version, override path, override version and expected
     * pick. No paths gives null, and a lone path is picked whatever its version. With both, the
     * newer version wins, and a bundled yt-dlp with no known version is still kept over an
     * override.
     */
    @ParameterizedTest
    @CsvSource(
        "'',   '',         '',   '',         ''",
        "/b,   2023.03.04, '',   '',         /b",
        "'',   '',         /o,   2024.01.01, /o",
        "/b,   2023.03.04, /o,   2024.10.07, /o",
        "/b,   2024.10.07, /o,   2024.9.30,  /b",
        "/b,   '',         /o,   2099.01.01, /b",
    )
    fun `the newer of the bundled and the updated yt-dlp is picked`(
        bundle: String, bundleVersion: String, override: String, overrideVersion: String, picked: String,
    ) {
        // An empty quoted CSV cell arrives as "", so this maps it to the null that pickPath takes
        // for an absent path or unknown version.
        fun String.orNull() = ifEmpty { null }
        assertEquals(
            picked.orNull(),
            YtDlpBinary.pickPath(bundle.orNull(), bundleVersion.orNull(), override.orNull(), overrideVersion.orNull()),
        )
    }

    /**
     * The pipe delimiter lets the messages keep their commas. The 404 row carries the same "latest
     * version" boilerplate as the first row but expects false, so that boilerplate alone must not
     * call for an update.
     */
    @ParameterizedTest
    @CsvSource(
        delimiter = '|',
        value = [
            "[youtube] dQw4w9WgXcQ: Unable to extract uploader id; please report this issue on  https://github.com/yt-dlp/yt-dlp/issues?q= , filling out the appropriate issue template. Confirm you are on the latest version using  yt-dlp -U | true",
            "[youtube] nsig extraction failed: You may experience throttling for some formats | true",
            "[youtube] x: Signature extraction failed: Some formats may be missing | true",
            "[generic] None: Unable to download webpage: HTTP Error 404: File not found (caused by <HTTPError 404: 'File not found'>); please report this issue on  https://github.com/yt-dlp/yt-dlp/issues?q= , filling out the appropriate issue template. Confirm you are on the latest version using  yt-dlp -U | false",
            "Unsupported URL: http://127.0.0.1:8791/ | false",
        ],
    )
    fun `only an outdated extractor's message calls for a new yt-dlp`(message: String, needed: Boolean) {
        assertEquals(needed, YtDlpUpdater.isUpdateNeeded(message))
    }

    @Test
    fun `a newer app is offered at start and its installer fetched, an equal, older or unreachable one stays quiet`() {
        // The Downloads folder must exist under the fresh home, since the installer is expected to
        // land in home/Downloads.
        val home = newHome()
        File(home, "Downloads").mkdirs()
        val folder = Files.createTempDirectory("svd-stub").toFile()
        val app = File(folder, "app").apply { mkdirs() }
        // The bytes count up and wrap every 256, so the content check catches a truncated or
        // reordered installer, not just a wrong length.
        val installer = ByteArray(300_000) { it.toByte() }
        File(app, "SVD-3.1.0.deb").writeBytes(installer)
        // use() stops the python stub even when an assertion throws, so no server outlives the
        // test.
        StubServer(folder).use { stub ->
            System.setProperty("svd.release.url", "${stub.base}/app")
            File(app, "VERSION").writeText("3.1.0")
            var offered: VersionInfo? = null
            var dialog = false
            // The callbacks capture what versionCheckEffect hands out: the offered VersionInfo and
            // whether the dialog is opened. The stub's VERSION 3.1.0 beats the app's 3.0.28.
            runBlocking { versionCheckEffect(VersionService(), Language.ENGLISH, { offered = it }, { dialog = it }) }
            assertTrue(dialog)
            assertEquals("3.1.0" to "3.0.28", offered?.latestVersion to offered?.currentVersion)
            val file = runBlocking { VersionService().downloadInstaller(offered!!) {} }
            assertEquals(File(home, "Downloads/SVD-3.1.0.deb"), file)
            assertContentEquals(installer, file!!.readBytes())

            // An equal version (3.0.28) and an older one (3.0.9) must both give null. The version
            // string is the assertion message, so a failure names the row.
            for (version in listOf("3.0.28", "3.0.9")) {
                File(app, "VERSION").writeText(version)
                assertNull(runBlocking { VersionService().checkForUpdate() }, version)
            }
        }
        // The socket binds a free loopback port and closes it at once, so a connection to it is
        // expected to be refused. checkForUpdate must then return null rather than throw.
        val deadPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty("svd.release.url", "http://127.0.0.1:$deadPort/app")
        assertNull(runBlocking { VersionService().checkForUpdate() })
    }

    @Test
    fun `a yt-dlp update installs the new program in the override folder and retries the failed download`() {
        newHome()
        val folder = Files.createTempDirectory("svd-stub").toFile()
        // Both Linux asset names are served, so whichever one the updater asks for exists. Each
        // asset is a script that echoes the VERSION number.
        val ytDlp = File(folder, "yt-dlp").apply { mkdirs() }
        File(ytDlp, "VERSION").writeText("2099.01.01")
        for (asset in listOf("yt-dlp_linux", "yt-dlp_linux_aarch64")) File(ytDlp, asset).writeText("#!/bin/sh\necho 2099.01.01\n")
        // Synchronized because download may be called from the view model's own threads while the
        // test thread reads the list.
        val started = Collections.synchronizedList(mutableListOf<String>())
        // The factory's downloader only records the URL and emits nothing, so the retry shows up
        // in started without running any yt-dlp.
        val vm = MainViewModel(downloaderFactory = {
            object : Downloader {
                override fun download(options: DownloadOptions): Flow<DownloadState> = emptyFlow<DownloadState>().also { started += options.url }
                override fun cancel() {}
            }
        }, extensionPort = 0)
        vm.licenseManager.licenseForTest()
        StubServer(folder).use { stub ->
            System.setProperty("svd.ytdlp.url", "${stub.base}/yt-dlp/releases")
            assertEquals(true, runBlocking { YtDlpUpdater.isUpdateAvailable() }) // the system's yt-dlp is older
            vm.pendingUpdateRetry = MainViewModel.DownloadError.YtDlpUpdateNeeded("Unable to extract", "https://a.example/v", "clip", null)
            vm.updateYtDlp()
            // The wait ends on either terminal state, so a failed update shows as an Error in the
            // next assertion rather than as a timeout.
            waitUntil(30_000, "update") { vm.ytDlpUpdateState.value.let { it is MainViewModel.YtDlpUpdateState.Success || it is MainViewModel.YtDlpUpdateState.Error } }
            assertEquals(MainViewModel.YtDlpUpdateState.Success, vm.ytDlpUpdateState.value)
            val installed = YtDlpBinary.overrideFile()
            assertTrue(installed.canExecute())
            // resolve now returns the override file, as its version is the newest known.
            assertEquals(installed.absolutePath, YtDlpBinary.resolve(null))
            assertEquals("2099.01.01", YtDlpBinary.overrideVersion())
            assertEquals(false, runBlocking { YtDlpUpdater.isUpdateAvailable() })
            waitUntil(5_000, "retry") { "https://a.example/v" in started }
        }
        vm.dispose()
    }

    @AfterTest
    fun clear() {
        System.clearProperty("svd.release.url")
        System.clearProperty("svd.ytdlp.url")
        YtDlpBinary.invalidate()
    }
}
