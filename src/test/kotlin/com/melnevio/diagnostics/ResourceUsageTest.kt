/*
 * The usage line ResourceUsage.format makes from two samples: CPU deltas as shares of wall time
 * times cores, thread groups, GC and child-process figures and the app's counters.
 */
package com.melnevio.diagnostics

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ResourceUsageTest {
    /**
     * Bytes in a mebibyte; the expected text prints these heap figures as whole MB.
     */
    private val mb = 1024L * 1024
    /**
     * The earlier sample supplies the baseline for every delta: 1 s of JVM CPU, 2 collections in
     * 10 ms, and 10 threads started.
     */
    private val prev = ResourceSample(
        wallNanos = 0, uptimeMs = 60_000, jvmCpuNanos = 1_000_000_000, heapUsed = 0, heapCommitted = 0,
        heapMax = 0, nonHeapUsed = 0, processCommitted = null, gcCount = 2, gcTimeMs = 10,
        threads = mapOf(1L to ThreadSample("pool-1-thread-1", 0), 2L to ThreadSample("main", 0)),
        threadsStarted = 10, systemCpuLoad = null,
        hiddenThreads = mapOf("#30" to ThreadSample("GC Thread0", 0)), fullGcCount = 0, jitMs = 100,
    )
    /**
     * Ten seconds after `prev` with 4 cores gives 40 s of CPU capacity. The JVM delta of 4 s is
     * therefore 10.0%, the pool thread's 2 s is 5.0% and main's 1 s is 2.5%.
     */
    private val cur = ResourceSample(
        wallNanos = 10_000_000_000, uptimeMs = 660_000, jvmCpuNanos = 5_000_000_000, heapUsed = 100 * mb,
        heapCommitted = 200 * mb, heapMax = 400 * mb, nonHeapUsed = 50 * mb, processCommitted = null,
        gcCount = 5, gcTimeMs = 40,
        threads = mapOf(1L to ThreadSample("pool-1-thread-1", 2_000_000_000), 2L to ThreadSample("main", 1_000_000_000)),
        threadsStarted = 12, systemCpuLoad = 0.25,
        hiddenThreads = mapOf("#30" to ThreadSample("GC Thread0", 400_000_000)),
        oldGenAfterGc = 64 * mb, fullGcCount = 1, jitMs = 150, window = "active:600s",
    )
    /**
     * The positional counts show up in the same order as `downloads=3 active=1 watches=2 jobs=1
     * tickers=5 downloaders=1 list_saves=4/7ms watch_saves=0/0ms`, and 2048 list bytes print as
     * `downloads:2KB`.
     */
    private val app = AppCounts(3, 1, 2, 1, 5, 1, 4, 7, 0, 0, listFileBytes = 2048)

    /**
     * `prev` is null for the first report. The child, orphan and poll figures are fixed: ffmpeg's
     * 2 s and the orphans' 0.4 s over 40 s give 5.0% and 1.0%.
     */
    private fun line(prev: ResourceSample?) = ResourceUsage.format(
        prev, cur, cores = 4, children = mapOf("ffmpeg" to ChildUsage(2, 2_000_000_000)), childrenNow = 2,
        cpuUnknown = 1, app = app, orphans = OrphanUsage(1, 400_000_000), poll = PollStats(12, 0),
    )

    @Test
    fun `two samples give shares of wall time times cores`() {
        // Named threads used 3 of the 4 JVM seconds, so `unattributed` is 2.5%. The hidden GC
        // thread's 0.4 s is 1.0%, leaving `other` at 1.5%. `gc=3x/30ms` comes from 5−2 and 40−10,
        // and `uptime=11m` from 660 000 ms.
        assertEquals(
            "usage uptime=11m app_cpu=10.0% system_cpu_now=25.0% threads=2 threads_started=2 " +
                "hot_threads=pool-#-thread-#*1:5.0%,main*1:2.5% unattributed=2.5% hidden_total=1.0% " +
                "hidden_threads=GC_Thread*1:1.0% other=1.5% cores=4 heap=100/200/400MB nonheap=50MB gc=3x/30ms " +
                "full_gc=1 jit=50ms old_after_last_gc=64MB window=active:600s children_now=2 children_cpu=5.0% " +
                "by_name=ffmpeg*2:5.0% cpu_unknown=1 orphans=1:1.0% downloads=3 active=1 watches=2 jobs=1 " +
                "tickers=5 downloaders=1 list_saves=4/7ms watch_saves=0/0ms files=watches:?,downloads:2KB poll_max=12ms",
            line(prev),
        )
    }

    @Test
    fun `the first report has no deltas`() {
        val first = line(null)
        // With no earlier sample `app_cpu` prints `n/a`, while the values read from the current
        // sample alone still appear.
        assertTrue(first.startsWith("usage uptime=11m app_cpu=n/a system_cpu_now=25.0% threads=2 cores=4 "), first)
        // Without deltas, `orphans` shows only its count, with no CPU share.
        assertTrue(" children_now=2 cpu_unknown=1 orphans=1 downloads=3 " in first, first)
        // Every field that needs two samples is left out entirely rather than printed as zero.
        listOf("threads_started", "hot_threads", " gc=", "children_cpu", "by_name").forEach { assertFalse(it in first, it) }
    }
}
