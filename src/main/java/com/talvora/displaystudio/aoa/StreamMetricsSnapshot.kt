/*
 * Immutable snapshot of stream statistics: frame rate, bitrate, latency, loss, codec, total frames
 * and recent-frame activity.
 */
package com.talvora.displaystudio.aoa

import com.talvora.displaystudio.model.CodecFormat

data class StreamMetricsSnapshot(
    val fps: Float,
    val bitrateMbps: Float,
    val latencyMs: Float,
    val lossPercent: Float,
    val codecFormat: CodecFormat,
    val totalFrames: Long,
    val hasReceivedFramesRecently: Boolean
)
