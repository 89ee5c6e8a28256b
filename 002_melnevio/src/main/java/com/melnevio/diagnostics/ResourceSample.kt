/*
 * Holds one snapshot of process and JVM resource readings, with per-thread CPU time nested as
 * ThreadSample values; nullable fields hold readings that may be unavailable.
 */
package com.melnevio.diagnostics

/**
 * The last seven fields default to null, so callers can build a sample from only the core readings.
 */
data class ResourceSample(
    val wallNanos: Long,
    val uptimeMs: Long,
    val jvmCpuNanos: Long?,
    val heapUsed: Long,
    val heapCommitted: Long,
    val heapMax: Long,
    val nonHeapUsed: Long,
    val processCommitted: Long?,
    val gcCount: Long,
    val gcTimeMs: Long,       // collection time (ms)
    val threads: Map<Long, ThreadSample>,
    val threadsStarted: Long,
    val systemCpuLoad: Double?,
    val hiddenThreads: Map<String, ThreadSample>? = null,
    val hiddenError: String? = null,
    val oldGenAfterGc: Long? = null,  // old-gen used bytes setelah GC
    val oldGenAfterMixed: Long? = null, // old-gen setelah mixed collection
    val fullGcCount: Long? = null,    // jumlah full/compaction collection
    val jitMs: Long? = null,          // waktu JIT (ms)
    val window: String? = null        // label fase
)
