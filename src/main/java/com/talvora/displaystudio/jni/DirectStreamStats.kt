/*
 * Holds one snapshot of direct-stream statistics, filled from the native stats array, with
 * defaults of 1280x720, H264 and not streaming.
 */
package com.talvora.displaystudio.jni

import com.talvora.displaystudio.model.CodecFormat

data class DirectStreamStats(
    val fps: Float = 0f,
    val bitrateMbps: Float = 0f,
    val latencyMs: Float = 0f,
    val packetLossPercent: Float = 0f,
    val codecFormat: CodecFormat = CodecFormat.H264,
    val width: Int = 1280,
    val height: Int = 720,
    val totalFrames: Long = 0,
    val decodeCostUs: Long = 0,
    val isStreaming: Boolean = false
)
