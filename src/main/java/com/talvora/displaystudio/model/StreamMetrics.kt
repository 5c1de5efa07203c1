/*
 * Holds an immutable snapshot of a video stream's playback figures, connection details and CPU,
 * GPU and codec load. With all defaults it describes a disconnected H264 stream at 1280x720 using
 * FIT_HEIGHT scaling.
 */
package com.talvora.displaystudio.model

/**
 * Every property is val, so a changed reading needs a new instance, for example via copy().
 */
data class StreamMetrics(
    val fps: Float = 0f,
    val bitrateMbps: Float = 0f,
    val latencyMs: Float = 0f,
    val avgLatencyMs: Float = 0f,
    val latencyHistory: List<Float> = emptyList(),
    val packetLossPercent: Float = 0f,
    val codecFormat: CodecFormat = CodecFormat.H264,
    val resolutionWidth: Int = 1280,
    val resolutionHeight: Int = 720,
    val totalFramesDecoded: Long = 0L,
    val connectionState: StreamConnectionState = StreamConnectionState.DISCONNECTED,
    val channelType: ChannelType = ChannelType.NONE,
    val connectedHostName: String = "",
    val connectedHostAddress: String = "",
    val channelLabel: String = "",
    val channelDetail: String = "",
    val scaleMode: VideoScaleMode = VideoScaleMode.FIT_HEIGHT,
    val cpuLoadPercent: Float = 0f,
    val gpuLoadPercent: Float = 0f,
    val codecLoadPercent: Float = 0f
)
