/*
 * The download list through MainViewModel: kept across a restart with the item that was running
 * marked interrupted, DownloadStateCollector's auto-retry rules, and the trial's one-at-a-time
 * rule on retries and simultaneous starts. Downloads are scripted, so only the list's own rules run.
 */
package com.melnevio.presentation

import com.melnevio.domain.DownloadErrorCode
import com.melnevio.domain.DownloadState
import com.melnevio.domain.Downloader
import com.melnevio.domain.DownloaderFactory
import com.melnevio.domain.DownloadOptions
import com.melnevio.domain.ScheduleStatus
import com.melnevio.licenseForTest
import com.melnevio.newHome
import com.melnevio.waitUntil
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ListJobTest {

    /** Hands out downloaders that play [script] for each link and note when each link starts. */
    private class ScriptedFactory(private val script: (DownloadOptions) -> Flow<DownloadState>) : DownloaderFactory {
        /**
         * Start times per link. The lists are synchronized and `computeIfAbsent` creates each one
         * once, because downloads start on several threads.
         */
        val starts = ConcurrentHashMap<String, MutableList<Long>>()
        /**
         * Each call gives a new downloader, but all of them write into the same `starts`.
         */
        override fun create(): Downloader = object : Downloader {
            override fun download(options: DownloadOptions): Flow<DownloadState> {
                // A start is recorded when `download` is called, before the flow is collected.
                starts.computeIfAbsent(options.url) { Collections.synchronizedList(mutableListOf()) }
                    .add(System.currentTimeMillis())
                return script(options)
            }
            // `cancel` does nothing, so a suspended script ends only when the coroutine collecting
            // it is cancelled.
            override fun cancel() {}
        }
    }

    private fun licensedViewModel(factory: DownloaderFactory) = MainViewModel(factory, extensionPort = 0).apply {
        licenseManager.licenseForTest()
    }

    @Test
    fun `the list is saved as it changes and comes back after a restart, the running item interrupted`() {
        newHome()
        val factory = ScriptedFactory { options ->
            flow {
                emit(DownloadState.Preparing)
                // The `running` link stays at 40% forever; the other links complete with
                // `/videos/<last path segment>.mp4`.
                if (options.url.endsWith("running")) {
                    emit(DownloadState.Downloading(0.4f))
                    awaitCancellation()
                }
                emit(DownloadState.Completed("/videos/${options.url.substringAfterLast('/')}.mp4"))
            }
        }
        val first = licensedViewModel(factory)
        val running = first.startDownload("https://a.example/running", "", "", "manual")!!
        val done = first.startDownload("https://a.example/done", "named", "https://a.example/page", "manual")!!
        val removed = first.startDownload("https://a.example/removed", "", "", "manual")!!
        // The list order is the start order, so this waits until running, done and removed reach
        // these states.
        waitUntil(what = "states") {
            first.downloads.value.map { it.state::class } ==
                listOf(DownloadState.Downloading::class, DownloadState.Completed::class, DownloadState.Completed::class)
        }
        // The removed id must disappear from the saved file too, not just from the list.
        first.removeDownload(removed)
        // No dispose: the saved file alone must carry the list, as after a crash.
        val saved = File(first.dataDir, "downloads.json")
        // Polled, because the save lands some time after the change. The check requires both the
        // removal and the completed path.
        waitUntil(what = "save") { saved.isFile && removed !in saved.readText() && "/videos/done.mp4" in saved.readText() }

        // The second view model shares the home folder, and its list is read at once, so loading
        // happens during construction.
        val second = licensedViewModel(factory)
        try {
            val list = second.downloads.value
            // `removed` is gone and the order is kept.
            assertEquals(listOf(running, done), list.map { it.id })
            val interrupted = list[0].state as DownloadState.Error
            // The item that was Downloading comes back as an Error with INTERRUPTED_RESTART.
            assertEquals(DownloadErrorCode.INTERRUPTED_RESTART, interrupted.code)
            // The completed item compares equal as a whole, not just by id.
            assertEquals(first.downloads.value[1], list[1]) // every field kept
        } finally {
            second.dispose()
            first.dispose()
        }
    }

    @Test
    fun `auto-retry skips permanent codes and live items and retries the rest up to the max, 2 s apart`() {
        newHome()
        val factory = ScriptedFactory { options ->
            flow {
                emit(DownloadState.Preparing)
                // Only `forbidden` fails with a permanent code; every other link fails with
                // DOWNLOAD_FAILED.
                val code = if (options.url.endsWith("forbidden")) DownloadErrorCode.ACCESS_FORBIDDEN else DownloadErrorCode.DOWNLOAD_FAILED
                emit(DownloadState.Error("failed", code = code))
            }
        }
        val vm = licensedViewModel(factory)
        try {
            vm.setAutoRetryEnabled(true)
            // A maximum of 2 retries means 1 start plus 2 retries, so 3 starts for the transient
            // link.
            vm.setMaxRetries(2)
            vm.startDownload("https://a.example/forbidden", "", "", "manual")
            // Live items are not retried even though their failure code is the transient one.
            vm.startDownload("https://a.example/live", "", "", "manual", isLive = true)
            val transient = vm.startDownload("https://a.example/transient", "", "", "manual")!!
            waitUntil(15_000, "retries") { factory.starts["https://a.example/transient"]?.size == 3 }
            // 2.3 s exceeds the 2 s spacing, so a fourth try would already be in `starts`.
            Thread.sleep(2_300) // a fourth try would have started by now
            assertEquals(1, factory.starts["https://a.example/forbidden"]!!.size)
            assertEquals(1, factory.starts["https://a.example/live"]!!.size)
            val times = factory.starts["https://a.example/transient"]!!
            assertEquals(3, times.size)
            // Each gap must be at least 1900 ms, leaving 100 ms of slack below the 2 s spacing for
            // timer jitter.
            assertTrue(times.zipWithNext().all { (a, b) -> b - a >= 1_900 }, "$times")
            val item = vm.downloads.value.single { it.id == transient }
            assertEquals(2, item.retryCount)
            // Once the maximum is used, the item stays in Error and can no longer be retried.
            assertTrue(item.state is DownloadState.Error && !item.canRetry)
        } finally {
            vm.dispose()
        }
    }

    @Test
    fun `in the trial a retry is refused like a start, and two schedules due at once start one recording`() {
        newHome()
        val factory = ScriptedFactory { options ->
            flow {
                emit(DownloadState.Preparing)
                if (options.url.endsWith("fails")) emit(DownloadState.Error("failed", code = DownloadErrorCode.DOWNLOAD_FAILED))
                else awaitCancellation()
            }
        }
        // There is no `licenseForTest` here, so the fresh home's trial rules apply.
        val vm = MainViewModel(factory, extensionPort = 0)
        try {
            // Auto-retry is off, so the failed item is started only once, as the last assertion
            // checks.
            vm.setAutoRetryEnabled(false)
            val errors = Collections.synchronizedList(mutableListOf<MainViewModel.DownloadError>())
            // UNDISPATCHED subscribes before any error can be emitted; the collector ends with
            // `vm.scope` on dispose.
            vm.scope.launch(start = CoroutineStart.UNDISPATCHED) { vm.downloadError.collect { errors += it } }
            val failed = vm.startDownload("https://a.example/fails", "", "", "manual")!!
            // Once this item has failed, nothing is active, so the first schedule is free to
            // start.
            waitUntil(what = "the failure") { vm.downloads.value.single().state is DownloadState.Error }

            val start = System.currentTimeMillis() + 120_000
            // Null means the schedule was accepted.
            assertNull(vm.addSchedule("https://a.example/first", "", "", start, null))
            assertNull(vm.addSchedule("https://a.example/second", "", "", start, null))
            // Ticking at the start time makes both schedules due at once. The first starts and
            // stays running, and the second is refused by the one-at-a-time rule.
            vm.schedulesRunner.tick(start)
            assertEquals(listOf(ScheduleStatus.RUNNING, ScheduleStatus.FAILED), vm.schedules.value.map { it.status })

            // A manual retry while the first recording runs is refused in the same way.
            vm.retryDownload(failed)
            // The refused schedule and the refused retry each open the concurrent-download dialog.
            waitUntil(what = "the dialogs") { errors.size == 2 }
            // Both refusals produce the same error, hence exactly two entries with one distinct
            // value.
            assertEquals(listOf(MainViewModel.DownloadError.ConcurrentLimitReached), errors.distinct())
            assertEquals(MainViewModel.UpgradeHookTrigger.ConcurrentLimit, vm.upgradeHook.value)
            val item = vm.downloads.value.single { it.id == failed }
            // The refused retry leaves the item's state and its retry count unchanged.
            assertTrue(item.state is DownloadState.Error && item.retryCount == 0)
            // Gives a wrongly started download time to reach the factory.
            Thread.sleep(300)
            // Only these two links ever reached the factory; the refused schedule and the retry
            // never did.
            assertEquals(listOf("https://a.example/fails", "https://a.example/first"), factory.starts.keys.sorted())
            assertEquals(1, factory.starts.getValue("https://a.example/fails").size)
        } finally {
            vm.dispose()
        }
    }
}
