package com.talvora.displaystudio.model.uia

/**
 * The track an element-tree page reports as playing; durationMs is 0 when unknown.
 */
data class CurrentTrack(
    val title: String,
    val artist: String,
    val album: String = "",
    val artworkUrl: String = "",
    val durationMs: Long = 0L,
)
