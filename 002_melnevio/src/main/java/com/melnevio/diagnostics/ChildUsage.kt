package com.melnevio.diagnostics

/** Per-name totals: processes seen, and CPU nanos credited to them. */
data class ChildUsage(val processes: Int, val cpuNanos: Long)
