package com.melnevio.diagnostics

/** One child process as seen in a snapshot. */
data class ChildSample(
    /** Name the child's usage is grouped under. */
    val name: String,
    /** Cumulative CPU nanos, or null when unavailable. */
    val cpuNanos: Long?,
)
