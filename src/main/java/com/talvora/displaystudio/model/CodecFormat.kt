/*
 * Lists video codecs with display names and maps numeric ids to them.
 */
package com.talvora.displaystudio.model

enum class CodecFormat(val displayName: String) {
    H264("H.264 / AVC"),
    H265("H.265 / HEVC"),
    AV1("AV1"),
    VP9("VP9"),
    JPEG("JPEG / MJPEG");

    companion object {
        /**
         * Ids 0 to 4 follow declaration order; any other id, such as 7, yields H264.
         */
        fun fromId(id: Int): CodecFormat {
            return when (id) {
                0 -> H264
                1 -> H265
                2 -> AV1
                3 -> VP9
                4 -> JPEG
                else -> H264
            }
        }
    }
}
