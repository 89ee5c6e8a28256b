/*
 * Pairs a thread's name with its CPU time in nanoseconds.
 */
package com.melnevio.diagnostics

data class ThreadSample(
    val name: String,
    val cpuNanos: Long
)
