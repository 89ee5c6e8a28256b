/*
 * Turns repeated snapshots of child processes into per-name CPU totals. observe credits each
 * process with the growth of its cumulative CPU since its last reading, and drain reports those
 * totals and resets them. lastCpu survives drain, so growth is measured across intervals.
 */
package com.melnevio.diagnostics

/**
 * Accumulates per-name CPU usage of child processes across samples, by pairing each process's
 * identity with its last seen CPU time and crediting only the growth since then.
 *
 * [countNewFromStart] decides what a process seen for the first time is credited with. When true,
 * its first observed total is counted in full; when false, the first sight is only a baseline.
 */
class ChildCpuAccumulator(private val countNewFromStart: Boolean = true) {
    private val lastCpu = HashMap<ProcKey, Long>()
    private val used = HashMap<String, Long>()
    /**
     * Every key seen per name since the last drain, including those without a CPU reading; its
     * size becomes the process count.
     */
    private val seen = HashMap<String, MutableSet<ProcKey>>()

    // Children seen without a CPU reading since the last drain.
    private var unknown = HashSet<ProcKey>()

    /** Folds one snapshot's children in, crediting the growth since each was last seen. */
    fun observe(children: Map<ProcKey, ChildSample>) {
        for ((key, c) in children) {
            seen.getOrPut(c.name) { HashSet() }.add(key)
            val cpu = c.cpuNanos
            if (cpu == null) {
                // No CPU reading this time: counted as seen, but adds no CPU.
                unknown.add(key)
                continue
            }
            val last = lastCpu[key]
            // Example: with countNewFromStart false, a new process reading 500 adds 0, and reading
            // 800 next time adds 300.
            val before = last ?: if (countNewFromStart) 0L else cpu
            // Clamped so a reading lower than the last never subtracts from the total.
            val delta = (cpu - before).coerceAtLeast(0L)
            used[c.name] = (used[c.name] ?: 0L) + delta
            lastCpu[key] = cpu
        }
        // Forget processes that are no longer present, keeping lastCpu bounded by the current children.
        lastCpu.keys.retainAll(children.keys)
    }

    /**
     * Per-name totals, plus how many children were seen whose CPU could not be read.
     * Resets everything except the last seen CPU times.
     */
    fun drain(): Pair<Map<String, ChildUsage>, Int> {
        val out = seen.mapValues { (name, keys) -> ChildUsage(keys.size, used[name] ?: 0L) }
        val unknownCount = unknown.size
        used.clear()
        seen.clear()
        unknown = HashSet()
        return out to unknownCount
    }
}
