package com.melnevio.diagnostics

/**
 * Per-interval counts and timings. File sizes default to -1 when not given.
 */
data class AppCounts(
    val downloads: Int,
    val active: Int,
    val watches: Int,
    val jobs: Int,
    val tickers: Int,
    val downloaders: Int,
    val listSaves: Int,
    val listSaveMs: Long,
    val watchSaves: Int,
    val watchSaveMs: Long,
    val watchFileBytes: Long = -1L,
    val listFileBytes: Long = -1L,
    /** Garbage-collection count for this interval; defaults to zero. */
    val measureGcs: Int = 0,
)
