/*
 * Collects JVM, thread, child-process and app counters into snapshots and turns two snapshots into
 * one `usage key=value ...` report line. sample() reads platform MXBeans and a HotSpot thread dump
 * into a ResourceSample. format() diffs it against the previous sample and turns CPU deltas into
 * percentages of wall time times cores. sampleChildren() and sampleOrphans() list other processes
 * keyed by pid and start time. The only shared mutable state is the window-state accumulator,
 * which sample() empties, so each call consumes what noteWindowState() added since the previous
 * one.
 */
package com.melnevio.diagnostics

import java.io.File
import java.lang.management.ManagementFactory
import java.util.Locale
import javax.management.ObjectName

object ResourceUsage {
    /** Период опроса дочерних процессов, мс. */
    const val CHILD_POLL_MS = 10_000L
    /** Отчёт собирается раз в столько опросов. */
    const val REPORT_EVERY_POLLS = 30

    /** Сколько групп потоков попадает в hot_threads и hidden_threads. */
    private const val TOP = 3
    private const val HIDDEN_TOP = 4

    /** «"name" #tid [daemon] prio=5 ...» — заголовок потока в дампе. */
    private val DUMP_HEADER = Regex("""^"(.*)"\s+(?=#|daemon|prio=|os_prio=|cpu=)(.*)$""")
    /**
     * Applied to the text after the quoted name, so a tid is found only when that text starts with
     * `#digits`.
     */
    private val DUMP_TID = Regex("""^#(\d+)\b""")
    /**
     * Accepts either decimal separator: `cpu=12,5ms` and `cpu=12.5ms` both give 12.5.
     */
    private val DUMP_CPU = Regex("""\bcpu=([0-9]+(?:[.,][0-9]+)?)ms""")

    /** Секунды по состояниям окна. Сбрасываются в sample() строкой
     *  вида `active:120s,background:3480s`. */
    private val windowSeconds = LinkedHashMap<String, Long>()
    /**
     * Synchronized together with drainWindowState, so a note can't land between the join and the
     * clear and be lost. Example: noting active with 60 twice yields `active:120s`.
     */
    @Synchronized fun noteWindowState(state: String, seconds: Long) {
        windowSeconds[state] = (windowSeconds[state] ?: 0L) + seconds
    }
    /**
     * Returns null when nothing was noted, and format then omits `window=`. LinkedHashMap keeps
     * states in the order they were first noted.
     */
    @Synchronized private fun drainWindowState(): String? {
        if (windowSeconds.isEmpty()) return null
        val out = windowSeconds.entries.joinToString(",") { "${it.key}:${it.value}s" }
        windowSeconds.clear()
        return out
    }

    /** Дамп потоков JVM через DiagnosticCommand threadPrint. */
    private fun threadDump(): Result<String> = runCatching {
        val server = ManagementFactory.getPlatformMBeanServer()
        val name = ObjectName("com.sun.management:type=DiagnosticCommand")
        // threadPrint takes a single String[] argument, here empty, and the signature names that
        // array class. Any failure stays inside the Result, and sample() reports its exception
        // class name as hiddenError.
        val params = arrayOf<Any?>(emptyArray<String>())
        val sig = arrayOf(Array<String>::class.java.name)
        server.invoke(name, "threadPrint", params, sig) as String
    }

    /** Из дампа — потоки с известным cpu=, которых нет среди javaThreadIds;
     *  ключ — "#tid", а без tid — имя потока. */
    fun parseHiddenThreads(dump: String, javaThreadIds: Set<Long>): Map<String, ThreadSample> {
        val out = HashMap<String, ThreadSample>()
        for (line in dump.lineSequence()) {
            // Only thread header lines start with a quote, so stack frames and lock lines are
            // skipped cheaply before the regex runs.
            if (!line.startsWith('"')) continue
            val m = DUMP_HEADER.find(line) ?: continue
            val name = m.groupValues[1]; val rest = m.groupValues[2]
            // Threads whose header has no `cpu=` are left out entirely rather than counted as
            // zero.
            val cpuMs = DUMP_CPU.find(rest)?.groupValues?.get(1)
                ?.replace(',', '.')?.toDoubleOrNull() ?: continue
            val tid = DUMP_TID.find(rest)?.groupValues?.get(1)?.toLongOrNull()
            // Threads with a tid already sampled through ThreadMXBean are dropped. Only threads
            // without a tid, or with an unknown tid, remain.
            if (tid != null && tid in javaThreadIds) continue
            // Two tid-less threads with the same name share a key, so the later line overwrites
            // the earlier one. Milliseconds become nanoseconds, for example 12.5 ms becomes
            // 12,500,000 ns.
            out[if (tid != null) "#$tid" else name] =
                ThreadSample(name, (cpuMs * 1e6).toLong())
        }
        return out
    }

    /** Процент с одним знаком после запятой. */
    private fun pct(v: Double): String = "%.1f%%".format(Locale.ROOT, v)

    /** Имя исполняемого файла без пути и без .exe. */
    fun processLabel(command: String): String =
        command.substringAfterLast('/').substringAfterLast('\\')
            .removeSuffix(".exe").removeSuffix(".EXE")

    /** Цифры в имени заменяются на #, чтобы однотипные потоки попадали в одну группу. */
    fun threadGroup(name: String): String = name.replace(Regex("""\d+"""), "#")

    /** Имя без хвостового номера, пробелы заменяются на _. */
    private val TRAILING_NUMBER = Regex("""\d+$""")
    /**
     * Only a trailing digit run is removed, unlike threadGroup, which replaces every digit run.
     * Example: "GC Thread3" becomes "GC_Thread", while threadGroup turns "pool-2-thread-17" into
     * "pool-#-thread-#".
     */
    fun hiddenGroup(name: String): String = TRAILING_NUMBER.replace(name, "")
        .replace(' ', '_')

    fun format(
        prev: ResourceSample?, cur: ResourceSample, cores: Int,
        children: Map<String, ChildUsage>, childrenNow: Int, cpuUnknown: Int,
        app: AppCounts, orphans: OrphanUsage? = null, poll: PollStats? = null,
        ytDlp: String? = null,
    ): String {
        // Null on the first report (no prev) or when time did not advance. Every share() call
        // below sits behind a wallDelta check, which keeps the `!!` from firing.
        val wallDelta = prev?.let { (cur.wallNanos - it.wallNanos).takeIf { it > 0 } }
        // Share of total CPU capacity. Example: 2 s of CPU over 10 s of wall on 4 cores gives
        // 100·2e9/(10e9·4) = 5.0%. Cores below 1 count as 1.
        val share: (Long) -> Double = { ns -> 100.0 * ns / (wallDelta!! * cores.coerceAtLeast(1)) }
        return buildString {
            append("usage uptime=${cur.uptimeMs / 60000}m")

            // Null when either sample lacks process CPU time, and app_cpu then prints n/a.
            val jvm = prev?.jvmCpuNanos?.let { p -> cur.jvmCpuNanos?.let { it - p } }
            append(" app_cpu=").append(if (wallDelta != null && jvm != null) pct(share(jvm.coerceAtLeast(0))) else "n/a")
            cur.systemCpuLoad?.let { append(" system_cpu_now=").append(pct(it * 100)) }
            append(" threads=${cur.threads.size}")
            if (prev != null) append(" threads_started=${cur.threadsStarted - prev.threadsStarted}")

            if (wallDelta != null) {
                // A thread id whose name changed since prev is treated as a new thread and counted
                // from zero. Negative deltas are clamped to 0.
                val hot = cur.threads.map { (id, t) ->
                    val before = prev!!.threads[id]?.takeIf { it.name == t.name }?.cpuNanos ?: 0L
                    threadGroup(t.name) to (t.cpuNanos - before).coerceAtLeast(0L)
                }.groupBy({ it.first }) { it.second }
                    .map { (g, v) -> Triple(g, v.size, v.sum()) }
                    .filter { it.third > 0 }
                    .sortedByDescending { it.third }
                    .take(TOP)
                // Each group prints as `group*threadCount:percent`, for example
                // `pool-#-thread-#*4:12.3%`. At most TOP groups are shown, and only those with
                // nonzero CPU.
                if (hot.isNotEmpty()) append(" hot_threads=")
                    .append(hot.joinToString(",") { (g, n, ns) -> "$g*$n:${pct(share(ns))}" })
                if (jvm != null) {
                    // The same per-thread delta as hot_threads, but summed over all Java threads,
                    // not just the top groups.
                    val threadSum = cur.threads.entries.sumOf { (id, t) ->
                        val before = prev!!.threads[id]?.takeIf { it.name == t.name }?.cpuNanos ?: 0L
                        (t.cpuNanos - before).coerceAtLeast(0L)
                    }
                    // Process CPU not explained by Java thread CPU, floored at 0.
                    append(" unattributed=").append(pct(share((jvm - threadSum).coerceAtLeast(0))))
                    val hiddenNow = cur.hiddenThreads
                    val hiddenPrev = prev!!.hiddenThreads
                    // Both samples need a parsed dump, because a key missing from prev would
                    // otherwise count a thread's whole lifetime CPU.
                    if (hiddenNow != null && hiddenPrev != null) {
                        // Счётчик потока, ушедший назад, считается с нуля.
                        val hidden = hiddenNow.map { (key, t) ->
                            val before = hiddenPrev[key]?.cpuNanos?.takeIf { it <= t.cpuNanos } ?: 0L
                            hiddenGroup(t.name) to (t.cpuNanos - before)
                        }.groupBy({ it.first }) { it.second }
                            .map { (g, v) -> Triple(g, v.size, v.sum()) }
                        // Sums all groups, including groups whose delta is zero.
                        val hiddenSum = hidden.sumOf { it.third }
                        append(" hidden_total=").append(pct(share(hiddenSum)))
                        // Ties are broken by group name, so equal groups appear in a stable order.
                        val top = hidden.filter { it.third > 0 }
                            .sortedWith(compareByDescending<Triple<String, Int, Long>> { it.third }.thenBy { it.first })
                            .take(HIDDEN_TOP)
                        if (top.isNotEmpty()) {
                            append(" hidden_threads=")
                                .append(top.joinToString(",") { (g, n, ns) -> "$g*$n:${pct(share(ns))}" })
                        }
                        // Process CPU left after Java threads and dump-only threads, floored at 0.
                        append(" other=").append(pct(share((jvm - threadSum - hiddenSum).coerceAtLeast(0))))
                    } else {
                        append(" hidden_threads=n/a")
                        // Shows the current dump's exception class name in parentheses. If only
                        // prev lacked a dump, nothing follows n/a.
                        append(cur.hiddenError?.let { "($it)" } ?: "")
                    }
                }
            }
            append(" cores=$cores")

            // Used, committed and max heap in whole MB. An undefined max of -1 prints as 0, since
            // -1 / 1048576 truncates to 0.
            append(" heap=${mb(cur.heapUsed)}/${mb(cur.heapCommitted)}/${mb(cur.heapMax)}MB")
            append(" nonheap=${mb(cur.nonHeapUsed)}MB")
            cur.processCommitted?.let { append(" process_mem=${mb(it)}MB") }
            if (prev != null) append(" gc=${cur.gcCount - prev.gcCount}x/${cur.gcTimeMs - prev.gcTimeMs}ms")
            // Both samples need the old-generation collector count, otherwise the field is
            // omitted.
            if (prev?.fullGcCount != null && cur.fullGcCount != null)
                append(" full_gc=${cur.fullGcCount - prev.fullGcCount}")
            if (prev?.jitMs != null && cur.jitMs != null)
                append(" jit=${cur.jitMs - prev.jitMs}ms")
            cur.oldGenAfterGc?.let { append(" old_after_last_gc=${mb(it)}MB") }
            cur.oldGenAfterMixed?.let { append(" old_after_mixed=${mb(it)}MB") }
            cur.window?.let { append(" window=").append(it) }

            append(" children_now=$childrenNow")
            if (wallDelta != null) {
                // children_cpu sums every name. by_name lists each name with its process count,
                // highest CPU first.
                append(" children_cpu=").append(pct(share(children.values.sumOf { it.cpuNanos })))
                children.entries.sortedByDescending { it.value.cpuNanos }.takeIf { it.isNotEmpty() }?.let {
                    append(" by_name=").append(it.joinToString(",") { (n, u) -> "$n*${u.processes}:${pct(share(u.cpuNanos))}" })
                }
            }
            if (cpuUnknown > 0) append(" cpu_unknown=$cpuUnknown")
            orphans?.let { o ->
                append(" orphans=${o.count}")
                // The percentage appears only when there are orphans and an interval to divide by.
                if (wallDelta != null && o.count > 0) append(":${pct(share(o.cpuNanos))}")
            }
            ytDlp?.let { append(" ytdlp=").append(it) }
            append(" downloads=${app.downloads} active=${app.active} watches=${app.watches}")
            append(" jobs=${app.jobs} tickers=${app.tickers} downloaders=${app.downloaders}")
            append(" list_saves=${app.listSaves}/${app.listSaveMs}ms")
            append(" watch_saves=${app.watchSaves}/${app.watchSaveMs}ms")
            // Printed when at least one size is known. An unknown size (negative) shows as `?`.
            if (app.watchFileBytes >= 0 || app.listFileBytes >= 0)
                append(" files=watches:${kb(app.watchFileBytes)},downloads:${kb(app.listFileBytes)}")
            if (app.measureGcs > 0) append(" measure_gc=${app.measureGcs}")
            poll?.let { p ->
                append(" poll_max=${p.maxMs}ms")
                if (p.failures > 0) append(" poll_failures=${p.failures}")
            }
        }
    }

    /**
     * The key pairs pid with start time in epoch ms (null if unavailable), so a reused pid from a
     * different process gets a different key. A missing command becomes "?", and missing CPU time
     * becomes null.
     */
    private fun keyAndSample(ph: ProcessHandle): Pair<ProcKey, ChildSample> {
        val info = ph.info()
        return ProcKey(ph.pid(), info.startInstant().map { it.toEpochMilli() }.orElse(null)) to
            ChildSample(info.command().map(::processLabel).orElse("?"),
                info.totalCpuDuration().map { it.toNanos() }.orElse(null))
    }

    /** Потомки текущего процесса; null, если выборка не удалась. */
    fun sampleChildren(): Map<ProcKey, ChildSample>? = runCatching {
        // descendants() covers all levels below this process. Any exception yields null rather
        // than a partial map.
        ProcessHandle.current().descendants().toList()
            .associate(::keyAndSample)
    }.getOrNull()

    /** Тот же формат, что у [sampleChildren], но процессы, чей command лежит
     *  внутри installDir; tree — уже учтённые потомки, их пропускаем. */
    fun sampleOrphans(installDir: String, tree: Set<Long>): Map<ProcKey, ChildSample>? = runCatching {
        val self = ProcessHandle.current().pid()
        val prefix = File(installDir).absolutePath
        // Skips this process and the pids in tree. The prefix match ignores case, and processes
        // whose command can't be read never match.
        ProcessHandle.allProcesses()
            .filter { it.pid() != self && it.pid() !in tree &&
                it.info().command().map { c -> c.startsWith(prefix, ignoreCase = true) }.orElse(false) }
            .toList()
            .associate(::keyAndSample)
    }.getOrNull()

    /** Каталог ресурсов приложения из системных свойств, если задан. */
    fun installDir(): String? = System.getProperty("compose.application.resources.dir")
        ?: System.getProperty("app.resources.dir")

    fun sample(): ResourceSample {
        val mem = ManagementFactory.getMemoryMXBean()
        val heap = mem.heapMemoryUsage
        val gcs = ManagementFactory.getGarbageCollectorMXBeans()
        val os = ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean
        val threadBean = ManagementFactory.getThreadMXBean()
        // Stays null when per-thread CPU time is unsupported or the thread listing throws, and
        // hidden is then null as well.
        var javaIds: Set<Long>? = null
        val threadSamples = runCatching {
            if (!threadBean.isThreadCpuTimeSupported) emptyMap()
            else {
                val ids = threadBean.allThreadIds
                javaIds = ids.toSet()
                // Entries can be null for threads that ended between the two calls, and CPU time
                // can be -1. Both cases are skipped.
                val infos = threadBean.getThreadInfo(ids)
                ids.indices.mapNotNull { i ->
                    val cpu = threadBean.getThreadCpuTime(ids[i])
                    val name = infos[i]?.threadName
                    if (cpu >= 0 && name != null) ids[i] to ThreadSample(name, cpu) else null
                }.toMap()
            }
        }.getOrDefault(emptyMap())
        val dumpResult = threadDump()
        val hidden = javaIds?.let { ids ->
            dumpResult.getOrNull()?.let { parseHiddenThreads(it, ids) }
        }
        return ResourceSample(
            wallNanos = System.nanoTime(),
            uptimeMs = ManagementFactory.getRuntimeMXBean().uptime,
            jvmCpuNanos = runCatching { os?.processCpuTime?.takeIf { it >= 0 } }.getOrNull(),
            heapUsed = heap.used,
            heapCommitted = heap.committed,
            heapMax = heap.max,
            nonHeapUsed = mem.nonHeapMemoryUsage.used,
            processCommitted = if (System.getProperty("os.name").startsWith("Windows")) {
                runCatching { os?.committedVirtualMemorySize?.takeIf { it > 0 } }.getOrNull()
            } else null,
            gcCount = gcs.sumOf { it.collectionCount.coerceAtLeast(0) },
            gcTimeMs = gcs.sumOf { it.collectionTime.coerceAtLeast(0) },
            threads = threadSamples,
            threadsStarted = threadBean.totalStartedThreadCount,
            systemCpuLoad = runCatching { os?.cpuLoad?.takeIf { it >= 0 } }.getOrNull(),
            hiddenThreads = hidden,
            hiddenError = dumpResult.exceptionOrNull()?.javaClass?.simpleName,
            oldGenAfterGc = runCatching {
                // Takes the most recent collection across all collectors by endTime, then the
                // first pool name containing "Old Gen" in its after-GC usage.
                gcs.mapNotNull { (it as? com.sun.management.GarbageCollectorMXBean)?.lastGcInfo }
                    .maxByOrNull { it.endTime }
                    ?.memoryUsageAfterGc?.entries?.firstOrNull { it.key.contains("Old Gen") }?.value?.used
                    ?.takeIf { it > 0 }
            }.getOrNull(),
            oldGenAfterMixed = runCatching {
                // collectionUsage is that pool's usage right after its last collection.
                ManagementFactory.getMemoryPoolMXBeans().firstOrNull { it.name.contains("Old Gen") }
                    ?.collectionUsage?.used?.takeIf { it > 0 }
            }.getOrNull(),
            fullGcCount = gcs.firstOrNull { it.name.contains("Old Generation") }
                ?.collectionCount?.takeIf { it >= 0 },
            jitMs = runCatching {
                // Null when there is no compilation bean or compile-time monitoring is
                // unsupported.
                ManagementFactory.getCompilationMXBean()
                    ?.takeIf { it.isCompilationTimeMonitoringSupported }?.totalCompilationTime
            }.getOrNull(),
            window = drainWindowState(),
        )
    }

    /**
     * Integer division truncates, so 1.9 MB prints as 1.
     */
    private fun mb(bytes: Long): Long = bytes / (1024 * 1024)

    private fun kb(bytes: Long): String = if (bytes >= 0) "${bytes / 1024}KB" else "?"
}
