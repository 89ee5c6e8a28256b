/*
 * Watch & Auto-Record through MainViewModel, licensed by test code: a watch on a live HLS served on
 * 127.0.0.1 records each broadcast into one file across its parts, finalizes it to MP4 and trims
 * older broadcasts; adding watches needs Pro and counts the batch.
 */
package com.melnevio.presentation

import com.melnevio.base
import com.melnevio.domain.WatchSort
import com.melnevio.domain.WatchStatus
import com.melnevio.domain.WatchTrimMode
import com.melnevio.domain.WatchTrimSetting
import com.melnevio.domain.WatchedChannel
import com.melnevio.durationOf
import com.melnevio.licenseForTest
import com.melnevio.newHome
import com.melnevio.serveFolder
import com.melnevio.waitUntil
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WatchTest {
    private lateinit var home: File
    private lateinit var vm: MainViewModel

    @BeforeTest
    fun setUp() {
        home = newHome()
        vm = MainViewModel(extensionPort = 0)
    }

    @AfterTest
    fun tearDown() {
        vm.dispose()
        home.deleteRecursively()
    }

    private fun license() = vm.licenseManager.licenseForTest()

    /**
     * `single()` throws when there are no watches or more than one, so each use also checks that
     * exactly one watch exists.
     */
    private fun watch(): WatchedChannel = vm.watches.value.single()

    /** One broadcast: a live HLS that ffmpeg writes in real time and closes with ENDLIST. */
    private fun broadcast(dir: File, seconds: Int): Process {
        // The folder is cleared so each broadcast starts a new playlist rather than adding to the
        // last one.
        dir.deleteRecursively()
        dir.mkdirs()
        // `-re` writes in real time for `seconds`. `-g 10` at 10 fps puts a keyframe every second
        // for 1 s segments, and `-hls_list_size 0` keeps every segment in the playlist.
        return ProcessBuilder(
            "ffmpeg", "-hide_banner", "-loglevel", "error", "-re",
            "-f", "lavfi", "-i", "testsrc=size=160x90:rate=10", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100",
            "-t", "$seconds", "-c:v", "libx264", "-g", "10", "-pix_fmt", "yuv420p", "-c:a", "aac",
            "-f", "hls", "-hls_time", "1", "-hls_list_size", "0", File(dir, "index.m3u8").path,
        ).redirectErrorStream(true).redirectOutput(File(dir.parentFile, "ffmpeg.log")).start()
    }

    @Test
    fun `a watched broadcast is one file across its parts, finalized to MP4, and older broadcasts are trimmed`() {
        val www = File(home, "www").apply { mkdirs() }
        val live = File(www, "live")
        // The page the watch is given has the title `alice` and points its video at the live
        // playlist. That title is the folder name the session file is put in, as checked below.
        File(www, "alice").writeText("<html><title>alice</title><video><source src=\"/live/index.m3u8\"></video></html>")
        val server = serveFolder(www)
        try {
            license()
            val downloads = File(home, "dl").apply { mkdirs() }
            vm.setDownloadDir(downloads.path)
            vm.setOrganizeByChannel(true)
            // Watch time runs 30 times faster: a 60 s rescan takes 2 s, four offline checks 8 s.
            val t0 = System.currentTimeMillis()
            // `t0` is fixed, so watch time starts equal to real time and then gains 30 ms for each
            // real millisecond: 2 real seconds are 60 s of watch time.
            vm.watchRunner.clock = { t0 + (System.currentTimeMillis() - t0) * 30 }
            vm.watchRunner.baseTickMs = 300
            vm.start()

            var ffmpeg = broadcast(live, 6)
            val url = "${server.base}/alice"
            // The arguments are a 60 s rescan interval, 4 offline checks and a trim that keeps 1
            // part by deleting. The result pairs a null error with the batch counts: one watch
            // added.
            val result = vm.addWatch(url, 60_000, 4, WatchTrimSetting(1, WatchTrimMode.DELETE))
            assertEquals(null to Triple(1, 0, 0), result)

            waitUntil(what = "the first recording") { watch().status == WatchStatus.RECORDING }
            // ffmpeg ends after its 6 s; a false result means it ran past 30 s.
            assertTrue(ffmpeg.waitFor(30, TimeUnit.SECONDS))
            // The recorder stops at ENDLIST; the part stays .ts as the open session.
            waitUntil(what = "the first part") { watch().status == WatchStatus.WATCHING && watch().recordedParts.size == 1 }
            val session = File(watch().sessionFilePath!!)
            // With organizing by channel on, the session file sits in a folder named after the
            // channel.
            assertEquals(File(downloads, "alice"), session.parentFile)
            assertEquals("ts", session.extension)
            // The first part's length is measured now, before the second part is appended to the
            // same file.
            val firstPart = durationOf(session)

            // Back before four offline checks: the second part continues the same file.
            ffmpeg = broadcast(live, 6)
            waitUntil(what = "the second part to start") { watch().partCount == 2 }
            // The second part starts at a byte offset equal to the file's length after the first
            // part, which shows it is appended to the same file.
            assertEquals(listOf(session.length()), watch().sessionPartOffsets)
            assertTrue(ffmpeg.waitFor(30, TimeUnit.SECONDS))
            // The MP4 only appears after the second broadcast ends and the watch has gone offline,
            // so this waits longer than the default.
            waitUntil(60_000, "the session's MP4") { watch().recordedParts.singleOrNull()?.path?.endsWith(".mp4") == true }
            val first = File(watch().recordedParts.single().path)
            assertEquals(session.nameWithoutExtension + ".mp4", first.name)
            // The finished MP4 must be more than 2 s longer than the first part alone, so it holds
            // both parts.
            assertTrue(durationOf(first) > firstPart + 2.0, "${durationOf(first)} s after a first part of $firstPart s")
            // Once finalized, the `.ts` session file is gone from disk.
            assertTrue(!session.exists())

            // A later broadcast is a new file; the trim keeps the newest.
            ffmpeg = broadcast(live, 4)
            // A third part number shows the new broadcast was picked up as a separate recording.
            waitUntil(what = "the second recording") { watch().partCount == 3 }
            assertTrue(ffmpeg.waitFor(30, TimeUnit.SECONDS))
            waitUntil(60_000, "the trim and the second MP4") { watch().lastTrim != null && watch().recordedParts.single().path.endsWith(".mp4") }
            val w = watch()
            // Keeping 1 part with `DELETE` removes one file, the first broadcast's MP4, and leaves
            // only the newest.
            assertEquals(1, w.lastTrim?.removedCount)
            assertEquals(WatchStatus.WATCHING, w.status)
            val second = File(w.recordedParts.single().path)
            // In `DELETE` mode the removed MP4 is gone from disk, not moved.
            assertTrue(!first.exists() && second.isFile)
            assertTrue(durationOf(second) > 1.0)
            // The list is saved with its runtime state.
            waitUntil(what = "the saved list") { File(vm.dataDir, "watches.json").takeIf { it.isFile }?.readText()?.contains(second.name) == true }
        } finally {
            // Only the server is stopped here; the view model is disposed in `tearDown`.
            server.stop(0)
        }
    }

    @Test
    fun `adding watches needs Pro, then counts the batch and lists rows by name`() {
        val trim = WatchTrimSetting(0, WatchTrimMode.TRASH)
        // Without a licence, both the direct add and the extension path refuse with `NOT_PRO` and
        // add nothing.
        assertEquals("NOT_PRO" to null, vm.addWatch("https://example.com/bob", 120_000, 10, trim))
        assertEquals("NOT_PRO", vm.watchRunner.addFromExtension("https://example.com/bob").error)
        assertTrue(vm.watches.value.isEmpty())

        license()
        assertEquals(null to Triple(1, 0, 0), vm.addWatch("https://example.com/bob", 120_000, 10, trim))
        val text = "https://example.com/bob https://example.com/alicehttps://example.com/carol ftp://bad"
        assertEquals(null to Triple(2, 1, 1), vm.addWatch(text, 120_000, 10, trim))
        // A null interval is refused as `INVALID_INTERVAL`, with no counts.
        assertEquals("INVALID_INTERVAL" to null, vm.addWatch("https://example.com/dave", null, 10, trim))
        // Keeping 0 parts is "trimming off".
        assertTrue(vm.watches.value.all { it.keepLastParts == null })

        vm.setWatchSort(WatchSort.NAME)
        assertEquals(listOf("alice", "bob", "carol"), vm.visibleWatches.value.map { it.name })
        // The query "BO" matches `bob` though its case differs, and the name sort keeps the
        // matching rows in order.
        vm.setWatchQuery("BO")
        assertEquals(listOf("bob"), vm.visibleWatches.value.map { it.name })
    }
}
