/*
 * Scheduled recordings through MainViewModel: a schedule records a live HLS stream served on
 * 127.0.0.1 with the real recorder, the add rules refuse what they must, and a saved list is
 * settled at start (missed starts, recordings cut short by a close).
 */
package com.melnevio.presentation

import com.melnevio.base
import com.melnevio.domain.DownloadState
import com.melnevio.domain.ScheduleStatus
import com.melnevio.domain.ScheduledRecording
import com.melnevio.durationOf
import com.melnevio.licenseForTest
import com.melnevio.newHome
import com.melnevio.serveFolder
import com.melnevio.waitUntil
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.builtins.ListSerializer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource

class ScheduleTest {
    private lateinit var home: File
    /**
     * Undo steps run in reverse order of registration in `tearDown`. Each runs inside
     * `runCatching`, so one that throws does not skip the others.
     */
    private val cleanups = mutableListOf<() -> Unit>()

    @BeforeEach
    fun setUp() {
        home = newHome()
    }

    @AfterEach
    fun tearDown() {
        cleanups.reversed().forEach { runCatching(it) }
        home.deleteRecursively()
    }

    /**
     * Every view model built here is licensed and has its `dispose` registered as a cleanup, so
     * the tests never call `dispose` on a failing path.
     */
    private fun viewModel(): MainViewModel = MainViewModel(extensionPort = 0).also { vm ->
        vm.licenseManager.licenseForTest()
        cleanups += { vm.dispose() }
    }

    @Test
    fun `a schedule records the live stream from its start to its end and comes back after a restart`() {
        val web = File(home, "web/live").apply { mkdirs() }
        // `-re` makes ffmpeg write in real time. `-g 25` at 25 fps puts a keyframe every second to
        // match `-hls_time 1`. With a list of 6 and `delete_segments`, the playlist is a sliding
        // live window with no end.
        val encoder = ProcessBuilder(
            "ffmpeg", "-hide_banner", "-loglevel", "error", "-re",
            "-f", "lavfi", "-i", "testsrc=size=320x180:rate=25", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100",
            "-c:v", "libx264", "-preset", "ultrafast", "-g", "25", "-pix_fmt", "yuv420p", "-c:a", "aac",
            "-f", "hls", "-hls_time", "1", "-hls_list_size", "6", "-hls_flags", "delete_segments",
            File(web, "index.m3u8").path,
        ).redirectErrorStream(true).redirectOutput(File(home, "encoder.log")).start()
        // The encoder is destroyed and then waited for, so it has exited before the home folder is
        // deleted.
        cleanups += { encoder.destroy(); encoder.waitFor() }
        val server = serveFolder(File(home, "web"))
        cleanups += { server.stop(0) }
        // The playlist file appears only after ffmpeg writes its first segment; the recording
        // needs a stream that is already live.
        waitUntil(20_000, "the live playlist") { File(web, "index.m3u8").isFile }
        val url = "${server.base}/live/index.m3u8"

        val vm = viewModel()
        vm.setDownloadDir(File(home, "out").apply { mkdirs() }.path)
        val shift = AtomicLong()
        // The runner's clock is real time plus `shift`, so changing `shift` moves schedule time
        // forward without waiting.
        vm.schedulesRunner.clock = { System.currentTimeMillis() + shift.get() }
        vm.start()
        // `now` is read from the replaced clock, so start and end are on the same time base the
        // runner uses.
        val now = vm.schedulesRunner.clock()
        // `addSchedule` returns null when it accepts the schedule. The start is 61 s ahead and the
        // end 5 s after the start.
        assertNull(vm.addSchedule(url, "planned", "", now + 61_000, now + 66_000))
        // Bring the start two seconds near instead of waiting a minute; the end follows 5 s later.
        shift.set(59_000)

        waitUntil(20_000, "the recording to start") { vm.schedules.value.single().status == ScheduleStatus.RUNNING }
        waitUntil(10_000, "the elapsed time") {
            vm.downloads.value.singleOrNull()?.state.let { it is DownloadState.Downloading && it.isLive && (it.elapsedSeconds ?: 0) >= 2 }
        }
        waitUntil(45_000, "the schedule to end") { vm.schedules.value.single().status != ScheduleStatus.RUNNING }
        val schedule = vm.schedules.value.single()
        assertEquals(ScheduleStatus.COMPLETED, schedule.status)
        // The schedule keeps the id of the download it made, which leads to the recorded item.
        val item = vm.downloads.value.single { it.id == schedule.downloadId }
        assertEquals("scheduled", item.source)
        val mp4 = File((item.state as DownloadState.Completed).filePath)
        // The file name begins with the label given to `addSchedule` ("planned").
        assertTrue(mp4.isFile && mp4.name.startsWith("planned") && mp4.extension == "mp4", mp4.path)
        assertTrue(durationOf(mp4) > 1.0, "recorded ${durationOf(mp4)} s")

        // The first view model is disposed before the second is built, and the second must read
        // back the saved schedule equal in every field, status and download id included.
        vm.dispose()
        val again = viewModel()
        again.start()
        assertEquals(listOf(schedule), again.schedules.value)
    }

    /**
     * CSV columns are start and stop in seconds from now, URL path, and expected result; an empty
     * cell is null. The `TOO_LONG` row spans 21721 − 120 = 21601 s, one second over six hours.
     * `taken` repeats the URL added first, and a missing start gives `INVALID_DATE`.
     */
    @ParameterizedTest(name = "{3}")
    @CsvSource(
        "120, , new, OK",
        "30, , new, PAST",
        "120, 90, new, STOP_BEFORE_START",
        "120, 21721, new, TOO_LONG",
        "120, , taken, DUPLICATE",
        ", , new, INVALID_DATE",
    )
    fun `addSchedule refuses what breaks a rule`(startIn: Long?, stopIn: Long?, path: String, expected: String) {
        val vm = viewModel()
        val now = System.currentTimeMillis()
        // A schedule already in the list, five minutes ahead, gives the `DUPLICATE` row a URL to
        // clash with.
        assertNull(vm.addSchedule("http://127.0.0.1:9/taken", "", "", now + 300_000, null))
        // Seconds from the CSV are turned into epoch milliseconds here; null stays null.
        val error = vm.addSchedule("http://127.0.0.1:9/$path", "", "", startIn?.let { now + it * 1000 }, stopIn?.let { now + it * 1000 })
        assertEquals(expected, error?.name ?: "OK")
        // An accepted row adds to the first schedule, making two; a refused row leaves only the
        // first.
        assertEquals(if (error == null) 2 else 1, vm.schedules.value.size)
    }

    @Test
    fun `a saved list is settled at start`() {
        val vm = viewModel()
        val now = System.currentTimeMillis()
        // Only a `RUNNING` entry gets a download id (`d-<id>`); every other status gets null.
        fun saved(id: String, startIn: Long, status: ScheduleStatus) =
            ScheduledRecording(id, "http://127.0.0.1:9/$id", "", "", now + startIn, null, status, "d-$id".takeIf { status == ScheduleStatus.RUNNING })
        val list = listOf(
            saved("passed", -60_000, ScheduleStatus.PENDING),
            saved("ahead", 600_000, ScheduleStatus.PENDING),
            saved("cut", -60_000, ScheduleStatus.RUNNING),
            saved("done", -600_000, ScheduleStatus.COMPLETED),
        )
        // The list is written where the view model keeps `schedules.json` before `start`, so
        // `start` loads it and settles it.
        File(vm.dataDir, "schedules.json").apply { parentFile.mkdirs() }
            .writeText(vm.json.encodeToString(ListSerializer(ScheduledRecording.serializer()), list))
        vm.start()
        // A pending start that has passed becomes `MISSED`, a future one stays `PENDING`, one left
        // `RUNNING` becomes `FAILED`, and `COMPLETED` is kept.
        assertEquals(
            listOf(ScheduleStatus.MISSED, ScheduleStatus.PENDING, ScheduleStatus.FAILED, ScheduleStatus.COMPLETED),
            vm.schedules.value.map { it.status },
        )
    }
}
