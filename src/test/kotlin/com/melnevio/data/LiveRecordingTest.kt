/*
 * Live recordings apart from the recording job itself (ScheduleTest runs that one through
 * MainViewModel against a live HLS): the .ts a killed run left, in the save folder or a folder
 * organising made, is turned into an MP4 at start unless a watch holds it open, and the TS scan, stall and remux decisions
 * hold on .ts data made with ffmpeg.
 */
package com.melnevio.data

import com.melnevio.domain.DownloadItem
import com.melnevio.domain.DownloadState
import com.melnevio.domain.WatchedChannel
import com.melnevio.durationOf
import com.melnevio.newHome
import com.melnevio.presentation.MainViewModel
import com.melnevio.presentation.finalizeRecordingMp4
import com.melnevio.runTool
import com.melnevio.startupEffect
import java.io.File
import kotlin.math.abs
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class LiveRecordingTest {
    private val home: File = newHome()
    private val dir: File = File(home, "rec").apply { mkdirs() }

    @AfterTest
    fun tearDown() {
        home.deleteRecursively()
    }

    /**
     * A small MPEG-TS: 10 fps video and AAC audio for [seconds] each; [audioDelay] seconds later
     * audio starts, [shift] moves every timestamp, and no [sine] gives video only.
     */
    private fun ts(name: String, seconds: Int = 2, audioDelay: Int = 0, shift: Int = 0, sine: Boolean = true): File {
        val out = File(dir, name)
        runTool(*buildList {
            addAll(listOf("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x90:rate=10:duration=$seconds"))
            if (sine) addAll(listOf("-itsoffset", "$audioDelay", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=$seconds"))
            addAll(listOf("-c:v", "libx264", "-preset", "ultrafast", "-g", "10", "-pix_fmt", "yuv420p", "-c:a", "aac"))
            addAll(listOf("-output_ts_offset", "$shift", "-f", "mpegts", out.path))
        }.toTypedArray())
        return out
    }

    private fun join(name: String, vararg parts: File): File =
        File(dir, name).apply { writeBytes(parts.fold(ByteArray(0)) { acc, f -> acc + f.readBytes() }) }

    @Test
    fun `recordings left by a killed run become MP4s at start, also in the site folder organising made`() {
        // As the killed run left them: Organize by site on, its live item still recording.
        MainViewModel(extensionPort = 0).apply {
            setDownloadDir(dir.path)
            setOrganizeByDomain(true)
            _downloads.value = listOf(
                DownloadItem("r1", "http://127.0.0.1:9/live/index.m3u8", "live", null, isLive = true, state = DownloadState.Downloading(0f, isLive = true)),
            )
        }.dispose()
        val site = File(dir, "127.0.0.1").apply { mkdirs() }
        val left = ts("live_20250101_120000.ts").let { f -> File(site, f.name).also { f.renameTo(it) } }
        val part = ts("other.ts").let { f -> File(dir, "yt.ts.part").also { f.renameTo(it) } }
        // A watch's open session is its watch's to finish.
        val session = ts("alice_20250101_110000.ts")
        File(YtDlpBinary.overrideDir().parentFile, "watches.json").writeText(Json.encodeToString(
            ListSerializer(WatchedChannel.serializer()),
            listOf(WatchedChannel("w1", "http://127.0.0.1:9/alice", 60_000, 3, 0, partCount = 1, sessionFilePath = session.path)),
        ))

        val vm = MainViewModel(extensionPort = 0)
        runBlocking { startupEffect(vm, vm.language.value, vm.licenseManager.licenseState.value) }
        vm.dispose()

        listOf(File(site, "live_20250101_120000.mp4"), File(dir, "yt.mp4")).forEach { assertTrue(abs(durationOf(it) - 2.0) < 0.2, it.path) }
        assertFalse(left.exists() || part.exists() || File(dir, "yt.ts").exists())
        assertTrue(session.isFile && !File(dir, "alice_20250101_110000.mp4").exists())
    }

    @Test
    fun `scanTs counts the PES starts and keeps each stream's PTS, also from a cut chunk`() {
        val bytes = ts("a.ts").readBytes()
        val scan = scanTs(bytes)
        assertEquals(20, scan.videoPes)
        assertTrue(scan.audioPes > 0)
        assertEquals(1.9, ptsSpanSeconds(scan.firstVideoPts, scan.lastVideoPts)!!, 0.01)
        assertEquals(2.0, ptsSpanSeconds(scan.firstAudioPts, scan.lastAudioPts)!!, 0.1)
        // A chunk starting mid-packet finds the alignment and ends at the same last PTS.
        val cut = scanTs(bytes.copyOfRange(1000, bytes.size))
        assertTrue(cut.videoPes in 1..20 && cut.lastVideoPts == scan.lastVideoPts)
        assertEquals(TsScan(), scanTs(ByteArray(5000)))
    }

    @Test
    fun `decidePartsRemux concatenates only parts that end apart, start whole and run without jumps, and the remux follows it`() {
        val plain = ts("plain.ts")
        // Audio 12 s behind video at the part's end; a 12 s video-only part; a part 30 s ahead.
        val apart = ts("apart.ts", audioDelay = 12)
        val videoOnly = ts("video.ts", seconds = 12, sine = false)
        val ahead = ts("ahead.ts", shift = 30)
        val middle = plain.length() / 188 / 2 * 188

        assertEquals(PartsDecision(false, "no seams"), decidePartsRemux(plain, emptyList()))
        assertEquals(PartsDecision(false, "seams aligned"), decidePartsRemux(plain, listOf(middle)))
        assertEquals(
            PartsDecision(true, "part 1 ends with video/audio apart"),
            decidePartsRemux(join("s1.ts", apart, plain), listOf(apart.length())),
        )
        // A watch session finalizes through that decision: ffmpeg reads s1 by its concat list.
        val s1 = File(dir, "s1.ts")
        val joined = File(finalizeRecordingMp4(s1.path, listOf(apart.length()))!!)
        assertTrue(joined.name == "s1.mp4" && durationOf(joined) > 2.0 && !s1.exists())
        assertTrue("s1.ts has 2 parts, concat=true (part 1 ends with video/audio apart)" in DebugLog.path.readText())
        assertEquals(
            PartsDecision(false, "first part lacks a stream"),
            decidePartsRemux(join("s2.ts", videoOnly, plain), listOf(videoOnly.length())),
        )
        assertEquals(
            PartsDecision(false, "pts jump inside part 2"),
            decidePartsRemux(join("s3.ts", apart, plain, ahead), listOf(apart.length())),
        )
    }

    @Test
    fun `the stall detector flags a half that stops while the other keeps coming`() {
        fun run(vararg scans: TsScan) = VideoStallDetector().let { d -> scans.map { d.observe(it) }.last() to d.stalled }
        val both = TsScan(videoPes = 50, audioPes = 40)
        val audioOnly = TsScan(videoPes = 0, audioPes = 40)
        val videoOnly = TsScan(videoPes = 50, audioPes = 0)

        assertEquals(false to null, run(both, both, both, both))
        assertEquals(true to StalledStream.VIDEO, run(both, audioOnly, audioOnly, audioOnly))
        // Video coming back breaks the streak; a stream that never had video never stalls.
        assertEquals(false to null, run(both, audioOnly, audioOnly, both, audioOnly, audioOnly))
        assertEquals(false to null, run(audioOnly, audioOnly, audioOnly, audioOnly))
        // Audio needs six checks without it.
        assertEquals(false to null, run(both, videoOnly, videoOnly, videoOnly, videoOnly, videoOnly))
        assertEquals(true to StalledStream.AUDIO, run(both, videoOnly, videoOnly, videoOnly, videoOnly, videoOnly, videoOnly))
    }

    @Test
    fun `the stall policy allows two stops per window and forgets them after a healthy part`() {
        val policy = VideoStallPolicy()
        val min = 60_000L
        policy.recordStop("k", 0)
        policy.recordStop("k", 10 * min)
        assertFalse(policy.allowStop("k", 12 * min))
        assertTrue(policy.allowStop("other", 12 * min))
        assertTrue(policy.allowStop("k", 15 * min))
        // The shortest stream decides whether a part was healthy.
        policy.recordPartEnded("k", 400.0, 120.0)
        assertFalse(policy.allowStop("k", 12 * min))
        policy.recordPartEnded("k", 400.0, 300.0)
        assertTrue(policy.allowStop("k", 12 * min))
    }

    @Test
    fun `the concat list slices one ts into its non-empty parts`() {
        assertEquals(
            "file 'subfile,,start,0,end,100,,:/r/it'\\''s.ts'\n" +
                "file 'subfile,,start,100,end,250,,:/r/it'\\''s.ts'\n" +
                "file 'subfile,,start,250,end,400,,:/r/it'\\''s.ts'\n",
            buildPartConcatList("/r/it's.ts", listOf(100, 100, 250), 400),
        )
    }

    @Test
    fun `the remux gets time by started GB and needs room for a copy plus headroom`() {
        val gb = 1L shl 30
        assertEquals(listOf(300L, 300L, 360L, 360L, 420L, 3600L), listOf(-5L, 0L, 1L, gb, gb + 1, 100 * gb).map(::remuxTimeoutSeconds))
        val need = gb + 2 * gb + (50L shl 20)
        assertFalse(hasSpaceForRemux(need, gb))
        assertTrue(hasSpaceForRemux(need + 1, gb))
    }
}
