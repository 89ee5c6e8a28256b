package com.melnevio.data

/** What the watch-list save loop should do for one emission besides the save
 *  itself: start-state always saves, duplicates skip, structural changes flush
 *  now, runtime churn flushes at the limiter. */
enum class WatchSaveAction { SKIP, NOW, LATER }
