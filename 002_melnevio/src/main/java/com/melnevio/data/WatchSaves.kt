/*
 * Persists watch-list emissions on one collecting loop. Each list becomes a save key,
 * decideWatchSave compares it with the last saved key, and runWatchSaves then skips, saves at
 * once, or first waits out the rest of the batch window. Because collectLatest cancels a pending
 * delay when a newer list arrives, only the newest state is saved after a burst.
 */
package com.melnevio.data

import com.melnevio.domain.WatchedChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

/** Watch-list full saves under runtime ticks (poll stamps, part events) cap at
 *  one per interval; a trailing save always lands the final state after churn
 *  pauses. */
const val WATCH_SAVE_BATCH_MS = 3_000L

/** Pure decision core of the watch-save loop. Structural changes fire
 *  immediately; when the structural signal is UNCHANGED but the full key
 *  differs, the save shares the trailing batch window. */
fun decideWatchSave(
    saved: WatchPersistence.SaveKey?,
    current: WatchPersistence.SaveKey,
): WatchSaveAction = when {
    saved == null -> WatchSaveAction.NOW
    saved.full == current.full -> WatchSaveAction.SKIP
    saved.structural == current.structural -> WatchSaveAction.LATER
    else -> WatchSaveAction.NOW
}

/**
 * Batches watch-list saves on a single loop driven by [watches] (see
 * [decideWatchSave] for the policy). Runs until the flow completes or is cancelled.
 */
suspend fun runWatchSaves(
    watches: Flow<List<WatchedChannel>>,
    now: () -> Long,
    save: (List<WatchedChannel>) -> Unit,
) {
    var saved: WatchPersistence.SaveKey? = null
    var lastSaveAtMs = 0L
    watches.collectLatest { list ->
        val key = WatchPersistence.saveKey(list)
        when (decideWatchSave(saved, key)) {
            WatchSaveAction.SKIP -> return@collectLatest
            WatchSaveAction.NOW -> {}
            WatchSaveAction.LATER -> {
                // For example, if the last save was at 1000 and now is 2000, the wait is 2000 ms;
                // from 4000 on there is no wait.
                val wait = WATCH_SAVE_BATCH_MS - (now() - lastSaveAtMs)
                if (wait > 0) delay(wait)
            }
        }
        save(list)
        saved = key
        lastSaveAtMs = now()
    }
}
