/*
 * Counts consecutive monitor samples in which one stream keeps arriving while the other has gone
 * silent, and reports which stream stalled.
 */
package com.melnevio.data

class VideoStallDetector(
    private val checksToVideoStall: Int = 3,
    private val minAudioPes: Int = 3,
    private val minVideoPes: Int = 10,
    private val checksToAudioStall: Int = 6,
) {
    var sawVideo = false
        private set
    var sawAudio = false
        private set
    var audioOnlyStreak = 0
        private set
    var videoOnlyStreak = 0
        private set

    var stalled: StalledStream? = null
        private set

    val streak get() = maxOf(audioOnlyStreak, videoOnlyStreak)

    /** Feed one monitor sample; returns true while video or audio counts as stalled. */
    fun observe(scan: TsScan): Boolean {
        // Video absent while at least minAudioPes audio PES arrive extends the audio-only streak,
        // but only after video was once seen; any video resets it. Audio mirrors this with
        // minVideoPes.
        if (scan.videoPes > 0) {
            sawVideo = true
            audioOnlyStreak = 0
        } else if (sawVideo && scan.audioPes >= minAudioPes) {
            audioOnlyStreak++
        }
        if (scan.audioPes > 0) {
            sawAudio = true
            videoOnlyStreak = 0
        } else if (sawAudio && scan.videoPes >= minVideoPes) {
            videoOnlyStreak++
        }
        // A video stall takes precedence when both streaks have reached their thresholds.
        stalled = when {
            audioOnlyStreak >= checksToVideoStall -> StalledStream.VIDEO
            videoOnlyStreak >= checksToAudioStall -> StalledStream.AUDIO
            else -> null
        }
        return stalled != null
    }
}
