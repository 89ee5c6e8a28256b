package com.melnevio.diagnostics

/** Worst single poll tick in a window (ms) and how many ticks threw. */
data class PollStats(val maxMs: Long, val failures: Int)
