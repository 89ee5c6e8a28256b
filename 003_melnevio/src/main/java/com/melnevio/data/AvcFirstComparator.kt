package com.melnevio.data

import com.melnevio.domain.VideoFormat

/**
 * Orders formats whose codec is AVC1 (H.264) before all others.
 */
class AvcFirstComparator : Comparator<VideoFormat> {
    /**
     * b comes first so that true (AVC) sorts ahead; two AVC or two non-AVC formats compare equal.
     */
    override fun compare(a: VideoFormat, b: VideoFormat): Int =
        compareValues(
            b.vcodec?.startsWith("avc1") == true,
            a.vcodec?.startsWith("avc1") == true,
        )
}
