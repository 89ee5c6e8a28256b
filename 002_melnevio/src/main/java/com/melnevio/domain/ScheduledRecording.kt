/*
 * A live recording planned for a start time and an optional end time; the list of them is saved
 * and the ticker in MainViewModel starts and stops each one while SVD runs.
 */
package com.melnevio.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ScheduleStatus { PENDING, RUNNING, COMPLETED, MISSED, CANCELED, FAILED }

@Serializable
data class ScheduledRecording(
    val id: String,
    val url: String,
    val fileName: String,
    val referer: String,
    val startAtEpochMs: Long,
    val stopAtEpochMs: Long? = null,
    val status: ScheduleStatus = ScheduleStatus.PENDING,
    /** The download item that records this schedule once it has started. */
    val downloadId: String? = null,
    val createdAtEpochMs: Long = 0,
)
