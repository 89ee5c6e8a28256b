package com.melnevio.data

/** Which half of the recording stopped advancing when it stalled. */
enum class StalledStream(val label: String) { VIDEO("video"), AUDIO("audio") }
