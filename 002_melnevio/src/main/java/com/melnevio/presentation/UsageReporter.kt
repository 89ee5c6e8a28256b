/*
 * The usage lines of the debug log. Every CHILD_POLL_MS the loop folds the child processes (and
 * processes left running from the install folder) into their CPU accumulators; every
 * REPORT_EVERY_POLLS polls, and once at start, it writes one `usage …` line built by
 * ResourceUsage.format from the JVM sample and the view model's counts. It also turns on the GC
 * log in the logs folder, and every HISTOGRAM_EVERY_REPORTS reports while that log runs writes a
 * heap histogram line.
 */
package com.melnevio.presentation

import com.melnevio.data.DebugLog
import com.melnevio.data.isActive
import com.melnevio.diagnostics.AppCounts
import com.melnevio.diagnostics.ChildCpuAccumulator
import com.melnevio.diagnostics.HeapDiagnostics
import com.melnevio.diagnostics.OrphanUsage
import com.melnevio.diagnostics.PollStats
import com.melnevio.diagnostics.ResourceSample
import com.melnevio.diagnostics.ResourceUsage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class UsageReporter(private val vm: MainViewModel) {
    private val children = ChildCpuAccumulator()
    /** Processes outside our tree were running before we saw them: their first sight is a baseline. */
    private val orphans = ChildCpuAccumulator(countNewFromStart = false)
    private val installDir = ResourceUsage.installDir()
    private val cores = Runtime.getRuntime().availableProcessors()

    private var prev: ResourceSample? = null
    private var childrenNow = 0
    private var pollMaxMs = 0L
    private var pollFailures = 0
    private var gcLogOn = false
    private var gcReports = 0
    /** GCs the last heap histogram forced, reported in the next line. */
    private var measureGcs = 0
    private var listSaves = 0 to 0L
    private var watchSaves = 0 to 0L

    fun start() {
        vm.scope.launch(Dispatchers.IO) {
            HeapDiagnostics.enableGcLog(DebugLog.dir)
                .onSuccess { gcLogOn = true; DebugLog.log("usage", "gc log on, region=${HeapDiagnostics.regionSizeMb()}MB") }
                .onFailure { DebugLog.log("usage", "gc log failed: ${DebugLog.brief(it.message, 200)}") }
            var polls = 0
            while (true) {
                poll()
                if (polls % ResourceUsage.REPORT_EVERY_POLLS == 0) report()
                polls++
                delay(ResourceUsage.CHILD_POLL_MS)
            }
        }
    }

    private fun poll() {
        val t0 = System.nanoTime()
        val tree = ResourceUsage.sampleChildren()
        if (tree == null) pollFailures++ else {
            children.observe(tree)
            childrenNow = tree.size
            installDir?.let { dir -> ResourceUsage.sampleOrphans(dir, tree.keys.map { it.pid }.toSet())?.let(orphans::observe) }
        }
        pollMaxMs = maxOf(pollMaxMs, (System.nanoTime() - t0) / 1_000_000)
    }

    private fun report() {
        val cur = ResourceUsage.sample()
        val (byName, cpuUnknown) = children.drain()
        val orphanUsage = installDir?.let {
            val usage = orphans.drain().first.values
            OrphanUsage(usage.sumOf { it.processes }, usage.sumOf { it.cpuNanos })
        }
        DebugLog.log("usage", ResourceUsage.format(
            prev, cur, cores, byName, childrenNow, cpuUnknown, appCounts(), orphanUsage,
            PollStats(pollMaxMs, pollFailures),
        ))
        prev = cur
        pollMaxMs = 0
        pollFailures = 0
        measureGcs = 0
        if (gcLogOn && ++gcReports % HeapDiagnostics.HISTOGRAM_EVERY_REPORTS == 0) {
            HeapDiagnostics.histogramLine()
                .onSuccess { DebugLog.log("usage", it); measureGcs = 1 }
                .onFailure { DebugLog.log("usage", "heap_top failed: ${it.javaClass.simpleName}") }
        }
    }

    /**
     * The view model's counts; save counters are this interval's. jobs are the running download
     * jobs, tickers every coroutine the view model runs (collectors, tick loops, downloads).
     */
    private fun appCounts(): AppCounts {
        val downloads = vm.downloads.value
        val lists = vm.listSaveCount.get() to vm.listSaveNanos.get()
        val watchLists = vm.watchSaveCount.get() to vm.watchSaveNanos.get()
        return AppCounts(
            downloads = downloads.size,
            active = downloads.count { it.state.isActive() },
            watches = vm.watches.value.size,
            jobs = vm.downloadJobs.values.count { it.isActive },
            tickers = vm.scope.coroutineContext[Job]?.children?.count() ?: 0,
            downloaders = vm.downloaders.size,
            listSaves = lists.first - listSaves.first,
            listSaveMs = (lists.second - listSaves.second) / 1_000_000,
            watchSaves = watchLists.first - watchSaves.first,
            watchSaveMs = (watchLists.second - watchSaves.second) / 1_000_000,
            listFileBytes = vm.downloadsFile.takeIf { it.isFile }?.length() ?: -1L,
            measureGcs = measureGcs,
        ).also { listSaves = lists; watchSaves = watchLists }
    }
}
