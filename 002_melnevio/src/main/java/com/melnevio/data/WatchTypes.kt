/*
 * The small result types of the watch rules in WatchUtils and of the extension's /watch request:
 * validation errors, the plan for adding a batch of URLs, the per-watch action a tick decides,
 * and the state of the download a recording watch is linked to.
 */
package com.melnevio.data

/** What ExtensionServer reports for a /watch request; [error] is null on success. */
data class WatchRequestResult(
    val error: String?,
    val added: Int,
    val duplicate: Int,
    val invalid: Int,
)

/** Why a watch cannot be added or changed; each has a `watchError*` text. */
enum class WatchValidationError {
    NOT_PRO,
    EMPTY_URL,
    INVALID_URL,
    INVALID_INTERVAL,
    INVALID_RETRIES,
    /** The number of parts to keep is out of range. */
    INVALID_KEEP,
    DUPLICATE,
}

/**
 * The outcome of planWatchBatch: the trimmed URLs to add, how many were already watched or
 * invalid, and an [error] that rejected the whole batch (then [toAdd] is empty).
 */
data class WatchBatchPlan(
    val toAdd: List<String>,
    val duplicates: Int,
    val invalid: Int,
    val error: WatchValidationError?,
)

/** The step computeWatchActions picks for one watch, named by its id. */
sealed interface WatchAction {
    val watchId: String

    /** The rescan is due: check whether the channel is live. */
    data class Probe(override val watchId: String) : WatchAction

    /** The linked recording has stopped: record its part and go back to watching. */
    data class RecordingEnded(override val watchId: String) : WatchAction

    /** The linked download is gone from the list: pause the watch. */
    data class Pause(override val watchId: String) : WatchAction
}

/** State of the download a watch is linked to, as the scheduler sees it. */
enum class LinkedState {
    /** Queued or preparing, not yet recording. */
    ACTIVE,
    RECORDING,
    COMPLETED,
    ERROR,
    /** The watch has no linked download. */
    NONE,
    /** The linked download was removed from the list. */
    GONE,
}
