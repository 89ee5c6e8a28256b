package com.melnevio.diagnostics

/**
 * A process's identity across polls: the pid plus its start time in epoch ms,
 * so a recycled pid isn't taken for the same process. With `startMs == null`
 * (start time unavailable) two keys match on the pid alone.
 */
data class ProcKey(val pid: Long, val startMs: Long?)
