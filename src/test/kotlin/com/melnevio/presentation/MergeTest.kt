/*
 * Joining selected videos through MainViewModel with the real ffmpeg: two files of one shape become
 * one whose length is their sum, and files of different sizes or time bases are refused as incompatible.
 */
package com.melnevio.presentation

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import com.melnevio.durationOf
import com.melnevio.newHome
import com.melnevio.runTool
import java.io.File
import java.util.UUID
import kotlin.math.abs
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class MergeTest {
    private lateinit var home: File
    private lateinit var vm: MainViewModel

    @BeforeEach
    fun setUp() {
        home = newHome()
        vm = MainViewModel(extensionPort = 0)
    }

    @AfterEach
    fun tearDown() {
        vm.dispose()
        home.deleteRecursively()
    }

    /** A finished download of a made MP4, as the list holds it; [muxer] options go before the output. */
    private fun finished(name: String, seconds: Int, size: String, vararg muxer: String): DownloadItem {
        val file = File(home, "Downloads/$name.mp4").apply { parentFile.mkdirs() }
        runTool(
            "ffmpeg", "-hide_banner", "-loglevel", "error", "-y",
            "-f", "lavfi", "-i", "testsrc=size=$size:rate=25", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100",
            "-t", "$seconds", "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", *muxer, file.path,
        )
        val item = DownloadItem(UUID.randomUUID().toString(), "http://127.0.0.1:9/$name", "$name.mp4", null, state = DownloadState.Completed(file.path))
        vm._downloads.value += item
        return item
    }

    /** Selects [items] in order, joins them and waits for the new item to finish. */
    private fun join(vararg items: DownloadItem): DownloadItem {
        vm.setMergeSelectMode(true)
        items.forEach { vm.toggleMergeSelection(it.id) }
        vm.mergeSelected()
        assertFalse(vm.mergeSelectMode.value)
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            val merged = vm.downloads.value.last { it.source == "merge" }
            if (merged.state !is DownloadState.Merging) return merged
            assertTrue(System.currentTimeMillis() < deadline, "join still running")
            Thread.sleep(100)
        }
    }

    @Test
    fun `two videos of one shape join into one as long as both`() {
        val a = finished("a", 2, "320x180")
        val b = finished("b", 3, "320x180")
        val merged = join(a, b)
        val out = File((merged.state as DownloadState.Completed).filePath)
        assertEquals(out.name, merged.fileName)
        assertEquals(File(home, "Downloads/a_joined.mp4").path, out.path)
        assertTrue(abs(durationOf(out) - 5.0) < 0.3, "joined ${durationOf(out)} s")
        assertTrue(File(home, "Downloads/a.mp4").isFile && File(home, "Downloads/b.mp4").isFile)
    }

    @Test
    fun `videos of different sizes or time bases are refused as incompatible`() {
        val merged = join(finished("small", 1, "320x180"), finished("large", 1, "640x360"))
        assertEquals(DownloadErrorCode.MERGE_INCOMPATIBLE, (merged.state as DownloadState.Error).code)
        assertFalse(File(home, "Downloads/small_joined.mp4").exists())
        // Same size and rate, but a recording's 1/90000 time base against the download's own.
        val retimed = join(finished("clip", 1, "320x180"), finished("recording", 1, "320x180", "-video_track_timescale", "90000"))
        assertEquals(DownloadErrorCode.MERGE_INCOMPATIBLE, (retimed.state as DownloadState.Error).code)
        assertFalse(File(home, "Downloads/clip_joined.mp4").exists())
    }
}
