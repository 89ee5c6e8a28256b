/*
 * A channel page that SVD keeps checking and records whenever it goes live, with the types its
 * state is made of. WatchUtils and WatchTrim hold the rules that move it between states.
 */
package com.melnevio.domain

import kotlinx.serialization.Serializable

@Serializable
enum class WatchStatus { WATCHING, RECORDING, PAUSED, GAVE_UP }

@Serializable
enum class WatchPauseReason { USER, LOW_DISK }

@Serializable
enum class LiveProbeStatus { LIVE, OFFLINE, NOT_PUBLIC, UNKNOWN }

/** What happens to the old parts a trim removes. */
@Serializable
enum class WatchTrimMode { TRASH, DELETE }

/** Keep the newest [keepLastParts] recorded parts once a broadcast has ended. */
@Serializable
data class WatchTrimSetting(val keepLastParts: Int, val mode: WatchTrimMode = WatchTrimMode.TRASH)

/** One finished part file of a watch's recording session. */
@Serializable
data class RecordedPart(val path: String, val completedAtEpochMs: Long)

/** The last trim: how many files were removed, when, and how. */
@Serializable
data class WatchTrimRecord(val removedCount: Int, val atEpochMs: Long, val mode: WatchTrimMode)

@Serializable
data class WatchedChannel(
    val id: String,
    val url: String,
    val rescanIntervalMs: Long,
    val maxRetries: Int,
    val createdAtEpochMs: Long,
    val status: WatchStatus = WatchStatus.WATCHING,
    val linkedDownloadId: String? = null,
    val nextCheckAtEpochMs: Long? = null,
    val lastCheckedAtEpochMs: Long? = null,
    val lastProbeStatus: LiveProbeStatus? = null,
    val missCount: Int = 0,
    val partCount: Int = 0,
    val sessionFilePath: String? = null,
    /** Byte offsets in the session .ts where each part after the first starts. */
    val sessionPartOffsets: List<Long> = emptyList(),
    val recordedParts: List<RecordedPart> = emptyList(),
    val pauseReason: WatchPauseReason? = null,
    val keepLastParts: Int? = null,
    val trimMode: WatchTrimMode = WatchTrimMode.TRASH,
    val lastTrim: WatchTrimRecord? = null,
)

enum class WatchSort { ADDED, NAME }

/** A watch as the list shows it: [name] is the channel name taken from its URL. */
data class WatchRow(val watch: WatchedChannel, val name: String)
