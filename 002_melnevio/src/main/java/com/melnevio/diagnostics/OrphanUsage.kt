package com.melnevio.diagnostics

/** A count and the total CPU time (ns) that goes with it. */
data class OrphanUsage(val count: Int, val cpuNanos: Long)
